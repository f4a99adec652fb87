/*
 * Builds and parses link frames laid out as STX, type, 16-bit frame number, 16-bit length, data,
 * XOR LRC and an ETX or ETB end byte. It has a single-frame variant (commProtocol 0) and a
 * split-frame variant (1). All state is static and shared by every caller: size limit, send and
 * receive frame counters, extension bytes, the queue of received ETB subframes and the first-DATA
 * flag. init therefore sets them before packing. PackFrame and UnPackFrame work on byte lists;
 * PackBluetoothFrame, bluetoothReadMsg and UnPackBluetoothFrame work on a stream; Frame2Bit and
 * Bit2Frame map each byte to an 11-bit group.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

import com.landicorp.robert.comm.link.CommPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class FrameUtil 
{
	public static final String DEBUG_TAG = "FRAMEUTIL";
	
	
	//帧头
	private final static byte STX = (byte)0x02;	
	//帧尾
	private final static byte ETX = (byte)0x03;
	//分帧的帧尾标志
	private final static byte ETB = 0x17;
	//返回值
	public final static int SUCCESS = 0;
	/**
	 * Step added to the send counter for each new message. PackFrame (protocol 1) adds it before
	 * numbering. PackBluetoothFrame adds it after numbering. Example: counter 16 gives PackFrame
	 * frames from 24, but gives PackBluetoothFrame a frame numbered 16 and leaves 24 for the next
	 * call.
	 */
	public final static short FRAME_NUMBER_INCRESE_FACTOR = 8;
	/**
	 * Negative codes are failures returned by UnPackFrame or stored in
	 * FrameParseException.setErrorType. SUCCESS (0) and the positive codes below mean the frame
	 * was taken.
	 */
	public final static int FRAME_STX_ERROR = -1;
	public final static int FRAME_LENGTH_ERROR = -2;
	public final static int FRAME_TYPE_ERROR = -3;
	public final static int FRAME_LRC_ERROR = -4;
	public final static int FRAME_ETX_ERROR = -5;
	public final static int FRAME_IGNORE_ERROR = -11;			//用于需要忽略的错误
	public final static int FRAME_NUMBER_ERROR = -12;			//用帧号错误
	public final static int FRAME_PROTOCOL_ERROR = -13;
	public final static int FRAME_DATA_ERROR = -14;
	/**
	 * Returned by UnPackFrame when an ETB subframe passed its LRC and number check and was queued;
	 * the caller must keep feeding frames until the ETX frame arrives.
	 */
	public final static int FRAME_NOT_OVER = 1;
	/**
	 * Returned when a frame carries the number just before the expected one (DATA) or equal to the
	 * current send number (ACK), so the caller can treat it as a resend.
	 */
	public final static int FRAME_REPEAT = 11;
	public final static int FRAME_SUB = 12;						//帧未满
	/**
	 * The BIT_ codes are returned by the Bit2Frame overloads when an 11-bit group breaks the
	 * start, parity or stop bit rule, or the input is too short.
	 */
	public final static int BIT_LENGTH_ERROR = -6;
	public final static int BIT_INVAILEDCHAR_ERROR = -7;
	public final static int BIT_STX_ERROR = -8;
	public final static int BIT_LRC_ERROR = -9;
	public final static int BIT_ETX_ERROR = -10;
	public final static int BIT_INVALID_DATA = -11;

	/* 帧信息 */
	//最大数据量
	private static int maxFrameSize = 0;
	//帧号：发送数据
	private static int sendFrameNumber = 0;	
	//帧号：接收数据
	private static int recvFrameNumber = 0;	
	//新旧通信协议：0 旧协议，1 分帧协议
	private static byte commProtocol = 0;
	
	//局部扩展信息
	private final static List<Byte> FrameExtensionList = new ArrayList<Byte>();
	
	//已收到的分帧(ETB)队列
	private static Queue<CommFrame> separateFrameQueue = new LinkedList<CommFrame>();
	/**
	 * Stays true until the first DATA frame is accepted in protocol 1. While it is true, a DATA
	 * frame of any number is accepted and sets the expected receive number to its number plus one.
	 */
	private static boolean bHavnotRecvDataFlag = true;
	/**
	 * Number of the first DATA frame accepted after a reset; written when bHavnotRecvDataFlag is
	 * cleared and set back to 0 by resetRecvDataFlag.
	 */
	private static int subFrameBeginNum = 0;
	
	/**
	 * States of UnPackBluetoothFrame's byte parser, in the order the fields appear on the wire;
	 * STX and type are checked, the rest accumulate values and the LRC.
	 */
	private static enum FrameState 
	{
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
	/*******************************************************************************
	* Function name:	init<BR>
	* Description:		初始化帧工具函数<BR>
	* Parameters:		maxlength : 最大数据量<BR>
	*					sendFrameNum : 发送帧号<BR>
					 	recvFrameNum : 接收帧号<BR>
					 	commprotocol : 当前采用的通信协议<BR>
	* Return:			无<BR>		
	********************************************************************************
	 */
	public static void init(int maxlength, short sendFrameNum,
							short recvFrameNum, byte commprotocol)
	{
		// Stores all four link settings before the extension bytes are rebuilt; the frame number
		// setters mask the shorts to 0..65535.
		FrameUtil.setMaxFrameSize(maxlength);
		FrameUtil.setSendFrameNumber(sendFrameNum);
		FrameUtil.setRecvFrameNumber(recvFrameNum);
		FrameUtil.setCommProtocol(commprotocol);
		
		// Cleared first so repeated init calls leave exactly ten 0x05 bytes instead of appending
		// ten more each time.
		FrameUtil.FrameExtensionList.clear();
		for(int i=0; i < 10; i++)
		{
			FrameUtil.FrameExtensionList.add((byte)0x05);
		}
	}
	
	/*******************************************************************************
	* Function name:	setCommProtocol<BR>
	* Description:		设置使用的通信协议版本<BR>
	* Parameters:		cp : 当前采用的通信协议<BR>
	* Return:			无<BR>		
	********************************************************************************
	 */
	public static void setCommProtocol(byte cp)
	{
		// Read at the top of PackFrame and UnPackFrame; 0 and 1 pick the two branches, any other
		// value makes PackFrame return null and UnPackFrame return FRAME_PROTOCOL_ERROR.
		FrameUtil.commProtocol = cp;
	}
	
	/*******************************************************************************
	* Function name:	getCommProtocol<BR>
	* Description:		得到使用的通信协议版本<BR>
	* Parameters:		无<BR>
	* Return:			当前使用的通信协议版本<BR>		
	********************************************************************************
	 */
	public static byte getCommProtocol()
	{
		return FrameUtil.commProtocol;
	}
	
	/*******************************************************************************
	* Function name:	setMaxFrameSize<BR>
	* Description:		设置单帧最大数据量<BR>
	* Parameters:		maxlenght : 最大数据量<BR>
	* Return:			无<BR>		
	********************************************************************************
	 */
	public static void setMaxFrameSize(int maxlenght)
	{
		// In protocol 1 PackFrame cuts data into slices of this many bytes; the final slice
		// carries the rest.
		FrameUtil.maxFrameSize = maxlenght;
	}
	
	/*******************************************************************************
	* Function name:	getMaxFrameSize<BR>
	* Description:		获取单帧最大数据量<BR>
	* Parameters:		无<BR>
	* Return:			单帧最大数据量<BR>		
	********************************************************************************
	 */
	public static int getMaxFrameSize()
	{
		return FrameUtil.maxFrameSize;
	}
	
	/*******************************************************************************
	* Function name:	getSendFrameNumber<BR>
	* Description:		得到当前发送帧号<BR>
	* Parameters:		无<BR>
	* Return:			当前发送帧号<BR>		
	********************************************************************************
	 */
	public static int getSendFrameNumber()
	{
		return FrameUtil.sendFrameNumber;
	}
	
	/*******************************************************************************
	* Function name:	setSendFrameNumber<BR>
	* Description:		设置当前发送帧号<BR>
	* Parameters:		sendFN : 发送帧号<BR>
	* Return:			无<BR>		
	********************************************************************************
	 */
	public static void setSendFrameNumber(short sendFN)
	{
		// Masking keeps the counter in 0..65535, so a short of -1 is stored as 65535 and later
		// compared as an unsigned value.
		FrameUtil.sendFrameNumber = sendFN&0xFFFF;
	}
	
	/*******************************************************************************
	* Function name:	getRecvFrameNumber<BR>
	* Description:		得到当前接收帧号<BR>
	* Parameters:		无<BR>
	* Return:			当前接收帧号<BR>		
	********************************************************************************
	 */
	public static int getRecvFrameNumber()
	{
		return FrameUtil.recvFrameNumber;
	}
	
	/*******************************************************************************
	* Function name:	setRecvFrameNumber<BR>
	* Description:		设置当前接收帧号<BR>
	* Parameters:		recvFN : 接收帧号<BR>
	* Return:			无<BR>		
	********************************************************************************
	 */
	private static void setRecvFrameNumber(short recvFN)
	{
		// Same unsigned masking as the send counter; only init and UnPackFrame change this value.
		FrameUtil.recvFrameNumber = recvFN&0xFFFF;
	}
	
	public static void resetRecvDataFlag()
	{
		// After this the next DATA frame is accepted whatever its number, and it becomes the new
		// start of the receive sequence.
		FrameUtil.bHavnotRecvDataFlag = true;
		FrameUtil.subFrameBeginNum = 0;
	}
	
	public static boolean getRecvDataFlag()
	{
		// True while no DATA frame has been accepted since the last reset.
		return FrameUtil.bHavnotRecvDataFlag;
	}
	
	/*******************************************************************************
	* Function name:	PackFrame<BR>
	* Description:		将data包装成帧<BR>
	* Parameters:		audiodata : 发送的数据<BR>
	* Return:			已包装成帧的frames<BR>		
	********************************************************************************
	 */
	public static List<CommFrame> PackFrame(CommData audiodata)
	{
		// Returns a list of frames ready to send, or null for an unknown type (protocol 1), for a
		// command type that carries data (protocol 0), or for a protocol value other than 0 and 1.
		int framenumber = 0;
		short commFrameLength = 0;
		byte commFrameType = 0;
		
		List<CommFrame> pframes = new ArrayList<CommFrame>();
		
		// Protocol 0 always makes exactly one frame numbered 23130 and leaves the send counter
		// unchanged.
		if(FrameUtil.getCommProtocol() == 0) // 旧协议
		{
			Log.w("FrameUtil", "old protocol");
			byte commFrameLRC = 0;
			short commFrameNumber = 23130;

			commFrameType = audiodata.getType();
			
			// DATA and PARAMATER frames take their length from the data size; ACK, NAK, CANCEL and
			// SHUTDOWN must have null data and get length 0.
			if (commFrameType == CommPackage.DATA) /* 数据 */
			{
				// The size is cast to short, so only its low 16 bits reach the length field.
				if (audiodata.getData() != null)
					commFrameLength = (short)audiodata.getData().size();
				else
					commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Data Lenght=" + commFrameLength);
			}
			else if (commFrameType == CommPackage.ACK) /* 确认 */
			{
				commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Command");
				if (audiodata.getData() != null)
				{
					Log.e(DEBUG_TAG,"Data and type not match");
					return null;
				}
			}
			else if (commFrameType == CommPackage.NAK) /* NAK */
			{
				commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Command");
				if (audiodata.getData() != null)
				{
					Log.e(DEBUG_TAG,"Data and type not match");
					return null;
				}
			}
			else if (commFrameType == CommPackage.CANCEL) /* 取消 */
			{
				commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Cancel");
				if (audiodata.getData() != null)
				{
					Log.e(DEBUG_TAG,"Data and type not match");
					return null;
				}
			}
			else if (commFrameType == CommPackage.SHUTDOWN) /* 关机 */
			{
				commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame ShutDown");
				if (audiodata.getData() != null)
				{
					Log.e(DEBUG_TAG,"Data and type not match");
					return null;
				}
			}
			else if (commFrameType == CommPackage.PARAMATER) /* 参数 */
			{
				if (audiodata.getData() != null)
					commFrameLength = (short)audiodata.getData().size();
				else
					commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Paramater Length=" + commFrameLength);
			}
			
			
			// 发送数据不需要做分帧处理,但仍然需要包装数据去符合旧协议的数据结构
			if(commFrameType == CommPackage.ACK || commFrameType == CommPackage.NAK)
			{
				//ACK/NAK 不清队列
			}
			else
			{
				// Sending anything other than ACK or NAK drops any ETB subframes received so far,
				// so a later ETX frame is reassembled only from subframes that arrive after this
				// send.
				Log.e("LRC","Clear Frame Queue");
				separateFrameQueue.clear();
			}
			
			CommFrame partCommFrame = new CommFrame();
			
			partCommFrame.setSTX(STX);
			
			partCommFrame.setFrameType(commFrameType);
			// The LRC is the XOR of type, number high and low bytes, length high and low bytes and
			// each data byte; STX and ETX are not included. Example: number 0x0102, length 2, data
			// 0x10 0x20 gives type ^ 0x01 ^ 0x02 ^ 0x00 ^ 0x02 ^ 0x10 ^ 0x20 = type ^ 0x31.
			commFrameLRC ^= commFrameType;
			
			partCommFrame.setFrameNumber(commFrameNumber);
			commFrameLRC ^= (commFrameNumber>>8)&0xFF;
			commFrameLRC ^= commFrameNumber & 0xFF;
			
			partCommFrame.setFrameLength(commFrameLength);
			commFrameLRC ^= (commFrameLength>>8)&0xFF;
			commFrameLRC ^= commFrameLength & 0xFF;
			
			partCommFrame.setFrameData(audiodata.getData());
			if (audiodata.getData() != null)
			{
				for (int i=0; i<audiodata.getData().size(); i++)
				{
					commFrameLRC ^= audiodata.getData().get(i);
				}
			}
			
			partCommFrame.setFrameLRC(commFrameLRC);
			
			partCommFrame.setETX(ETX);
			
			// Every frame gets the extension list that init filled.
			partCommFrame.setFrameExtension(FrameUtil.FrameExtensionList);

			pframes.add(partCommFrame);
			
			return pframes;
		}
		else if(FrameUtil.getCommProtocol() == 1) // 分帧协议
                {
			Log.w("FrameUtil", "new protocol");
			// 处理分帧的情况
			// 将输入数据进行分帧处理
			// 判断输入的数据是否需要分帧解决，如果要则进行处理，如果不需处理，则按照原来的方式进行
			
			
			List<Byte> ByteBuffer = null;
			// startPosition is the next unsent data index, and remainder counts the data bytes not
			// yet placed in a frame.
			int startPosition = 0, remainder = 0;
			byte firstLRC = 0x00;
			byte partLRC = 0x00;
			
			// 首帧帧号，用于计算总的LRC
			int firstFrameNumber = 0;
			
			commFrameType = audiodata.getType();
			// The message starts at the old send counter plus 8, and that start is stored as the
			// new send counter before any slicing. Example: counter 65530 gives (short)65538 = 2,
			// so frames are numbered 2, 3, and so on.
			framenumber = (short)(FrameUtil.FRAME_NUMBER_INCRESE_FACTOR+FrameUtil.getSendFrameNumber());
			firstFrameNumber = framenumber;
			FrameUtil.setSendFrameNumber((short)framenumber);
			Log.e("LRC","firstFrameNum = "+firstFrameNumber);

			//判断当前要发送的是数据或指令
			if (commFrameType == CommPackage.DATA) /* 数据 */
			{
				if (audiodata.getData() != null)
					commFrameLength = (short)audiodata.getData().size();
				else
					commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame DATA Length=" + commFrameLength);
			}
			else if (commFrameType == CommPackage.SHUTDOWN) /* 关机 */
			{
				commFrameLength = 0;
				Log.i("LRC","++ sendFrameNum(S) = "+FrameUtil.getSendFrameNumber());
				Log.d(DEBUG_TAG, "PackFrame ShutDown");
			}
			else if (commFrameType == CommPackage.CANCEL) /* 取消 */
			{
				commFrameLength = 0;
				Log.i("LRC","++ sendFrameNum(C) = "+FrameUtil.getSendFrameNumber());
				Log.d(DEBUG_TAG, "PackFrame Cancel");
			}
			else if ((commFrameType == CommPackage.ACK) || (commFrameType == CommPackage.NAK)) /* ACK/NAK */
			{
				Log.e("LRC","=============ACK/NAK=============");
				commFrameLength = 0;
				//ACK/NAK使用接收帧号，不自增
				framenumber = (short)FrameUtil.getRecvFrameNumber();
				firstFrameNumber = framenumber;
				Log.d(DEBUG_TAG, "PackFrame Command");
			}
			else if (commFrameType == CommPackage.PARAMATER) /* 参数 */
			{
				if (audiodata.getData() != null)
					commFrameLength = (short)audiodata.getData().size();
				else
					commFrameLength = 0;
				Log.d(DEBUG_TAG, "PackFrame Paramater Lenght=" + commFrameLength);
			}
			else
			{
				//未知指令不包装
				return null;
			}

			// The do-while runs at least once, so a command with length 0 still yields one frame
			// with null data and length 0.
			remainder = commFrameLength;
			
			Log.d(DEBUG_TAG, "before pack data remainderLen:"+remainder);
			
				do
				{ 
					// Each pass takes min(remainder, maxFrameSize) bytes as a subList view of the
					// caller's data. Example: 10 bytes with maxFrameSize 4 gives slices of 4, 4
					// and 2 in three frames numbered n, n+1 and n+2.
					if (remainder > 0)
					{
						if (remainder - FrameUtil.getMaxFrameSize() >= 0)
						{
							ByteBuffer = (audiodata.getData()).subList(startPosition, startPosition + FrameUtil.getMaxFrameSize());
							startPosition += ByteBuffer.size();
						}
						else // len < max
						{
							ByteBuffer = (audiodata.getData())
									.subList(startPosition, startPosition + remainder);
							startPosition += ByteBuffer.size();
						}
						remainder -= ByteBuffer.size();
					}
					else
					{
						ByteBuffer = null;
					}
					Log.d(DEBUG_TAG, "remainder data length:"+remainder);
					CommFrame partCommFrame = new CommFrame();
					
					partCommFrame.setSTX(STX);
					partCommFrame.setFrameType(commFrameType);
					partCommFrame.setFrameNumber(framenumber);
					framenumber++;
					
					if(ByteBuffer != null)
					{
						partCommFrame.setFrameLength((short)ByteBuffer.size());	
					}
					else
					{
						partCommFrame.setFrameLength((short)0);
					}
					partCommFrame.setFrameData(ByteBuffer);
					// Every frame starts with ETB as its end byte; after the loop only the last
					// one is switched to ETX, so the receiver can tell subframes from the final
					// frame.
					partCommFrame.setETX(ETB);
					partCommFrame.setFrameExtension(FrameUtil.FrameExtensionList);
					
					// Each frame first gets its own LRC over its own header and slice. The
					// receiver checks this LRC on ETB frames and on ETX frames whose number it
					// does not expect.
					partLRC = 0;
					Log.d("LRC","======SUB LRC=====");
					partLRC ^= partCommFrame.getFrameType();
					Log.d("LRC","LRC ^ Type:" + commFrameType + " LRC =" + partLRC);
					partLRC ^= (partCommFrame.getFrameNumber() >>8)&0xFF;
					Log.d("LRC","LRC ^ Num:" + ((byte)((partCommFrame.getFrameNumber() >>8)&0xFF)) + " LRC =" + partLRC);
					partLRC ^= partCommFrame.getFrameNumber() & 0xFF;
					Log.d("LRC","LRC ^ Num:" + ((byte)(partCommFrame.getFrameNumber() & 0xFF)) + " LRC =" + partLRC);
					partLRC ^= (partCommFrame.getFrameLength() >>8)&0xFF;
					Log.d("LRC","LRC ^ Type:" + ((byte)((partCommFrame.getFrameLength() >>8)&0xFF)) + " LRC =" + partLRC);
					partLRC ^= partCommFrame.getFrameLength() & 0xFF;
					Log.d("LRC","LRC ^ Type:" + ((byte)(partCommFrame.getFrameLength() & 0xFF))+ " LRC =" + partLRC);
					
					if(ByteBuffer != null)
					{
						Log.w("FRAMEUTIL","commFrame:byteSize = [" + partCommFrame.getFrameData().size() + "]");
						
						//计算自身的LRC
						for (int i = 0; i < partCommFrame.getFrameData().size(); i++)
						{
							partLRC ^= partCommFrame.getFrameData().get(i);
						}
					}
					
					Log.d("LRC","LRC = " + partLRC);
					
					partCommFrame.setFrameLRC(partLRC);
					
					Log.e(DEBUG_TAG, "send framNumber:"+
                                FrameUtil.getSendFrameNumber()+" except receive framNumber:"+((byte)(FrameUtil.getSendFrameNumber()+1)));
					pframes.add(partCommFrame);

				}while(remainder>0);
				if(pframes.size() > 0)
				{
					// For a single-frame message this turns its ETB into ETX, so a short message
					// is sent as one ETX frame.
					pframes.get(pframes.size()-1).setETX(ETX);
				}
				
				//计算总的LRC
				Log.d("LRC","======LRC=====");
				// The whole-message LRC uses the type, the first frame number and the total
				// length, then every data byte. It replaces the last frame's own LRC. For a
				// one-frame message the two values are equal. Example: frames 24 and 25 with 4
				// bytes and frame 26 with 2 bytes give type ^ 0x00 ^ 0x18 ^ 0x00 ^ 0x0A ^ all 10
				// bytes.
				firstLRC = 0;
				firstLRC ^= commFrameType;		
				Log.d("LRC","LRC ^ " + commFrameType + " LRC =" + firstLRC);
				firstLRC ^= (firstFrameNumber >>8)&0xFF;
				Log.d("LRC","LRC ^ framNumber:" + ((byte)((firstFrameNumber >>8)&0xFF)) + " LRC =" + firstLRC);
				firstLRC ^= firstFrameNumber & 0xFF;
				Log.d("LRC","LRC ^ framNumber:" + ((byte)(firstFrameNumber & 0xFF)) + " LRC =" + firstLRC);

				firstLRC ^= (commFrameLength >>8)&0xFF;
				Log.d("LRC","LRC ^ len:" + ((byte)((commFrameLength >>8)&0xFF)) + " LRC =" + firstLRC);
				firstLRC ^= (commFrameLength) & 0xFF;
				Log.d("LRC","LRC ^len:" + ((byte)((commFrameLength)& 0xFF)) + " LRC =" + firstLRC);
				
				// This loop runs only when commFrameLength is above 0, and in that case getData()
				// was non-null when the length was taken.
				for(int i=0; i<commFrameLength; i++)
				{
					firstLRC ^= audiodata.getData().get(i);
				}

				Log.d("LRC","LRC = " + firstLRC);
				pframes.get(pframes.size()-1).setFrameLRC(firstLRC);
				
				return pframes;
                }
				
				// Reached only when commProtocol is neither 0 nor 1.
				return null;
	}
	
	/*******************************************************************************
	* Function name:	UnPackFrame<BR>
	* Description:		将接收的frames解包成data<BR>
	* Parameters:		packlist : 接收到的字节数据<BR>
					 	frameAudioData : 解包后的CommData数据<BR>
	* Return:			返回是否解包成功<BR>		
	********************************************************************************
	 */
	public static int UnPackFrame(List<Byte> packlist, CommData frameAudioData)
	{
		// The old protocol uses single frames only. The LRC over type, number, length and data is
		// checked here, and the frame number is read but not compared. Errors on MESSAGE frames return
		// FRAME_IGNORE_ERROR.
		if(FrameUtil.getCommProtocol() == 0)
		{//旧版本协议
			// In both protocols the layout is STX at 0, type at 1, number at 2–3, length at 4–5,
			// data from 6, LRC at 6+length and end byte at 7+length, so a valid frame is exactly
			// length+8 bytes.
			int index = 0;
			byte type = 0;
			short framenumber = 0;
			short length = 0;
			byte lrc = 0;
			ArrayList<Byte> dataList = null;
			
			// Two bytes are the minimum needed to read STX and type; the later size check needs 8
			// before reading number and length.
			if (packlist.size() < 2)
			{
				return FRAME_LENGTH_ERROR;
			}
			//作数据帧头校验
			if (STX != packlist.get(index++))
			{
				return FRAME_STX_ERROR;
			}
	
			//作数据帧类型校验
			type = packlist.get(index++);
			// Only the seven CommPackage types listed are accepted. Any other type byte fails
			// before the LRC is built.
			if (CommPackage.ACK != type && CommPackage.DATA != type &&
				CommPackage.PARAMATER != type && CommPackage.CANCEL != type && 
				CommPackage.SHUTDOWN != type && CommPackage.MESSAGE != type &&
				CommPackage.NAK != type)
			{
				return FRAME_TYPE_ERROR;
			}
			lrc ^= type;
	
			//作数据帧的数据长度和帧尾校验
			if (packlist.size() < 8)
			{
				if(type != CommPackage.MESSAGE)
				{
					return FRAME_LENGTH_ERROR;
				}
				else
				{
					return FRAME_IGNORE_ERROR;
				}
			}
			
			//作数据帧的帧号校验
			lrc ^= packlist.get(index);
			framenumber = (short)(packlist.get(index++)<<8);
			lrc ^= packlist.get(index);
			framenumber |= (packlist.get(index++)&0x00FF);
			
			//作数据帧的数据长度和帧尾校验
			lrc ^= packlist.get(index);
			// The high byte is sign-extended, so a length byte of 0x80 or above makes length
			// negative and fails the size match below.
			length = (short)(packlist.get(index++)<<8);
			lrc ^= packlist.get(index);
			length |= (packlist.get(index++)&0x00FF);
                        
			Log.d("FRAMEUTIL","length"+length);
			// Command types must declare zero data. Other types must declare exactly size-8 bytes.
			// Example: a 10-byte DATA frame must declare length 2.
			if(CommPackage.ACK == type || CommPackage.NAK == type ||
				CommPackage.CANCEL == type || CommPackage.SHUTDOWN == type)
			{
				if (length != 0)
				{
					if(type != CommPackage.MESSAGE)
					{
						return FRAME_LENGTH_ERROR;
					}
					else
					{
						Log.e("FRAMEUTIL","type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					}
				}
			}
			else
			{
				if (length != packlist.size()-8)
				{
					if(type != CommPackage.MESSAGE)
					{
						Log.d("FRAMEUTIL", "PACKLIST SIZE=" + (packlist.size()+"Length=" + length));
						return FRAME_LENGTH_ERROR;
					}
					else
					{
						Log.e("FRAMEUTIL","type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					}
				}
			}
			dataList = new ArrayList<Byte>();
			// After the loop index is 6+length, so the next two reads take the LRC and then the
			// ETX; with length 2 in a 10-byte frame they are offsets 8 and 9.
			for (index=6; index<length+6; ++index)
			{
				lrc ^= packlist.get(index);
				dataList.add(packlist.get(index));
			}
			//作数据帧的LRC校
			if (lrc != packlist.get(index++))
			{
				if(type != CommPackage.MESSAGE)
				{
					return FRAME_LRC_ERROR;
				}
				else
				{
					Log.e("FRAMEUTIL","type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				
			}
			
			//作数据帧尾ETX校验
			if (ETX != packlist.get(index++))
			{
				if(type != CommPackage.MESSAGE)
				{
					return FRAME_ETX_ERROR;
				}
				else
				{
					Log.e("FRAMEUTIL","type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				
			}
			
			// frameAudioData is written only after every check passed. DATA, PARAMATER and MESSAGE
			// carry the data list; CANCEL, SHUTDOWN, ACK and NAK carry null data.
			if (type == CommPackage.DATA)
			{
				Log.d("FRAMEUTIL","Receive Data");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else if(type == CommPackage.CANCEL)
			{
				Log.d("FRAMEUTIL","Receive Cancel");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if(type == CommPackage.SHUTDOWN)
			{
				Log.d("FRAMEUTIL","Receive ShutDown");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if (type==CommPackage.ACK || type==CommPackage.NAK)
			{
				Log.d("FRAMEUTIL","Receive Command or NAK");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if (type==CommPackage.PARAMATER)
			{
				Log.d("FRAMEUTIL","Receive Paramater");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else if (type==CommPackage.MESSAGE)
			{
				Log.d("FRAMEUTIL","Receive Message");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else
			{
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			return FrameUtil.SUCCESS;
		}
		else if(FrameUtil.getCommProtocol() == 1)
		{
			
			// Counter changes are staged in these locals and the flag bits, and applied only after
			// the frame's LRC check passes. A frame that fails its LRC leaves both counters
			// unchanged.
			int lrcFrameNum_send = 0;		//lrc校验时用
			int lrcFrameNum_recv = 0;		//lrc校验时用
			int updateFrameNumberFlag = 0;		// & 0x01 - > the send framenumber needs update & 0x02 - > recv framenumber needs update
			int index = 0;
			byte type = 0;
			int framenumber = 0;
			short length = 0;
			byte compareLRC = 0;
			// Collects the parsed fields so the ETB path can queue the frame and the ETX path can
			// merge it with queued subframes.
			CommFrame curCommFrame = new CommFrame();
			boolean isFrameNumberRight = false;
			boolean isRepeatNumber = false;
			ArrayList<Byte> dataList = null;
			
			// 判断接收的数据长度
			if (packlist.size() < 2)
			{
				Log.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return FRAME_LENGTH_ERROR;
			}
			//作数据帧头校验
			if (STX != packlist.get(index++))
			{
				Log.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FRAME_STX_ERROR;
			}
			curCommFrame.setSTX(STX);
	
			//作数据帧类型校验
			type = packlist.get(index++);
			if (CommPackage.ACK != type && CommPackage.DATA != type &&
				CommPackage.PARAMATER != type && CommPackage.CANCEL != type && 
				CommPackage.SHUTDOWN != type && CommPackage.MESSAGE != type &&
				CommPackage.NAK != type)
			{
				Log.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FRAME_TYPE_ERROR;
			}
			curCommFrame.setFrameType(type);
	
			//作数据帧的长度和帧尾校验
			if (packlist.size() < 8)
			{
				if(type != CommPackage.MESSAGE)
				{
					Log.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return FRAME_LENGTH_ERROR;
				}
				else
				{
					Log.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return FRAME_IGNORE_ERROR;
				}
			}
			//作数据帧的帧号校验
			framenumber = (packlist.get(index++)<<8)&0xFF00;
			framenumber |= packlist.get(index++)&0xFF;
			Log.e("FRAMEUTIL","current FrameNumber:"+framenumber+" expect FrameNumber:"+FrameUtil.getRecvFrameNumber());
			
			// An ACK is right only if its number is the send counter plus one in 16-bit
			// arithmetic, and the send counter then becomes that number. Example: counter 65535
			// and ACK 0 gives (short)(0-65535) = 1, so it is accepted. ACK 24 with counter 24 is a
			// repeat; anything else is wrong.
			if(CommPackage.ACK == type)		//ACK
			{
				short actual_Fn = (short)(framenumber - FrameUtil.getSendFrameNumber());
				if((actual_Fn == 1))
				{
					isFrameNumberRight = true;
					updateFrameNumberFlag = 0x01;
					lrcFrameNum_send = (short)framenumber;
				}
				else
				{
					isFrameNumberRight = false;
					actual_Fn = (short)(FrameUtil.getSendFrameNumber() - framenumber);
					if(actual_Fn == 0)
					{
						isRepeatNumber = true;
						Log.e("FRAMEUTIL","\u93ba\u30e6\u6579\u95b2\u5d85\u5f42\u6434\u65c2\u74df\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = "+framenumber+" \u6dc7\u6fc6\u74e8\u9428\u5246endframe = "+FrameUtil.getSendFrameNumber());
					}
					else
					{
						isRepeatNumber = false;
						Log.e("FRAMEUTIL","\u93ba\u30e6\u6579\u95bf\u6b12\ue1e4\u6434\u65c2\u74df\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = "+framenumber+" \u6dc7\u6fc6\u74e8\u9428\u5246endframe = "+FrameUtil.getSendFrameNumber());
					}
				}
			}
			else if(CommPackage.DATA == type)		//DATA
			{
				// For DATA the expected number is recvFrameNumber and each accepted frame moves it
				// to its number plus one. Example: expected 40; frame 40 is right and sets 41,
				// frame 39 is a repeat, frame 45 is wrong.
				if(FrameUtil.bHavnotRecvDataFlag == true)
				{
					updateFrameNumberFlag = 0x02;
					lrcFrameNum_recv = (short)(framenumber + 1);
					isFrameNumberRight = true;
				}
				else
				{
					short actual_Fn = (short)(framenumber -FrameUtil.getRecvFrameNumber());
					if(actual_Fn == 0)
					{
						// 表示当前的帧号与期望的帧号相符
						isFrameNumberRight = true;
						updateFrameNumberFlag = 0x02;
						lrcFrameNum_recv = (short)(framenumber+1);
					}
					else
					{
						isFrameNumberRight = false;
						actual_Fn = (short)(FrameUtil.getRecvFrameNumber() - framenumber);
						if(actual_Fn == 1)
						{
							// 重复帧
							Log.e("FRAMEUTIL","\u93ba\u30e6\u6579DATA\u95b2\u5d85\u5f42\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = "+framenumber+" \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = "+FrameUtil.getRecvFrameNumber());
							isRepeatNumber = true;
						}
						else
						{
							Log.e("FRAMEUTIL","\u93ba\u30e6\u6579DATA\u752f\u0447\u654a\u7487\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = "+framenumber+" \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = "+FrameUtil.getRecvFrameNumber());
							isRepeatNumber = false;
						}
					}
				}
			}
			else if(CommPackage.PARAMATER == type)
			{
					{
						// PARAMATER frames are accepted whatever their number and move the send
						// counter up by one once the LRC passes.
						isFrameNumberRight = true;
						updateFrameNumberFlag = 0x01;
						lrcFrameNum_send = (short)(FrameUtil.getSendFrameNumber() + 1);
					}
			}
			else
			{
				// 其它类型
				isFrameNumberRight = true;
				Log.e("FRAMEUTIL","\u93ba\u30e6\u6579\u934f\u6735\u7cac\u7eeb\u8bf2\u7037\u6d93\u5d85\u57bd\u93c2\ufffd..\u93ba\u30e6\u6579frame = "+framenumber+" \u6dc7\u6fc6\u74e8recvframe = "+FrameUtil.getRecvFrameNumber()+" \u6dc7\u6fc6\u74e8sendframe = "+FrameUtil.getSendFrameNumber());
			}
			
			curCommFrame.setFrameNumber(framenumber);
			
			//作数据帧的数据长度和帧尾校验
			length = (short)(packlist.get(index++)<<8);
			length |= packlist.get(index++)&0x00FF;
			Log.d("FRAMEUTIL","length"+length);
			if(CommPackage.ACK == type || CommPackage.NAK == type ||
				CommPackage.CANCEL == type || CommPackage.SHUTDOWN == type)
			{
				if (length != 0)
				{
					if(type != CommPackage.MESSAGE)
					{
						return FRAME_LENGTH_ERROR;
					}
					else
					{
						return FRAME_IGNORE_ERROR;
					}
				}
			}
			else
			{
				if (length != (packlist.size()-8))
				{
					Log.d("FRAMEUTIL", "PACKLIST SIZE=" + (packlist.size()+"Length=" + length));

					if(type != CommPackage.MESSAGE)
					{
						return FRAME_LENGTH_ERROR;
					}
					else
					{
						return FRAME_IGNORE_ERROR;
					}
				}
			}
			
			curCommFrame.setFrameLength(length);
			
			dataList = new ArrayList<Byte>();
			// 分开处理，循环接收数据
			for(index=6; index<length+6; ++index)
			{
				dataList.add(packlist.get(index));
			}			
			curCommFrame.setFrameData(dataList);
			
			//作数据帧的LRC校
			compareLRC = packlist.get(index++);
			curCommFrame.setFrameLRC(compareLRC);
			
			//作数据帧尾ETX校验
			if ((ETB != packlist.get(index)) && (ETX != packlist.get(index)))
			{
				if(type != CommPackage.MESSAGE)
				{
					return FRAME_ETX_ERROR;
				}
				else
				{
					return FRAME_IGNORE_ERROR;
				}
			}
			curCommFrame.setETX(packlist.get(index));
			
			Log.d("LRC","^^^^^^^recv data^^^^^^");
			//判断当前接收到的命令帧是否为ETB
			if(ETB == packlist.get(index))		//未获全部帧数据
			{
				Log.d("FRAMEUTIL","Recv Frame ETB");
				// An ETB subframe is checked against its own LRC over its header and data, the
				// value PackFrame stores in each subframe before the last.
				byte calcLRC = 0;
				
				List<Byte> eTBData = curCommFrame.getFrameData();

				// 逐一异或ETB头部生成LRC进行核对
				calcLRC ^= curCommFrame.getFrameType();
				calcLRC ^= ((curCommFrame.getFrameNumber() >> 8)&0xFF);
				calcLRC ^= (curCommFrame.getFrameNumber()&0xFF);
				calcLRC ^= ((curCommFrame.getFrameLength() >> 8)&0xFF);
				calcLRC ^= (curCommFrame.getFrameLength()&0xFF);
				
				for(int i=0; i<eTBData.size(); ++i)
				{
					calcLRC ^= eTBData.get(i);
				}
				
				if (calcLRC != curCommFrame.getFrameLRC())
				{
					Log.e("LRC","ETB LRC WRONG " + curCommFrame.getFrameType() + " LRC=" + calcLRC + ":" + curCommFrame.getFrameLRC());
					return FRAME_LRC_ERROR;
				}
				Log.d("LRC","ETB LRC OK" + curCommFrame.getFrameType() + " LRC=" + calcLRC);
				// 将当前的帧加入队列中去
				frameAudioData.setFrameOver(false);		//表示未完,但已经有数据
				// Only a right-numbered subframe is queued and reported with its own data and
				// number. A repeated one returns FRAME_REPEAT and is not queued, so a resend does
				// not duplicate data.
				if(isFrameNumberRight)
				{
					Log.e("LRC","ETB Add queue");
					separateFrameQueue.offer(curCommFrame);
					frameAudioData.setType(curCommFrame.getFrameType());
					frameAudioData.setData(curCommFrame.getFrameData());
					frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
					Log.e(DEBUG_TAG,"ETB \u59dd\uff47\u2018");
					
					if((updateFrameNumberFlag&0x01) == 0x01)
					{
						FrameUtil.setSendFrameNumber((short)lrcFrameNum_send);
						Log.e(DEBUG_TAG,"\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getSendFrameNumber());
					}
					if((updateFrameNumberFlag&0x02) == 0x02)
					{
						FrameUtil.setRecvFrameNumber((short)lrcFrameNum_recv);
						Log.e(DEBUG_TAG,"\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getRecvFrameNumber());
					}
					
					// The first DATA subframe accepted after a reset clears the flag, so later
					// DATA frames must follow the expected number.
					if((CommPackage.DATA == type) && (FrameUtil.bHavnotRecvDataFlag == true))
					{
						FrameUtil.bHavnotRecvDataFlag = false;
						FrameUtil.subFrameBeginNum = (short)framenumber;
						Log.e(DEBUG_TAG,"\u95b2\u5d87\u7586\u68e3\u6827\u629a  = "+FrameUtil.subFrameBeginNum);
					}
					
					return FRAME_NOT_OVER;
				}
				else		// 帧号不对,要判别是否为重复帧
				{
					if(isRepeatNumber)
					{
						return FrameUtil.FRAME_REPEAT;
					}
					else
					{
						Log.e(DEBUG_TAG,"FrameNumber is Wrong");
						return FRAME_NUMBER_ERROR;
					}
				}
			}
			else	// 帧数据完毕  可将之前的子帧与当前帧合并并核对整个帧的lrc
			{
				Log.d("FRAMEUTIL","Recv Frame ETX");
				frameAudioData.setFrameOver(true);
				// A right-numbered ETX frame is merged with the queue in arrival order and checked
				// against the whole-message LRC, mirroring PackFrame's last-frame LRC.
				if(isFrameNumberRight)
				{
					
					List<Byte> allFrameData = new ArrayList<Byte>();
					// 先将子帧数据加入
					CommFrame tmpCommFrame = null;
					boolean isFirstFrame = true;
					byte tmpLRC = 0;
					// 循环,将整个数据整合到CommData中
					Log.e("LRC","ETB num = "+separateFrameQueue.size());
					// Queued subframes whose type differs from this frame are skipped. They do not
					// add data and do not seed the LRC. Every queued entry has a non-null list
					// from the ETB path, so the skip always applies to them.
					for(Iterator<CommFrame> it = separateFrameQueue.iterator(); it.hasNext();)
					{
						tmpCommFrame = it.next();
						
						// 如果子帧数据不为空,则添加到总帧中
						if(tmpCommFrame.getFrameData()!= null)
						{
							// 检测数据类型是否统一
							if(tmpCommFrame.getFrameType() != curCommFrame.getFrameType())
							{
								// 数据类型不统一,跳过此子帧
								Log.e("LRC","\u9359\u6220\u5e47\u6d93\u5d85\u6093TYPE \u951b\ufffd"+curCommFrame.getFrameType()+" frameType = "+tmpCommFrame.getFrameType());
								continue;
							}
							allFrameData.addAll(tmpCommFrame.getFrameData());
						}

						// The LRC seed is the type and number of the first queued subframe used,
						// or of this frame when none were used, matching PackFrame's
						// firstFrameNumber.
						if(isFirstFrame)
						{
							isFirstFrame = false;
							tmpLRC ^= tmpCommFrame.getFrameType();
							tmpLRC ^= (tmpCommFrame.getFrameNumber() >>8)&0xFF;
							tmpLRC ^= tmpCommFrame.getFrameNumber() &0xFF;
						}
					}
					
					// 最后再加入当前帧数据
					if(curCommFrame.getFrameData() != null)
					{
						allFrameData.addAll(curCommFrame.getFrameData());
					}
					
					if(isFirstFrame)
					{
						tmpLRC ^= curCommFrame.getFrameType();
						tmpLRC ^= (curCommFrame.getFrameNumber() >>8)&0xFF;
						tmpLRC ^= curCommFrame.getFrameNumber()&0xFF;
					}
					
					// 最后加入整个长度的LRC校验
					tmpLRC ^= ((allFrameData.size() >> 8)&0xFF);
					tmpLRC ^= (allFrameData.size()&0xFF);
					Log.e(DEBUG_TAG,"All Frame Size"+allFrameData.size());
					// 组合完成后,进行LRC的校验
					byte clacLRC = tmpLRC;
					for(int i=0; i<allFrameData.size(); ++i)
					{
						clacLRC ^= allFrameData.get(i);
					}
					
					Log.d(DEBUG_TAG,"clacLRC:" + clacLRC + " compareLRC:"+compareLRC);
					if(clacLRC == compareLRC)
					{
						Log.e("LRC","Clear Frame Queue");
                                                Log.e(DEBUG_TAG, "ETX \u59dd\uff47\u2018");
						// The queue is cleared only after the merged LRC passes. On failure the
						// queued subframes remain for a later ETX frame.
						separateFrameQueue.clear();
						
						frameAudioData.setType(curCommFrame.getFrameType());
						frameAudioData.setData(allFrameData);
						
						if((updateFrameNumberFlag&0x01) == 0x01)
						{
							FrameUtil.setSendFrameNumber((short)lrcFrameNum_send);
							Log.e(DEBUG_TAG,"\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getSendFrameNumber());
						}
						if((updateFrameNumberFlag&0x02) == 0x02)
						{
							FrameUtil.setRecvFrameNumber((short)lrcFrameNum_recv);
							Log.e(DEBUG_TAG,"\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getRecvFrameNumber());
						}
						if((CommPackage.DATA == type) && (FrameUtil.bHavnotRecvDataFlag == true))
						{
							FrameUtil.bHavnotRecvDataFlag = false;
							FrameUtil.subFrameBeginNum = (short)framenumber;
							Log.e(DEBUG_TAG,"\u95b2\u5d87\u7586\u68e3\u6827\u629a  = "+FrameUtil.subFrameBeginNum);
						}
						Log.d("LRC","ETX LRC OK " +  curCommFrame.getFrameType() + " LRC = "+clacLRC);
						return FrameUtil.SUCCESS;
					}
					else
					{
						Log.e("LRC","ETX LRC WRONG " + curCommFrame.getFrameType());
						if(type != CommPackage.MESSAGE)
						{
							return FRAME_LRC_ERROR;
						}
						else
						{
							return FRAME_IGNORE_ERROR;
						}
					}
				}
				else
				{
					Log.e(DEBUG_TAG,"FrameNumber is Wrong");
					// 判别是否有效LRC
					byte calcLRC = 0;
					// 逐一异或帧头部生成LRC进行核对
					calcLRC ^= curCommFrame.getFrameType();
					calcLRC ^= ((curCommFrame.getFrameNumber()>> 8)&0xFF);
					calcLRC ^= (curCommFrame.getFrameNumber()&0xFF);
					calcLRC ^= ((curCommFrame.getFrameLength() >> 8)&0xFF);
					calcLRC ^= (curCommFrame.getFrameLength()&0xFF);
					
					if(curCommFrame.getFrameData() != null)
					{
						for(int i=0; i<curCommFrame.getFrameData().size(); ++i)
						{
							calcLRC ^= curCommFrame.getFrameData().get(i);
						}
					}
					
					if(calcLRC == compareLRC)
					{
						int iRet = FrameUtil.SUCCESS;
						if(!isRepeatNumber)
						{
							// 没有重复的帧号
							Log.e(DEBUG_TAG,"ETX \u752f\u0443\u5f7f\u95bf\u6b12\ue1e4\u951b\u5c7c\u7c9b\u9412\u79a8UCCESS");
							if((updateFrameNumberFlag&0x01) == 0x01)
							{
								FrameUtil.setSendFrameNumber((short)lrcFrameNum_send);
								Log.e(DEBUG_TAG,"\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getSendFrameNumber());
							}
							if((updateFrameNumberFlag&0x02) == 0x02)
							{
								FrameUtil.setRecvFrameNumber((short)lrcFrameNum_recv);
								Log.e(DEBUG_TAG,"\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = "+FrameUtil.getRecvFrameNumber());
							}
							if((CommPackage.DATA == type) && (FrameUtil.bHavnotRecvDataFlag == true))
							{
								FrameUtil.bHavnotRecvDataFlag = false;
								FrameUtil.subFrameBeginNum = (short)framenumber;
								Log.e(DEBUG_TAG,"\u95b2\u5d87\u7586\u68e3\u6827\u629a  = "+FrameUtil.subFrameBeginNum);
							}
						}
						else
						{
							iRet = FrameUtil.FRAME_REPEAT;
						}
						Log.d("LRC"," - ETX LRC OK " +  curCommFrame.getFrameType() + " LRC = "+calcLRC);
						Log.e("LRC","Clear Frame Queue");
						
						separateFrameQueue.clear();
						frameAudioData.setType(curCommFrame.getFrameType());
						frameAudioData.setData(curCommFrame.getFrameData());
						frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
						return iRet;
					}
					else
					{
						Log.e("LRC"," - ETX LRC FAIL " + curCommFrame.getFrameType());
						if(type != CommPackage.MESSAGE)
						{
							return FRAME_LRC_ERROR;
						}
						else
						{
							return FRAME_IGNORE_ERROR;
						}
					}
				}
			}
		}
		else
		{
			// Any commProtocol other than 0 or 1 is rejected without reading packlist.
			return FrameUtil.FRAME_PROTOCOL_ERROR;
		}
	}
	
	/*******************************************************************************
	* Function name:	PackBluetoothFrame<BR>
	* Description:		蓝牙设备将data包装成帧<BR>
	* Parameters:		commdata包装成帧<BR>
	* Return:			单包待发的帧<BR>		
	********************************************************************************
	 */
	public static CommFrame PackBluetoothFrame(CommData commdata)
	{
		// Builds one unsplit frame numbered with the current send counter, then moves the counter
		// up by 8. Unknown types return null and leave the counter unchanged.
		short commFrameLength = 0;
		byte commFrameType = 0;
		
		// 发送数据不需要做分帧处理
		commFrameType = commdata.getType();
		byte commFrameLRC = 0;
		
		// Unlike PackFrame's protocol 0, command types here are not rejected when they carry data;
		// their length field and LRC still use length 0.
		if (commFrameType == CommPackage.DATA) /* 数据 */
		{
			if (commdata.getData() != null)
				commFrameLength = (short)commdata.getData().size();
			else
				commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame DATA Length=" + commFrameLength);
		}
		else if (commFrameType == CommPackage.SHUTDOWN) /* 关机 */
		{
			commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame ShutDown");
		}
		else if (commFrameType == CommPackage.CANCEL) /* 取消 */
		{
			commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame Cancel");
		}
		else if (commFrameType == CommPackage.ACK) /* 确认 */
		{
			commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame Command");
		}
		else if (commFrameType == CommPackage.NAK) /* NAK */
		{
			commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame NAK");
		}
		else if (commFrameType == CommPackage.PARAMATER) /* 参数 */
		{
			if (commdata.getData() != null)
				commFrameLength = (short)commdata.getData().size();
			else
				commFrameLength = 0;
			Log.d(DEBUG_TAG, "PackFrame Paramater Lenght=" + commFrameLength);
		}
		else
		{
			//未知指令不包装
			return null;
		}

		//计算自身的LRC
		commFrameLRC ^= commFrameType;
		// The LRC covers the frame number read from the counter before it is advanced below, so
		// the number in the header and in the LRC agree.
		commFrameLRC ^= ((getSendFrameNumber() >>8)&0xFF);
		commFrameLRC ^= (getSendFrameNumber()&0xFF);
		commFrameLRC ^= ((commFrameLength>>8)&0xFF);
		commFrameLRC ^= (commFrameLength&0xFF);
		
		// Loops over commFrameLength, which is 0 for command types, so only DATA and PARAMATER
		// bytes enter the LRC.
		for (int i = 0; i < commFrameLength; i++)
		{
			commFrameLRC ^= commdata.getData().get(i);
		}

		CommFrame commFrame = new CommFrame();
		commFrame.setSTX(STX);
		commFrame.setFrameType(commFrameType);
		commFrame.setFrameNumber(getSendFrameNumber());
		if(commdata.getData() != null)
		{
			commFrame.setFrameLength((short)commdata.getData().size());	
		}
		else
		{
			commFrame.setFrameLength((short)0);
		}
		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC(commFrameLRC);
		commFrame.setETX(ETX);
		// This frame carries no extension bytes, unlike the PackFrame frames.
		commFrame.setFrameExtension(null);
		
		short frameNumber = (short)FrameUtil.getSendFrameNumber();
		Log.d("FRAMEUTIL", "sendFrameNumber_this=" + frameNumber);
		// Done on a short so the step wraps in 16 bits. Example: counter 65528 is (short)-8, plus
		// 8 gives 0; counter 65530 gives 2.
		frameNumber += FrameUtil.FRAME_NUMBER_INCRESE_FACTOR;

		Log.d("FRAMEUTIL", "sendFrameNumber_next=" + frameNumber);
		if(frameNumber == 0)
		{
			FrameUtil.setSendFrameNumber((short)0);
		}
		else
		{
			FrameUtil.setSendFrameNumber(frameNumber);
		}
		
		return commFrame;
	}

	/**
	 * Reads one frame into receiveMsg within timeout ms. The first read takes the head, and the
	 * length field decides how much more to read. Returns the body bytes read plus the head bytes
	 * read. A broken stream is thrown as IOException.
	 */
	public static int bluetoothReadMsg(InputStream input, byte[] receiveMsg, int length, int timeout) throws IOException {
		// iLen counts bytes read after the head; the head bytes are counted separately in
		// framHeadLen and the two are added on return.
		int iLen = 0;
		long beginTime = System.currentTimeMillis();
		
		// The head buffer is sized to the caller's limit, though the first read takes at most 8
		// bytes.
		byte[] framHeadBuf = new byte[length];
		int framHeadLen = 0;
		boolean framHeadReaded = false;
		boolean continued = false;
		int frameLength = 0;
		Log.i("FRAMEUTIL", "bluetoothReadMsg read...");
		try {
			while(System.currentTimeMillis() - beginTime < timeout && iLen < length){
				int iTempLength = input.available();
				if (0 != iTempLength) {
					if (!framHeadReaded) {
						// A frame has at least 8 bytes (head, LRC, ETX), so no byte of the next frame is taken.
						framHeadLen = input.read(framHeadBuf, 0, 8);
						// Returning 0 makes UnPackBluetoothFrame skip this pass and read again, so
						// a short or end-of-stream head is dropped rather than parsed.
						if (framHeadLen < 6) {
							Log.i("FRAMEUTIL", "head length is less than 6");
							return 0;
						}
						//获取数据帧长度，剩余待读长度为数据长度加LRC和ETX
						frameLength = (short)(framHeadBuf[4]<<8);
						frameLength |= (framHeadBuf[5]&0x00FF);
						Log.i("FRAMEUTIL", "framHeadBuf--recv len=" + framHeadLen + ",frameLength=" + frameLength);
						// An unusable length returns only the head bytes, so the parser sees the
						// head and can raise the matching error.
						if (frameLength < 0 || frameLength + 8 > receiveMsg.length) {
							Log.i("FRAMEUTIL", "frameLength out of range:" + frameLength);
							int headCopyLen = Math.min(framHeadLen, receiveMsg.length);
							System.arraycopy(framHeadBuf, 0, receiveMsg, 0, headCopyLen);
							return headCopyLen;
						}
						System.arraycopy(framHeadBuf, 0, receiveMsg, 0, 6);
						// If the first read gave only 6 bytes, data, LRC and ETX remain.
						// Example: length 10 leaves 12 bytes, placed from offset 6.
						length = frameLength + 2;
						// With at most 8 head bytes read, the whole frame fits in the first read
						// only when frameLength is 0 and all 8 bytes arrived.
						if (framHeadLen >= 7) {
							if (framHeadLen >= frameLength + 8) { //全在一次读中
								Log.i("FRAMEUTIL", "all frame in one read");
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, frameLength+8);
								return framHeadLen;
								
							} else {
								Log.i("FRAMEUTIL", "the readed data len less than frameLength+8,continue read...");
								continued = true;
								// With 7 or 8 head bytes already in receiveMsg, the rest is
								// frameLength+8 minus those bytes, placed right after them.
								// Example: frameLength 10 and 8 head bytes leave 10 more.
								length = frameLength + 8 - framHeadLen;
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
							}
						}
					}
				} else {
					Thread.sleep(10);
				}

				// The flag is set on the first pass that found data, and available() is queried
				// again so the same pass can start reading the body.
				if (!framHeadReaded && 0 != iTempLength) {
					framHeadReaded = true;
					iTempLength = input.available();
				}
				
				if(0 != iTempLength) {
					byte[] tempBuf;
					// Reads never exceed the remaining length, so bytes of a following frame stay
					// in the stream.
					if(iTempLength >= 0 && iLen + iTempLength <= length){
						tempBuf = new byte[iTempLength];
					}else{
						tempBuf = new byte[length - iLen];
					}
					iTempLength = input.read(tempBuf);
					Log.i("FRAMEUTIL", "input.read() success,len=" + iTempLength);
					if (0 != iTempLength) {
						// 接在已读的帧头数据之后
						if (continued) {
							// Body bytes go after whatever head bytes were stored: after
							// framHeadLen bytes when 7 or 8 were read, after 6 otherwise.
							System.arraycopy(tempBuf, 0, receiveMsg, iLen + framHeadLen, iTempLength);
						} else {
							System.arraycopy(tempBuf, 0, receiveMsg, iLen + 6, iTempLength);
						}
						iLen += iTempLength;
					}
				} else {
					Thread.sleep(10);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Stream failures reach the caller. An interrupt ends the wait and returns what was
			// read so far.
			throw e;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i("FRAMEUTIL", "receive length:" + iLen + framHeadLen);
		// Example: frameLength 10 read as 6 head bytes plus 12 body bytes returns 18, which is
		// frameLength+8.
		return iLen + framHeadLen;
	}

	public static CommData UnPackBluetoothFrame(InputStream inStream, long timeout) throws FrameParseException, TimeoutException, IOException
	{
		// Parser state, LRC, data and frame fields live outside the read loop, so a frame split
		// across several reads continues where the last read stopped.
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		FrameState curUnpackState = FrameState.STX;
		CommFrame commFrame = new CommFrame();
		int readLength = 0;
		byte calcLRC = 0;
		short frameLength = 0;
		short frameNumber = 0;
		int offset = 0;
		
		long startTime = System.currentTimeMillis();
		while (true)
		{
			// The deadline is checked only between reads, and each bluetoothReadMsg call may
			// itself wait up to timeout ms, so the total wait can exceed timeout.
			if(System.currentTimeMillis()-startTime > timeout)
			{
				Log.d("FRAMEUTIL", "Timeout");
				throw new TimeoutException("Unpack frame timeout");
			}

			
			// bluetoothReadMsg accepts a frame only if frameLength + 8 fits in a buffer of this
			// size.
			final int BLUETOOTHFRAMEMAXLEN = 65543;
			{
				byte[] buffer = new byte[BLUETOOTHFRAMEMAXLEN];
				// A fresh buffer is used each pass. Bytes left in it after the ETX are not kept,
				// because the parser returns at ETX.
				readLength = bluetoothReadMsg(inStream, buffer, BLUETOOTHFRAMEMAXLEN, (int)timeout);
				
				offset = 0;
				Log.d("FRAMEUTIL", "receive data");
				
				while (readLength > 0)
				{
					switch (curUnpackState)
					{
					case STX:
						Log.d("FRAMEUTIL", "STX");
						// Any byte other than STX at the start fails at once; the parser does not
						// scan forward for the next STX.
						if (buffer[offset] == STX)
						{
							commFrame.setSTX(buffer[offset]);
							curUnpackState = FrameState.FRAMETYPE;
						}
						else
						{
							FrameParseException e = new FrameParseException("STX is wrong!");
							e.setErrorType(FRAME_STX_ERROR);
							throw e;
						}
						break;
					case FRAMETYPE:
						Log.d("FRAMEUTIL", "FRAMETYPE");
						if (buffer[offset] == CommPackage.PARAMATER ||
								buffer[offset] == CommPackage.SHUTDOWN ||
								buffer[offset] == CommPackage.ACK ||
								buffer[offset] == CommPackage.NAK ||
								buffer[offset] == CommPackage.MESSAGE ||
								buffer[offset] == CommPackage.DATA || 
								buffer[offset] == CommPackage.CANCEL)
						{
							Log.d("FRAMEUTIL", "FRAMETYPE="+buffer[offset]);
							// The LRC covers type, number, length and data bytes; STX is not
							// included.
							calcLRC ^= buffer[offset];
							commFrame.setFrameType(buffer[offset]);
							
							curUnpackState = FrameState.FRAMENUMBER_HI;
						}
						else
						{
							FrameParseException e = new FrameParseException("FrameType is wrong!");
							e.setErrorType(FRAME_TYPE_ERROR);
							throw e;
						}
						break;
					case FRAMENUMBER_HI:
						Log.d("FRAMEUTIL", "FRAMENUMBER_HI");
						calcLRC ^= buffer[offset];
						frameNumber = (short)((buffer[offset] ) << 8);
						curUnpackState = FrameState.FRAMENUMBER_LO;
						break;
					case FRAMENUMBER_LO:
						Log.d("FRAMEUTIL", "FRAMENUMBER_LO");
						frameNumber |= (buffer[offset] ) & 0xFF;
						// frameNumber is a short, so a high byte of 0x80 or more makes it negative
						// and it is rejected. Example: 0x80 0x00 gives -32768. The low byte enters
						// the LRC only after the check passes.
						if(frameNumber >= 0)
						{
							Log.d("FRAMEUTIL", "RcvFrameNumber="+frameNumber);
							calcLRC ^= buffer[offset];
							commFrame.setFrameNumber(frameNumber);
							curUnpackState = FrameState.FRAMELENGTH_HI;
						}
						else
						{
							FrameParseException e = new FrameParseException("FrameNumber is wrong!");
							e.setErrorType(FRAME_NUMBER_ERROR);
							throw e;
						}
						break;
					case FRAMELENGTH_HI:
						Log.d("FRAMEUTIL", "FRAMELENGTH_HI");
						calcLRC ^= buffer[offset];
						frameLength = (short)((buffer[offset] ) << 8);
						curUnpackState = FrameState.FRAMELENGTH_LO;
						break;
					case FRAMELENGTH_LO:
						Log.d("FRAMEUTIL", "FRAMELENGTH_LO");
						frameLength |= (buffer[offset] ) & 0xFF;
						// Only lengths 0 to 2048 are accepted here, a tighter limit than the read
						// buffer allows.
						if(frameLength >= 0 && frameLength <= 2048)
						{
							Log.d("FRAMEUTIL", "frameLength="+frameLength);
							calcLRC ^= buffer[offset];
							commFrame.setFrameLength(frameLength);
							curUnpackState = FrameState.FRAMEDATA;
						}
						else
						{
							FrameParseException e = new FrameParseException("FrameLength is wrong!");
							e.setErrorType(FRAME_LENGTH_ERROR);
							throw e;
						}
						break;
					case FRAMEDATA:
						//get data byte
						{
							// With frameLength 3 the third data byte is stored, switches the state
							// to FRAMELRC and is consumed. With frameLength 0 the byte seen here
							// is already the LRC; it switches the state and is kept for the next
							// step.
							if (dataList.size() < frameLength)
							{
								calcLRC ^= buffer[offset];
								dataList.add(buffer[offset]);
							}
							if (dataList.size() == frameLength)
							{
								Log.d("FRAMEUTIL", "FRAMEDATA");
								commFrame.setFrameData(dataList);
								curUnpackState = FrameState.FRAMELRC;
							}
						}
						break;
					case FRAMELRC:
						//get lrc
						{
							Log.d("FRAMEUTIL", "FRAMELRC");
							byte compareLRC = buffer[offset];
							Log.e("FRAMEUTIL","offset:" +  offset);
							// The received LRC must equal the XOR built along the way; any
							// mismatch throws FRAME_LRC_ERROR.
							if (calcLRC == compareLRC)
							{
								commFrame.setFrameLRC(compareLRC);
								curUnpackState = FrameState.FRAMEETX;
							}
							else
							{
								FrameParseException e = new FrameParseException("FrameLRC is wrong! calcLRC:" + calcLRC+ " compareLRC:"+compareLRC);
								e.setErrorType(FRAME_LRC_ERROR);
								throw e;
							}
						}
						break;
					case FRAMEETX:
						//get etx
						{
							Log.d("FRAMEUTIL", "FRAMEETX");
							if (buffer[offset] == ETX)
							{
								commFrame.setETX(buffer[offset]);
								// The returned data is the collected list, which is empty rather
								// than null for a frame with no data.
								CommData commdata = new CommData(commFrame.getFrameType(),commFrame.getFrameData());
								commdata.setFrameNum(commFrame.getFrameNumber());
								return commdata;
							}
							else
							{
								FrameParseException e = new FrameParseException("ETX is wrong!");
								e.setErrorType(FRAME_ETX_ERROR);
								throw e;
							}
						}
					default:
						break;
					}
					
					// 无数据的帧进入LRC状态时不消耗当前字节
					if (curUnpackState != FrameState.FRAMELRC || frameLength != 0)
					{
						++offset;
						--readLength;
					}
				}
			}
		}
	}
	
	public static BitSet Frame2Bit(List<Byte> frameData)
	{
		// Byte n takes bits 11n to 11n+10: a 0 start bit, eight data bits lowest first, a parity
		// bit and a 1 stop bit. Example: 0x05 gives 0 10100000 0 1, because two one-bits give
		// parity 0.
		BitSet commandBitSet = new BitSet();
		Byte commandByte = new Byte((byte)0x00);
		int i, j, p = 0;
		int index = 0;

		for (i=0; i<frameData.size(); ++i)
		{
			commandByte = frameData.get(i);
			// 设置起始位
			commandBitSet.set(index, false);

			// 收集所有的有效数据位
			for (j=0; j<8; ++j)
			{
				++index;
				// Only bits 0 to 7 are tested, so the sign extension of a negative byte such as
				// 0x80 does not affect the result.
				if ((1<<j & commandByte) != 0)
				{
					commandBitSet.set(index,true);
					++p;
				}
				else
				{
					commandBitSet.set(index,false);
				}
			}

			// 设置奇偶校验位
			++index;
			// The parity bit makes the count of ones in the data plus parity even; p is reset
			// after each byte.
			if (p%2 == 0)
			{
				commandBitSet.set(index, false);
			}
			else
			{
				commandBitSet.set(index, true);
			}
			p=0;

			// 设置终止位
			++index;
			commandBitSet.set(index, true);

			// 设置间隔位
			++index;
		}
		
		return commandBitSet;
	}
	
	// 将整数形式的波形信息(每11个位为一个字节)转换为帧数据
    public static int Bit2Frame(int[] data, int length, List<Byte> frameData)
	{
		// Each int of data holds one bit, grouped 11 per byte in Frame2Bit's layout. Decoded bytes
		// are appended to frameData until the first bad group.
		int fromIndex=0, i=0, p=0;
		byte tmpbyte = 0;
		int[] oneByte = new int[11];
		int retval = SUCCESS;
		
		int actualLength = length;
		// Trailing bits that do not fill a group are dropped. Example: length 25 keeps 22 and
		// decodes two bytes; fewer than 11 returns BIT_LENGTH_ERROR.
		if (length%11 != 0)
		{
			actualLength = length - length%11;
		}
		
		if (actualLength <= 0 || actualLength%11 != 0)
		{
			return BIT_LENGTH_ERROR;
		}

		for (fromIndex=0; fromIndex<actualLength; fromIndex+=11)
		{
			System.arraycopy(data, fromIndex, oneByte, 0, 11);


			// 判断每个字节是否满足命令校验的信息
			for (i=0; i<oneByte.length; ++i)
			{
				// 起始位必须为0
				if (i==0)
				{
					if(oneByte[i] != 0)
					{
						retval = BIT_STX_ERROR;
						break;
					}
				}
				
				// Parity must be exactly 0 for an even count of one-bits and 1 for an odd count,
				// and the stop bit must be exactly 1. Data values other than 1 count as zero.
				if (i==9)
				{
					if ((p%2 == 0 && oneByte[i] != 0) || (p%2 == 1 && oneByte[i] != 1))
					{
						retval = BIT_LRC_ERROR;
						break;
					}
				}
				else if (i==10)
				{
					if(oneByte[i] != 1)
					{
						retval = BIT_ETX_ERROR;
						break;
					}
				}
				else
				{
					if (oneByte[i] == 1)
					{
						++p;
						tmpbyte |= 1<<(i-1);
					}

				}
			}
			
			if (retval != SUCCESS)
			{
				break;
			}

			// Bytes decoded before a bad group stay in frameData even when an error is returned.
			frameData.add(tmpbyte);
			tmpbyte=0;
			p=0;
		}
		
		if (retval != SUCCESS)
		{
			Log.e("FRAMEUTIL","BIT2FRAME FAILED:" + retval + " " + fromIndex);
		}
		
		// fromIndex is the start of the failing group. Failures in the first five groups (starts
		// 0, 11, 22, 33, 44) return FRAME_IGNORE_ERROR instead of the BIT_ code.
		if (retval != SUCCESS && fromIndex < 50)
		{
			retval = FRAME_IGNORE_ERROR;
		}
		
		return retval;
	}
	
	/*******************************************************************************
	* Function name:	Bit2Frame<BR>
	* Description:		将插入了终止位、起始是、间隔位以及比特位校验位的波形数据转化为原始的数据<BR>
	* Parameters:		bitString : 接收到的波形数据<BR>
					 	frameData : 转换成数据的CommFrame<BR>
	* Return:			返回是否转换成功<BR>		
	********************************************************************************
	 */
	public static int Bit2Frame(String bitString, List<Byte> frameData)
	{
		// Same 11-bit layout as the int overload, read from a string of '0' and '1' characters.
		// Any other character fails before decoding, and bad groups return their BIT_ code
		// directly.
		int fromIndex=0, i=0, p=0;
		byte tmpbyte = 0;
		BitSet bitSet = new BitSet();
		BitSet oneByteBitSet = null;
		
		//初始化BitSet
		int actualLength = 0;
		// Example: a 23-character string is cut to 22 and yields two bytes; fewer than 11
		// characters return BIT_LENGTH_ERROR.
		if (bitString.length()%11 != 0)
		{
			actualLength = bitString.length() - bitString.length()%11;
			bitString = bitString.substring(0, actualLength);
		}
		
		if (bitString.length() == 0 || bitString.length()%11 != 0)
		{
			return BIT_LENGTH_ERROR;
		}
		

		for (i=0; i<bitString.length(); ++i)
		{
			if (bitString.charAt(i) == '1')
			{
				bitSet.set(i, true);
			}
			else if (bitString.charAt(i) == '0')
			{
				bitSet.set(i, false);
			}
			else
			{
				return BIT_INVAILEDCHAR_ERROR;
			}
		}
		

		//将一个字节的位信息保存进位数组中

		for (fromIndex=0; fromIndex<bitString.length(); fromIndex+=11)
		{
			//从位LIST中获取一个字节的数据

			oneByteBitSet = bitSet.get(fromIndex, fromIndex+11);
			//计算当前的位序列的合法性
			for (i=0; i<11; ++i)
			{
				//如果是起始位，则必须为0
				if (i == 0 && oneByteBitSet.get(i) == true)
				{
					return BIT_STX_ERROR;
				}

				
				//奇偶校验位
				if (i == 9)
				{
					if ((p%2 == 0 && oneByteBitSet.get(i) == true) || (p%2 == 1 && oneByteBitSet.get(i) == false))
					{
						return BIT_LRC_ERROR;
					}
				}
				else
				{
					if (i == 10)
					{
						//如果是终止位，则必须为1
						if (oneByteBitSet.get(i) == false)
						{
							return BIT_ETX_ERROR;
						}
					}
					else
					{
						//如果是普通的位，则按照相应的值创建字节
						if (oneByteBitSet.get(i) == true)
						{
							++p;
							tmpbyte |= 1<<(i-1);
						}
					}
				}
				
			}
			//将字节信息保存入FRAME列中
			frameData.add(tmpbyte);
			tmpbyte = 0;
			p = 0;
			oneByteBitSet.clear();
		}

		return SUCCESS;
	}
}
