/*
 * Splits outgoing data into numbered CommPackage frames and joins incoming frames back into one
 * message. Both directions share the frame list mPackList and the frame counter mPackNum. After
 * PackData, callers read the frames out with GetPackCount and GetPackByIndex. On receive, AddPack
 * is called once per frame until IsUnPack is true; UnPackData then returns the joined bytes and
 * empties the list. The final frame carries an LRC built by XOR over the first frame's type and
 * number, every frame's data LRC and the total length.
 */
package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

// 负责解析解包操作
public class PackageTool implements IToolPack, IToolUnPack, IToolPackContext {
	protected List<CommPackage> mPackList;
	/**
	 * Chunk size in bytes for PackData. It must be positive, because PackData divides by it.
	 */
	protected int mPackSize;
	/**
	 * When packing, this is the number the next frame will get; when receiving, it is the number
	 * of the last accepted frame. It is kept as a short, so incrementing 32767 wraps to -32768.
	 */
	protected short mPackNum;
	
	public PackageTool()
	{
		mPackList = new ArrayList<CommPackage>();
		mPackSize = 256;
		mPackNum = 0;
	}
	public PackageTool(int packSize)
	{
		mPackList = new ArrayList<CommPackage>();
		mPackSize = 256;
		mPackNum = 0;
		SetPackSize(packSize);
	}
	
	public void SetPackSize(int packSize)
	{
		mPackSize = packSize;
	}
	public int GetPackSize()
	{
		return mPackSize;
	}
	
	/**
	 * Clears any partial frames and restarts numbering at 0 for both directions.
	 */
	public void ResetContext()
	{
		mPackList.clear();
		mPackNum = 0;
	}
	public void SetPackNum(short packNum)
	{
		mPackNum = packNum;
	}
	public short GetPackNum()
	{
		return mPackNum;
	}
	
