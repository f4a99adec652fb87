/*
 * Builds and parses link frames laid out as STX, type, a two-byte frame number, a two-byte data
 * length (both big-endian), the data, the LRC and a closing ETX or ETB. That puts eight bytes
 * around the data. The building constructor fills the fields through createCommPack, while the
 * parsing constructor uses analyseCommData and keeps its code for GetLastError. The LRC is the XOR
 * of every byte from the type through the last data byte.
 */
package com.landicorp.robert.comm.link;

/** 构造通讯数据包
 *
 */
public class CommPackage {

	/**
	 * Frame codes and the bit-level codes below share numeric values (-6 to -11), so an int result
	 * only has meaning together with the method that returned it.
	 */
	public static final int FRAME_SUCCESS			= 0;	//找到通讯包
	public static final int FRAME_STX_ERROR		= -1; //无通讯包头
	public static final int FRAME_LENGTH_ERROR		= -2; //通讯包头后数据不足?
	public static final int FRAME_TYPE_ERROR		= -3; //通讯包类型错误
	public static final int FRAME_LRC_ERROR		= -4;
	public static final int FRAME_ETX_ERROR		= -5; //无结束标志
	public static final int FRAME_IGNORE_ERROR		= -6; //脏数据
	public static final int FRAME_NUMBER_ERROR		= -7; //包序号错误
	public static final int FRAME_PROTOCOL_ERROR	= -8; //协议错误
	public static final int FRAME_DATA_ERROR		= -9; //数据错误
	public static final int FRAME_NOT_OVER			= -10; //无结束标志ETX
	public static final int FRAME_REPEAT         = -11; // 重复包
	
	public static final int BIT_LENGTH_ERROR		= -6;	
	public static final int BIT_INVAILEDCHAR_ERROR= -7;
	public static final int BIT_STX_ERROR			= -8;
	public static final int BIT_LRC_ERROR			= -9;
	public static final int BIT_ETX_ERROR			= -10;
	public static final int BIT_INVALID_DATA		= -11;//invalid data 
	
	public static final byte STX 	= (byte)0x02;
	public static final byte ETB 	= (byte)0x17;
	public static final byte ETX 	= (byte)0x03;
	public static final byte ACK 	= (byte)0x41;
	public static final byte NAK 	= (byte)0x4E;
	public static final byte DATA 	= (byte)0x44;
	public static final byte PARAMATER = (byte)0x50;
	public static final byte CANCEL    = (byte)0x43;
	public static final byte SHUTDOWN  = (byte)0x53;
	public static final byte MESSAGE   = (byte)0x4D;
	/**
	 * Accepted type bytes when parsing; any other type byte yields FRAME_TYPE_ERROR.
	 */
	public static final byte[] COMMPACKTYPE = {ACK, NAK, DATA, PARAMATER, CANCEL, SHUTDOWN, MESSAGE};
	// the frame types under the names CCommController uses
	public static final byte COMMPACKTYPE_ACK		= ACK;
	public static final byte COMMPACKTYPE_NAK		= NAK;
	public static final byte COMMPACKTYPE_DATA		= DATA;
	public static final byte COMMPACKTYPE_PARAMETER	= PARAMATER;
	public static final byte COMMPACKTYPE_CANCEL	= CANCEL;
	public static final byte COMMPACKTYPE_SHUTDOWN	= SHUTDOWN;
	public static final byte COMMPACKTYPE_MESSAGE	= MESSAGE;

	private byte frameSTX			= STX;
	private byte frameETX			= 0;
	private short frameNumber		= 0;
	private int frameLength			= 0;
	private byte frameType			= 0;
	private byte frameLRC			= 0;
	private byte[] frameData		= null;
	private byte[] packData        = null;
	
	private int mError = 0;
	
	public CommPackage() {
	    
	}
	public CommPackage(final byte[] commData, byte frameType, short frameNum, boolean isETX){
		createCommPack(commData, frameType, frameNum, isETX);
	}
	
	public CommPackage(byte[] commPack){
		mError = analyseCommData(commPack);
	}
	
	public int GetLastError() {
		return mError;
	}
	
	/**
	 * XORs data[iPos] up to but not including data[iPos+iLen], stopping early at the array end; an
	 * empty range gives 0. Example: {0x44, 0x00, 0x01} gives 0x45.
	 */
	public static byte CalcLRC(byte[] data, int iPos, int iLen){
		byte lrc = 0;
		int stopLen = iPos + iLen;
		for(int i = iPos; (i < data.length) && (i < stopLen); i++){
			lrc ^= data[i];
		}
		return lrc;
	}
	
	//构造通讯包
	//commData : 需要发送的数据
	//type : 通讯包类型，ACK NAK DATA
	//frameNum : 包序号
	
