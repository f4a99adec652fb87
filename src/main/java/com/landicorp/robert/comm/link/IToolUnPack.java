/*
 * Collects packets one by one; UnPackData returns the joined data.
 */
package com.landicorp.robert.comm.link;

// 合包
public interface IToolUnPack {
	
	public int AddPack(byte[] pack);
	
	public int AddPack(CommPackage pack);
	
	public boolean IsUnPack();
	
	public byte[] UnPackData();
}