	//package method
	protected byte CalcLRCForPacks(List<CommPackage> packList)
	{
		// Sender-side LRC: XOR of the first frame's type, the high and low bytes of its number,
		// each frame's data LRC, and the high and low bytes of the summed frame lengths. An empty
		// list yields 0. Because XOR ignores order, the result equals the two-argument overload's
		// when the last frame is passed separately and all frames share one type.
		short firstFrameNum = 0;
		int totalLen = 0;
		byte totalLRC = 0;
		
		if (packList.size() > 0)
		{
			firstFrameNum = packList.get(0).getFrameNumber();
			totalLRC = (byte)(totalLRC ^ packList.get(0).getFrameType());
			totalLRC = (byte)(totalLRC ^ ((firstFrameNum >> 8) & 0xff));
			totalLRC = (byte)(totalLRC ^ (firstFrameNum & 0xff));
			for (int i = 0; i < packList.size(); ++i)
			{
				totalLen = totalLen + packList.get(i).getFrameLength();
				totalLRC = (byte)(totalLRC ^ (CommPackage.CalcLRC(packList.get(i).getFrameData(), 0, packList.get(i).getFrameData().length)));
			}
			totalLRC = (byte)(totalLRC ^ ((totalLen >> 8) & 0xff));
			totalLRC = (byte)(totalLRC ^ (totalLen & 0xff));
		}
		
		return totalLRC;
	}
	/**
	 * Receiver-side LRC over the frames already held plus the final frame. The type comes from the
	 * final frame; the number comes from the list head, or from the final frame itself when it
	 * arrives alone.
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packList, CommPackage packETX)
	{
		int firstFrameNum = 0;
		int totalLen = 0;
		byte totalLRC = 0;
		
		totalLen = packETX.getFrameLength();
		firstFrameNum = packETX.getFrameNumber();
		totalLRC = (byte)(totalLRC ^ (CommPackage.CalcLRC(packETX.getFrameData(), 0, packETX.getFrameData().length)));
		if (packList.size() > 0)
		{
			firstFrameNum = packList.get(0).getFrameNumber();
			for (int i = 0; i < packList.size(); ++i)
			{
				totalLen = totalLen + packList.get(i).getFrameLength();
				totalLRC = (byte)(totalLRC ^ (CommPackage.CalcLRC(packList.get(i).getFrameData(), 0, packList.get(i).getFrameData().length)));
			}
		}
		totalLRC = (byte)(totalLRC ^ packETX.getFrameType());
		totalLRC = (byte)(totalLRC ^ ((firstFrameNum >> 8) & 0xff));
		totalLRC = (byte)(totalLRC ^ (firstFrameNum & 0xff));
		totalLRC = (byte)(totalLRC ^ ((totalLen >> 8) & 0xff));
		totalLRC = (byte)(totalLRC ^ (totalLen & 0xff));
		
		return totalLRC;
	}
	/**
	 * LRC for a lone ACK or NAK frame: the header fields, then the LRC of the first frameLen data
	 * bytes.
	 */
	protected byte CalcLRCForSingleFrame(CommPackage pack)
	{
		byte frameType = 0x00;
		byte frameData[] = null;
		short frameNum = 0;
		int frameLen = 0;
		byte totalLRC = 0;
		
		frameType = pack.getFrameType();
		frameNum = pack.getFrameNumber();
		frameLen = pack.getFrameLength();
		frameData = pack.getFrameData();
		
		totalLRC = (byte)(totalLRC ^ frameType);
		totalLRC = (byte)(totalLRC ^ ((frameNum >> 8) & 0xff));
		totalLRC = (byte)(totalLRC ^ (frameNum & 0xff));
		totalLRC = (byte)(totalLRC ^ ((frameLen >> 8) & 0xff));
		totalLRC = (byte)(totalLRC ^ (frameLen & 0xff));
		totalLRC = (byte)(totalLRC ^ (CommPackage.CalcLRC(frameData, 0, frameLen)));
		
		return totalLRC;
	}
	//public method for pack
	public int PackData(byte packType, byte[] data)
	{
		// Packing discards whatever frames were left from an earlier pack or receive.
		mPackList.clear();
		
		if (null != data)
		{
			// Ceiling division, with the last chunk taking the remainder. For 600 bytes and size
			// 256: packNum = 855/256 = 3 and moSize = 88, giving frames of 256, 256 and 88 bytes.
			// An empty array gives packNum 0, so nothing is added and 0 is returned.
			int packNum = (data.length+mPackSize-1)/mPackSize;
			int calcNum = packNum - 1;	//包数减1
			int moSize = data.length % mPackSize;
			int lastPackSize = (moSize == 0)?mPackSize:moSize;
			
			// Every frame but the last is built with false, the last with true. Each takes the
			// current mPackNum and then advances it.
			for (int i = 0; i < calcNum; ++i)
			{
				byte[] commData = new byte[mPackSize];
				System.arraycopy(data, i*mPackSize, commData, 0, mPackSize);
				CommPackage pack = new CommPackage(commData, packType, mPackNum, false);
				mPackList.add(pack);
				mPackNum++;
			}
			
			if (packNum > 0)
			{
				byte[] commData = new byte[lastPackSize];
				System.arraycopy(data, (packNum-1)*mPackSize, commData, 0, lastPackSize);
				CommPackage pack = new CommPackage(commData, packType, mPackNum, true);
				mPackList.add(pack);
				mPackNum++;
				
				// The LRC can only be computed once the last frame is in the list, and it is
				// stored on that frame alone.
				byte LRC = CalcLRCForPacks(mPackList);
				mPackList.get(mPackList.size()-1).setFrameLRC(LRC);
			}
		}
		else
		{
			// Null data yields one final frame with no payload, and mPackNum is not advanced.
			CommPackage pack = new CommPackage(null, packType, mPackNum, true);
			mPackList.add(pack);
		}
		
		return mPackList.size();
	}
	public int GetPackCount()
	{
		return mPackList.size();
	}
	public CommPackage GetPackByIndex(int index)
	{
		// An index at or past the end gives null instead of throwing.
		if (index < mPackList.size())
		{
			return mPackList.get(index);
		}
		return null;
	}
	
	// 注意ETX为尾时才会解包，否则返回空
	public byte[] UnPackData() {
		// Nothing is returned until the last held frame is a final (ETX) frame; this is the same
		// test IsUnPack makes.
		if (mPackList.size() > 0
				&& mPackList.get(mPackList.size() - 1).getETX() == CommPackage.ETX) {
			byte lastFrameType, result[];
			// 当接收端返回A帧或N帧时，不进行合包
			lastFrameType = mPackList.get(mPackList.size() - 1).getFrameType();
			// An ACK or NAK reply is returned alone, and only it is removed.
			if (CommPackage.ACK == lastFrameType || CommPackage.NAK == lastFrameType) {
				// The payload is cloned before its frame is dropped, so the caller gets its own
				// array.
				result = mPackList.get(mPackList.size() - 1).getFrameData();
				if(null != result){
					result = result.clone();
				}
				mPackList.remove(mPackList.size() - 1);
				return result;
			}
			// packetcount*packetlength+toppacketlength
			int subDataLen = mPackList.get(0).getFrameLength();
			// The total length takes every frame before the last to be as long as the first, as
			// PackData builds them: 256 × 2 + 88 = 600 for three frames.
			int totalLength = subDataLen *  (mPackList.size() - 1) + mPackList.get(mPackList.size() - 1).getFrameLength();
			int iPos = 0;
			result = new byte[totalLength];
			for (int i = 0; i < mPackList.size(); i++) {
				// 数据从0开始拷贝
				System.arraycopy(mPackList.get(i).getFrameData(), 0, result, iPos,
						mPackList.get(i).getFrameData().length);
				iPos += mPackList.get(i).getFrameData().length;
			}
			// The list is emptied but mPackNum keeps the final frame's number. A resend of that
			// frame is therefore answered with FRAME_REPEAT, unless it is a PARAMATER frame.
			mPackList.clear();
			return result;
		}
		return null;
	}
	
