/*
 * Splits data into packets that are then counted and fetched by index.
 */
package com.landicorp.robert.comm.link;

// 组包
public interface IToolPack {
	
	public int PackData(byte packType, byte[] data);
	
	public int GetPackCount();
	
	public CommPackage GetPackByIndex(int index);
}
