/*
 * Holds packet size and packet number state for the pack and unpack sides.
 */
package com.landicorp.robert.comm.link;

// 组包、合包的上下文：包长与包序号
public interface IToolPackContext {
	
	public void SetPackSize(int packSize);
	
	public int GetPackSize();
	
	public void ResetContext();
	
	public void SetPackNum(short packNum);
	
	public short GetPackNum();
}