	/**
	 * Parses raw bytes into a CommPackage and passes it to the overload below; a parse error comes
	 * back through GetLastError.
	 */
	public int AddPack(byte[] pack) {
		CommPackage commpack = new CommPackage(pack);
		return AddPack(commpack);
	}
	
	public int AddPack(CommPackage pack) {
		// Only frames that parsed fully or are marked not-final go further; any other parse status
		// is returned as is.
		int iRet = pack.GetLastError();
		if (CommPackage.FRAME_SUCCESS != iRet && CommPackage.FRAME_NOT_OVER != iRet) {
			return iRet;
		}
		
		// Difference from the last accepted number, taken in short so it wraps. With mPackNum
		// 32767 and a frame numbered -32768, (short)(-65535) is 1, so the frame counts as the next
		// one.
		short frameValue = (short) (pack.getFrameNumber() - mPackNum);
		// 当返回为A帧或N帧时
		// 无需进行数据合包操作，应直接返回
		if (pack.getFrameType() == CommPackage.ACK
				|| pack.getFrameType() == CommPackage.NAK) {
			// ACK and NAK frames skip sequencing: they are checked against their own LRC and
			// appended without touching mPackNum.
			byte frameLRC = CalcLRCForSingleFrame(pack);
			if (frameLRC == pack.getFrameLRC()) {
				mPackList.add(pack);
				return CommPackage.FRAME_SUCCESS;
			} else {
				return CommPackage.FRAME_LRC_ERROR;
			}
		} 
		
		// A PARAMATER frame that does not go on with a PARAMATER message drops any partial message
		// and forces frameValue to 1. It is then accepted even if its number equals mPackNum.
		if (pack.getFrameType() == CommPackage.PARAMATER && (mPackList.isEmpty() || mPackList.get(0).getFrameType() != CommPackage.PARAMATER)){
			mPackList.clear();
			frameValue = 1;
		}
		
		// A difference of 0 means the frame number equals the last accepted one, so the frame is a
		// duplicate.
		if (frameValue != 0) {
			short sDiffValue = 0;
			// 增加包数量判断
			if (mPackList.size() > 0) {
				// 数据校验，当前的包数减去合包成功的包的数量就为1时则为成功，否则合包过程发生错误，清空合包集合
				sDiffValue = (short)(pack.getFrameNumber() - mPackNum);
				// A frame that does not directly follow the last accepted one discards the partial
				// message. The frame then starts a new message.
				if (sDiffValue != 1) {
					// 当前包Number减合包成功的包的Number不为1时，清空当前文件包集合
					mPackList.clear();
				}
			}
			if (pack.getETX() == CommPackage.ETX && iRet == CommPackage.FRAME_SUCCESS) {
				// On an LRC mismatch neither the list nor mPackNum changes, so a resent final
				// frame can still complete the message.
				byte packLRC = CalcLRCForPacks(mPackList, pack);
				if (packLRC == pack.getFrameLRC()) {
					mPackNum = pack.getFrameNumber();	//正确时，才是当前完整包的包号
					mPackList.add(pack);
					return CommPackage.FRAME_SUCCESS;
				} else {
					return CommPackage.FRAME_LRC_ERROR;	//需要重新发包
				}
			}
			else if (pack.getETX() == CommPackage.ETB && iRet == CommPackage.FRAME_NOT_OVER) {
				// Intermediate frames get no check of their own; the final frame's LRC covers
				// them.
				mPackNum = pack.getFrameNumber();
				mPackList.add(pack);
				return CommPackage.FRAME_NOT_OVER;
			}
			else {
				// Any other pairing of end marker and parse status is treated as a protocol error
				// and thrown to the caller.
				throw new IllegalStateException("PackageTool:AddPack ETX state [" + pack.getETX() + "] or CommPackage state [" + iRet + "] is wrong.");
			}
		}
		// 当前收到的帧号已经被接收过
		else {
			return CommPackage.FRAME_REPEAT;
		}
	}

	
	//是否可以合包类型
	public boolean IsUnPack() {
		// True once a final frame has been accepted, which is when UnPackData will return data.
		if (mPackList.size() > 0
				&& mPackList.get(mPackList.size() - 1).getETX() == CommPackage.ETX) {
			return true;
		} else {
			return false;
		}
	}
}