	protected byte[] createCommPack(final byte[] commData, byte frameType, short frameNum, boolean isETX){
		this.frameType = frameType;
		this.frameNumber = frameNum;
		if(commData != null){
			frameData = commData;
			frameLength = (short) frameData.length;
		}else{
			frameData = null;
			frameLength = 0;
		}
		
		if(isETX){
			frameETX = ETX;
}		else{
			frameETX = ETB;
		}
		
		// Example: data {0x31}, type DATA, number 1, ETX gives LRC = 0x44^0x00^0x01^0x00^0x01^0x31
		// = 0x75, and the packet is 02 44 00 01 00 01 31 75 03, which is nine bytes.
		frameLRC = (byte)0x00;
		frameLRC ^= this.frameType;
		frameLRC ^= (this.frameNumber>>8)&0xFF;
		frameLRC ^= this.frameNumber&0xFF;
		frameLRC ^= (this.frameLength>>8)&0xFF;
		frameLRC ^= this.frameLength&0xFF;
		if(frameData != null){
			frameLRC ^= CalcLRC(frameData, 0, frameData.length);
		}
		
		packData = new byte[frameLength +8];
		int iPos = 0;
		packData[iPos++] = frameSTX;
		
		packData[iPos++] = this.frameType;
		packData[iPos++] = (byte) ((frameNumber>>8)&0xFF);
		packData[iPos++] = (byte) (frameNumber&0xFF);
		packData[iPos++] = (byte) ((frameLength>>8)&0xFF);
		packData[iPos++] = (byte) (frameLength&0xFF);
		if(frameData != null){
			System.arraycopy(frameData, 0, packData, iPos, frameData.length);
			iPos += frameData.length;
		}			
		packData[iPos++] = frameLRC;
		packData[iPos++] = frameETX;
		
		return packData;
	}
	
	
	//分析已连接的通讯
	protected int analyseCommData(byte[] commData){

		int iLrcPos = 0;
		
		// Bytes before the first STX are skipped; -1 means none was found.
		int iPos = -1;
		
		//找包头STX
		for (int i = 0; i < commData.length; i++)
		{
			if (commData[i] == STX)
			{
				iPos = i;
				break;
			}
		}
		
		if (iPos >= 0)
		{
			// Eight bytes from STX is the smallest frame, one with no data, so the fixed header
			// reads below stay in bounds.
			if (commData.length >= iPos + 8)
			{
				frameSTX = commData[iPos++];
			}
			else
			{
				return FRAME_LENGTH_ERROR;
			}
		} else
		{
			return FRAME_STX_ERROR;
		}
		
		iLrcPos = iPos;
		
		//找包TYPE
		frameType = commData[iPos++];
		
		byte type;
		boolean flag = false;
		for (int i = 0; i < COMMPACKTYPE.length; i++)
		{
			type = COMMPACKTYPE[i];
			
			if (frameType == type)
			{
				flag = true;
				break;
			}
		}
		
		if (false == flag)
		{
			return FRAME_TYPE_ERROR;
		}
		
		//找包NUM
		frameNumber = (short)((commData[iPos++]<<8)&0xFF00);
		frameNumber |= (short)((commData[iPos++])&0x00FF);
		
		//找包LENGTH
		frameLength = (commData[iPos++]<<8)&0xFF00;
		frameLength |= (short)((commData[iPos++])&0x00FF);
		
		//找不到ETX
		if ((frameLength+iPos+2) > commData.length)
		{
			// Reached when the data plus the LRC and ETX bytes would run past the array; any bytes
			// after ETX are ignored.
			return FRAME_LENGTH_ERROR;
		}
		
		//找包DATA
		frameData = new byte[frameLength];
		System.arraycopy(commData, iPos, frameData, 0, frameLength);
		iPos += frameLength;
		
		//找包LRC
		frameLRC = commData[iPos++];
		
		//找包ETX
		frameETX = commData[iPos++];
		
		if (frameETX == ETB)
		{
			// frameLength+6 covers the type, number, length, data and the LRC byte itself, so a
			// correct frame XORs to 0 and an ETB frame then reports FRAME_NOT_OVER.
			if (0 == CalcLRC(commData, iLrcPos, frameLength+6))
			{
				return FRAME_NOT_OVER;
			} else
			{
				return FRAME_LRC_ERROR;
			}
		} else if (frameETX == ETX)
		{
			// An ETX frame returns FRAME_SUCCESS without the LRC being compared here; the received
			// value is only kept in frameLRC.
			return FRAME_SUCCESS;
		} else
		{
			return FRAME_ETX_ERROR;
		}
	}
	
	public byte getFrameType()
	{
		return this.frameType;
	}
	
	public void setFrameType(byte frameType)
	{
		this.frameType = frameType;
	}
	
	public short getFrameNumber()
	{
		return this.frameNumber;
	}
	
	public int getFrameLength()
	{
		return this.frameLength;
	}
	
	public byte getFrameLRC()
	{
		return this.frameLRC;
	}
	
	public void setFrameLRC(byte lrc)
	{
	    this.frameLRC =  lrc;
	}
	
	public byte getSTX()
	{
		return this.frameSTX;
	}

	public byte getETX()
	{
		return this.frameETX;
	}
	
	public byte[] getFrameData()
	{
		return this.frameData;
	}
	
	public void setFrameData(byte[] data)
	{
		this.frameData = data;
		if (frameData != null) {
		    frameLength = (short) data.length;
		}
	}
	/**
	 * Rebuilds packData from the current fields and recomputes the LRC, so a value set through
	 * setFrameLRC is replaced.
	 */
	public byte[] rePackData(){
	    return createCommPack(frameData, frameType, frameNumber, frameETX == ETX);
	}
	/**
	 * For ETX frames the LRC slot, second from the end, is overwritten with frameLRC, so
	 * setFrameLRC changes the returned bytes. A parsed package has null packData until rePackData
	 * is called.
	 */
	public byte[] getPackData()
	{
	    if( frameETX == ETX && packData != null && packData.length >= 2) {
	        packData[packData.length -2] = getFrameLRC();
	    }
		return packData;
	}
}
