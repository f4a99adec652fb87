/*
 * Drives a card reader over a command/response link: each public method records which command is
 * in flight in mCommandId, builds the request bytes with the shared BasicPacker and sends them
 * through request(), while replies come back asynchronously through processResultOnReceive. That
 * entry point rejects replies shorter than two bytes, unpacks the rest into a BasicResponsePacket
 * and hands it to processRespPacket. processRespPacket checks the status word, then switches on
 * mCommandId to decode any TLV payload and call the matching mReaderDelegate callback. Failures of
 * any kind funnel into processError, which reports a result code and its description through
 * onError. Because the reply is interpreted against whatever mCommandId holds when it arrives,
 * starting a new command before the previous reply is handled makes that reply be decoded as the
 * new command.
 */
package com.landicorp.mpos.reader;

import android.util.Log;

import com.landicorp.mpos.reader.BasicReaderDelegate.CardType;
import com.landicorp.mpos.reader.BasicReaderDelegate.DeviceElectricity;
import com.landicorp.mpos.reader.BasicReaderDelegate.QuerryMasterKeyResult;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult.AC;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult.EMVContinueTradeOption;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult.CardHolderAuthentication;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosException;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Public methods are synchronized on the instance, so two callers cannot interleave the write of
 * mCommandId with the packet send. Each successful reply produces exactly one delegate callback,
 * either a command-specific success method or onError.
 */
public class BasicReader extends AbstractReader {
	/**
	 * Each command id packs four bytes into one int, most significant first. For example,
	 * (0x05<<24)|(0x01<<16)|(0x01<<8)|0x00 = 0x05010100. The low byte separates commands that
	 * share the upper three bytes, as with the backlight and screen ids below, so every id here is
	 * distinct and usable as a switch label.
	 */
	protected static final int RESET 								= (0x05<<24) | (0x01<<16) | (0x01<<8) | 0x00;		//重启设备
	protected static final int GET_DEVICE_CAPABILITY 				= (0x05<<24) | (0x01<<16) | (0x03<<8) | 0x00;		//获取设备支持的功能
	protected static final int GET_DATE_TIME						= (0x05<<24) | (0x01<<16) | (0x04<<8) | 0x00;		//获取日期和时间
	protected static final int SET_DATE_TIME						= (0x05<<24) | (0x01<<16) | (0x05<<8) | 0x00;		//设置时间和日期
	protected static final int GET_DEVICE_INFO						= (0x05<<24) | (0x01<<16) | (0x06<<8) | 0x00;		//获取设备信息
	protected static final int SET_TERMINAL_INFO					= (0x05<<24) | (0x01<<16) | (0x07<<8) | 0x00;		//设置终端张开机参数
	protected static final int TEST_COMM_LINK						= (0x05<<24) | (0x01<<16) | (0x08<<8) | 0x00;		//测试链路状态
	protected static final int CHECK_ICCARD_ON						= (0x05<<24) | (0x02<<16) | (0x01<<8) | 0x00;		//IC卡检测
	protected static final int WAITING_CARD							= (0x05<<24) | (0x02<<16) | (0x02<<8) | 0x00;		//检测磁卡、IC卡操作
	protected static final int WAITING_CARD_UNPLUG					= (0x05<<24) | (0x02<<16) | (0x03<<8) | 0x00;		//等待IC卡拔出
	protected static final int POWER_UP_ICCARD						= (0x05<<24) | (0x03<<16) | (0x01<<8) | 0x00;		//IC卡上电
	protected static final int POWER_DOWN_ICCARD					= (0x05<<24) | (0x03<<16) | (0x02<<8) | 0x00;		//IC卡下电
	protected static final int SEND_APDU							= (0x05<<24) | (0x04<<16) | (0x01<<8) | 0x00;		//自定义APDU
	protected static final int CLEAR_SCREEN_BACKLIGHT_OFF			= (0x05<<24) | (0x05<<16) | (0x01<<8) | 0x00;		//清屏+背光灭	
	/**
	 * Shares the upper three bytes 0x050501 with CLEAR_SCREEN_BACKLIGHT_OFF and differs only in
	 * the last byte (0x01 versus 0x00). Reusing a low byte within the group would make two switch
	 * cases collide at compile time.
	 */
	protected static final int SET_BACKLIGHT_LEVEL					= (0x05<<24) | (0x05<<16) | (0x01<<8) | 0x01;		//设置背光灯等级
	protected static final int BACKLIGHT_OFF						= (0x05<<24) | (0x05<<16) | (0x01<<8) | 0x02;		//背光灯灭
	protected static final int BACKLIGHT_ON							= (0x05<<24) | (0x05<<16) | (0x01<<8) | 0x03;		//背光灯亮
	protected static final int CLEAR_SCREEN							= (0x05<<24) | (0x05<<16) | (0x01<<8) | 0x04;		//清屏
	protected static final int DISPLAY_LINE							= (0x05<<24) | (0x05<<16) | (0x02<<8) | 0x00;		//显示指定个数
	protected static final int DISPLAY_FORMAT						= (0x05<<24) | (0x05<<16) | (0x03<<8) | 0x00;		//显示格式化类容
	protected static final int BEEP									= (0x05<<24) | (0x07<<16) | (0x01<<8) | 0x00;		//控制蜂鸣器
	protected static final int LIGHT_ON								= (0x05<<24) | (0x07<<16) | (0x02<<8) | 0x00;		//灯亮
	protected static final int LIGHT_OFF							= (0x05<<24) | (0x07<<16) | (0x02<<8) | 0x01;		//灯灭
	protected static final int GET_DEVICE_ELECTRICITY				= (0x05<<24) | (0x07<<16) | (0x03<<8) | 0x00;		//获取电池电量
	protected static final int RESET_PRINTER						= (0x05<<24) | (0x08<<16) | (0x01<<8) | 0x00;		//重启打印机
	protected static final int GET_PRINTER_STATE					= (0x05<<24) | (0x08<<16) | (0x02<<8) | 0x00;		//获取打印机状态
	protected static final int SET_PRINTER_FORMAT					= (0x05<<24) | (0x08<<16) | (0x03<<8) | 0x00;		//设置打印机格式
	protected static final int PRINT_DATA							= (0x05<<24) | (0x08<<16) | (0x04<<8) | 0x00;		//打印数据
	protected static final int PRINT_BITMAP							= (0x05<<24) | (0x08<<16) | (0x05<<8) | 0x00;		//打印图标
	protected static final int WRITE_REVERSAL						= (0x05<<24) | (0x10<<16) | (0x05<<8) | 0x00;		//写入冲正
	protected static final int READ_REVERSAL						= (0x05<<24) | (0x10<<16) | (0x06<<8) | 0x00;		//读取冲正
	protected static final int CLEAR_REVERSAL						= (0x05<<24) | (0x10<<16) | (0x07<<8) | 0x00;		//清除冲正
	protected static final int ADD_AID								= (0x08<<24) | (0x01<<16) | (0x01<<8) | 0x00;		//增加EMV应用	
	protected static final int CLEAR_AIDS							= (0x08<<24) | (0x01<<16) | (0x02<<8) | 0x00;		//清除EMV应用
	protected static final int DELETE_AID							= (0x08<<24) | (0x01<<16) | (0x03<<8) | 0x00;		//删除EMV应用
	protected static final int ADD_PUBLIC_KEY						= (0x08<<24) | (0x01<<16) | (0x04<<8) | 0x00;		//增加EMV公钥
	protected static final int DELETE_PUBLIC_KEY					= (0x08<<24) | (0x01<<16) | (0x05<<8) | 0x00;		//删除EMV公钥
	protected static final int CLEAR_PUBLIC_KEY						= (0x08<<24) | (0x01<<16) | (0x06<<8) | 0x00;		//清除EMV公钥
	protected static final int SET_TLV								= (0x08<<24) | (0x01<<16) | (0x07<<8) | 0x00;		//设置EMV TLV
	protected static final int CONFIG_USER_INTERFACE_OPTION			= (0x08<<24) | (0x01<<16) | (0x08<<8) | 0x00;		//配置EMV用户接口
	protected static final int CONFIG_DOL							= (0x08<<24) | (0x01<<16) | (0x09<<8) | 0x00;		//配置EMV DOL
	protected static final int GET_DOL_DATA							= (0x08<<24) | (0x01<<16) | (0x10<<8) | 0x00;		//获取EMV DOL数据
	protected static final int EMV_START							= (0x08<<24) | (0x02<<16) | (0x01<<8) | 0x00;		//EMV start
	protected static final int EMV_FINAL_SELECT_APPLICATION			= (0x08<<24) | (0x02<<16) | (0x02<<8) | 0x00;		//EMV final select AID
	protected static final int EMV_PROCESS							= (0x08<<24) | (0x02<<16) | (0x03<<8) | 0x00;		//EMV process
	protected static final int EMV_CONTINUE_PROCESS					= (0x08<<24) | (0x02<<16) | (0x04<<8) | 0x00;		//EMV continue process
	protected static final int EMV_COMPLETE							= (0x08<<24) | (0x02<<16) | (0x05<<8) | 0x00;		//EMV complete
	protected static final int EMV_STOP								= (0x08<<24) | (0x02<<16) | (0x06<<8) | 0x00;		//EMV stop
	/**
	 * The four key-load ids are 0x09010100 through 0x09010103, differing only in the low byte, so
	 * the response switch can report each load type to its own success callback.
	 */
	protected static final int LOAD_TRACK_KEY						= (0x09<<24) | (0x01<<16) | (0x01<<8) | 0x00;		//三磁道密钥装载
	protected static final int LOAD_PIN_KEY							= (0x09<<24) | (0x01<<16) | (0x01<<8) | 0x01;		//pin密钥装载
	protected static final int LOAD_MAC_KEY							= (0x09<<24) | (0x01<<16) | (0x01<<8) | 0x02;		//mac密钥装载
	protected static final int LOAD_SESSION_KEY						= (0x09<<24) | (0x01<<16) | (0x01<<8) | 0x03;		//会话密钥装载
	protected static final int CAL_MAC								= (0x09<<24) | (0x02<<16) | (0x01<<8) | 0x00;		//计算mac
	protected static final int INPUT_PIN							= (0x09<<24) | (0x03<<16) | (0x01<<8) | 0x00;		//等待pin输入
	protected static final int GET_TRACKDATA_CIPHER					= (0x09<<24) | (0x04<<16) | (0x01<<8) | 0x00;		//获取三磁道密文
	protected static final int GET_TRACKDATA_PLAIN					= (0x09<<24) | (0x04<<16) | (0x01<<8) | 0x01;		//获取三磁道明文
	protected static final int GET_PAN_CIPHER						= (0x09<<24) | (0x05<<16) | (0x01<<8) | 0x00;		//获取卡号密文
	protected static final int GET_PAN_PLAIN						= (0x09<<24) | (0x05<<16) | (0x01<<8) | 0x01;		//获取卡号明文
	protected static final int LOAD_X509_CERT						= (0x13<<24) | (0x01<<16) | (0x01<<8) | 0x00;		//装载证书
	protected static final int READ_X509_CERT						= (0x13<<24) | (0x01<<16) | (0x02<<8) | 0x00;		//读取证书
	protected static final int GET_RSA_PIN							= (0x13<<24) | (0x02<<16) | (0x01<<8) | 0x00;		//获取RSA加密PIN
	/**
	 * This group uses top byte 0x11, while the certificate group above it uses 0x13. The numeric
	 * order of the ids does not have to follow their order in the source.
	 */
	protected static final int QUERRY_KEY_INFO					= (0x11<<24) | (0x01<<16) | (0x01<<8) | 0x00;		//查询密钥信息
	protected static final int ACQUIRE_TERMINAL_AUTHENTICATION_DATA					= (0x11<<24) | (0x02<<16) | (0x01<<8) | 0x00;		//获取终端验证数据
	protected static final int DISPATCH_SERVER_AUTHENTICATION_DATA					= (0x11<<24) | (0x03<<16) | (0x01<<8) | 0x00;		//分发服务器验证数据
	protected static final int ACQUIRE_KEY_LOAD_REQUEST_DATA					= (0x11<<24) | (0x04<<16) | (0x01<<8) | 0x00;		//获取密钥装载请求数据
	protected static final int UPDATE_MASTERKEY						= (0x11<<24) | (0x05<<16) | (0x01<<8) | 0x00;		//更新主密钥
	
	protected static final int SEND_COMMAND							= 0xffffffff;
	/**
	 * Written as a raw int rather than through the four-byte packing. Its top byte 0xFF is above
	 * every packed id here (the highest top byte is 0x13), so it cannot equal any of them.
	 */
	protected static final int ENTERFIRMWAREUPDATEMODE			= 0xffffff01;
	
	private static final String DEBUG_TAG = "BasicReader";
	private static final String VERSION = "1.0.6";
	/**
	 * Returns the library's fixed version string and does not depend on the connected device.
	 */
	public static String getLibVersion() {
		return VERSION;
	}
	/**
	 * Lazily created, process-wide instance returned by getInstance; it stays null until the first
	 * successful construction.
	 */
	private static BasicReader mBasicReader = null;
	/**
	 * Synchronized so concurrent first calls build only one reader. If the constructor throws, the
	 * field is reset to null and null is returned, so a later call tries construction again
	 * instead of caching the failure.
	 */
	public static synchronized BasicReader getInstance() {
		if (mBasicReader != null) {
			return mBasicReader;
		}
		
		try {
			mBasicReader = new BasicReader();
		}
		catch(Exception e) {
			mBasicReader = null;
		}
		
		return mBasicReader;
	}
	
	/**
	 * Initialized from the overridable createInstructionPacker during construction, so a subclass
	 * can supply its own packer. Because this runs before a subclass's own fields are initialized,
	 * an override must not depend on those fields.
	 */
	protected BasicPacker mInstructionPacker = createInstructionPacker();

	/**
	 * Follows the pattern shared by the command methods below: set mCommandId, have the packer
	 * build the request, then send it. A failure while packing or sending is only printed; this
	 * method reports nothing to the delegate, and the caller gets no return value to check.
	 */
	public synchronized void resetDevice() {
		mCommandId = RESET;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetResetDeviceCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply is decoded by processResult_onGetDeviceCapability, which needs tag FF2F in the
	 * payload.
	 */
	public synchronized void getDeviceCapability() {
		mCommandId = GET_DEVICE_CAPABILITY;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetGetDeviceCapabilityCmd();	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On success the reply payload is decoded as GBK text and passed to onGetDateTime.
	 */
	public synchronized void getDateTime() {
		mCommandId = GET_DATE_TIME;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetGetDateTimeCmd();	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dateTime string is handed to the packer unchanged; any format checking is left to the
	 * packer or the device.
	 */
	public synchronized void setDateTime(String dateTime) {
		mCommandId = SET_DATE_TIME;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetSetDateTimeCmd(dateTime);	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every tag in the reply is optional; tags the device leaves out stay unset in the
	 * MPosDeviceInfo passed to onGetDeviceInfo.
	 */
	public synchronized void getDeviceInfo() {
		mCommandId = GET_DEVICE_INFO;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetGetDeviceInfo();	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success carries no payload; the delegate only gets onSetTerminalInfo.
	 */
	public synchronized void setTerminalInfo(MPosTerminalInfo terminalInfo) {
		mCommandId = SET_TERMINAL_INFO;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetSetTerminalInfo(terminalInfo);	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Success carries no data. A 0x9000 status alone triggers onTestCommunicationLink, so this
	 * only shows that a full round trip worked.
	 */
	public synchronized void testCommunicationLink() {
		mCommandId = TEST_COMM_LINK;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetTestCommLink();	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The success path always reports true. Any non-0x9000 status goes to onError instead, so
	 * onCheckICCardOn is never called with false from this class.
	 */
	public synchronized void checkICCardOn() {
		mCommandId = CHECK_ICCARD_ON;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetCheckICCardOn();	
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The caller's timout is packed into the command for the device to use, while the host-side
	 * wait is fixed at 60000 regardless of that value. The reply must carry a one-byte FF4E tag:
	 * 0x02 maps to IC_CARD and 0x01 to MAGNETIC_CARD.
	 */
	public synchronized void waitingCard(CardType type,String amount,int timout){
		mCommandId = WAITING_CARD;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetWaitingCard(type,amount,timout);
			request(rqPacket,60000);// 最大超时时间，不要变
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Here the timeout only goes into the packet; the host wait is request()'s default.
	 */
	public synchronized void waitingCardUnplug(int timeout) {
		mCommandId = WAITING_CARD_UNPLUG;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetWaitingCardUnplug(timeout);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Success is reported without data. An answer-to-reset, if the device sends one, is not passed
	 * on by this class.
	 */
	public synchronized void powerUpICCard() {
		mCommandId = POWER_UP_ICCARD;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetPowerUpICCard();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void powerDownICCard() {
		mCommandId = POWER_DOWN_ICCARD;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetPowerDownICCard();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The APDU bytes go to the packer as given, and the raw reply payload is returned through
	 * onSendAPDU without being parsed as TLV.
	 */
	public synchronized void sendAPDU(byte[] apdu) {
		mCommandId = SEND_APDU;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetSendAPDU(apdu);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses its own command id, although the low-byte variants below reach the same screen and
	 * backlight hardware, so its success callback stays separate from onClearScreen and
	 * onBackLightOff.
	 */
	public synchronized void clearScreenAndBackLightOff() {
		mCommandId = CLEAR_SCREEN_BACKLIGHT_OFF;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetClearScreenAndBackLightOff();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The level byte is passed through without a range check.
	 */
	public synchronized void setBackLightLevel(byte level) {
		mCommandId = SET_BACKLIGHT_LEVEL;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetSetBackLightLevel(level);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the command id distinguishes this from BackLightOn in the reply; both succeed with an
	 * empty 0x9000 response.
	 */
	public synchronized void BackLightOff() {
		mCommandId = BACKLIGHT_OFF;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetBackLightOffCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void BackLightOn() {
		mCommandId = BACKLIGHT_ON;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetBackLightOnCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the low-byte variant 0x04 of the screen group, which is distinct from
	 * CLEAR_SCREEN_BACKLIGHT_OFF (0x00).
	 */
	public synchronized void clearScreen() {
		mCommandId = CLEAR_SCREEN;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetClsCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Row, column, text, clear flag and displayTimeout all go into the packet; the host waits
	 * request()'s default time for the acknowledgement.
	 */
	public synchronized void displayLines(int iRow, int iCol, String text, boolean isClearScreen, int displayTimeout) {
		mCommandId = DISPLAY_LINE;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetDisplayCmd(iRow, iCol, text, isClearScreen, displayTimeout);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Two different timeouts are involved: displayTimeout is packed for the device, and timeout
	 * bounds how long the host waits for the reply.
	 */
	public synchronized void displayFormattedLines(ArrayList<MPosScreenLine> lines, boolean isClearScreen, int displayTimeout, int timeout) {
		mCommandId = DISPLAY_FORMAT;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetDisplayFormattedLines(lines, isClearScreen, displayTimeout);
			request(rqPacket, timeout);
		}
		catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * The beep duration goes into the packet unchanged; the reply carries no data.
	 */
	public synchronized void beep(int time) {
		mCommandId = BEEP;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetBeepCmd(time);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * LightOn and LightOff build the same packet type with argument 1 or 0. Their different
	 * command ids are what route the reply to onLightOn or onLightOff.
	 */
	public synchronized void LightOn() {
		mCommandId = LIGHT_ON;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetControlLightCmd(1);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void LightOff() {
		mCommandId = LIGHT_OFF;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetControlLightCmd(0);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply must contain tag FF54 with a one-byte value from 0 to 5, which is mapped to
	 * DeviceElectricity.
	 */
	public synchronized void getDeviceElectricity() {
		mCommandId = GET_DEVICE_ELECTRICITY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetGetDeviceElectricity();
			
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other command methods, a packing or sending failure here is rethrown as
	 * MPosException, so the caller learns about it synchronously as well as through the printed
	 * trace.
	 */
	public synchronized void print(int pageCount, ArrayList<MPosPrintLine> printData, int timeout) throws MPosException {
		mCommandId = PRINT_DATA;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetPrintCmd(pageCount, printData);
			request(rqPacket, timeout);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new MPosException();
		}
	}

	/**
	 * The certificate id and bytes are packed together; success is reported through
	 * onLoadX509CrtSucc without data.
	 */
	public synchronized void loadX509Crt(byte certId,byte[] certData) {
		mCommandId = LOAD_X509_CERT;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packLoadX509CertCmd(certId,certData);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the GET_RSA_PIN id, although the packer method is named for reading, so the reply is
	 * decoded from tag FF48 and passed to onRequestRSAPin.
	 */
	public synchronized void requestRSAPin(byte certId,String amount,int timeout) {
		mCommandId = GET_RSA_PIN;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packReadX509PinCmd(certId, amount, timeout);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply must contain tag FF5E; its value bytes are what onReadReversal receives.
	 */
	public synchronized void readReversal() {
		mCommandId = READ_REVERSAL;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetReadReversalCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reversal bytes are stored as given; the success callback has no arguments.
	 */
	public synchronized void writeReversal(byte[] reversal) {
		mCommandId = WRITE_REVERSAL;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetWriteReversalCmd(reversal);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void clearReversal() {
		mCommandId = CLEAR_REVERSAL;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetClearReversalCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * AID management commands (add, clear, delete) all succeed with an empty 0x9000 reply and
	 * differ only in which callback fires.
	 */
	public synchronized void AddAid(MPosAID aid) {
		mCommandId = ADD_AID;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetAddAIDCmd(aid);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void clearAids() {
		mCommandId = CLEAR_AIDS;
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetClearAidCmd();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteAid(MPosAID aid) {
		mCommandId = DELETE_AID;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetDeleteAid(aid);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Public key commands mirror the AID ones: the parameter object is packed and the reply
	 * carries no data.
	 */
	public synchronized void addPubKey(MPosAddPublicKeyParameter key) {
		mCommandId = ADD_PUBLIC_KEY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetADDPublicKeyCmd(key);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	public synchronized void deletePubKey(MPosDeletePublicKeyParameter publicKey) {
		mCommandId = DELETE_PUBLIC_KEY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetDeletePubKeyCmd(publicKey);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The type byte selects what the device clears; it is passed through unchanged.
	 */
	public synchronized void clearPubKey(byte type) {
		mCommandId = CLEAR_PUBLIC_KEY;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetClearPubKeyCmd(type);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given TLV list on the device in one packet; an empty list is packed as whatever the
	 * packer produces for it.
	 */
	public synchronized void setTLVCmd(List<BERTLV> tlvs) {
		mCommandId = SET_TLV;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetSetTLVCmd(tlvs);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Paired with getDOLData: configDOL tells the device which tags a DOL of this type should
	 * hold, and getDOLData later fetches the filled data. The raw reply payload is handed to
	 * onGetDolData.
	 */
	public synchronized void configDOL(DOLType type, List<String> dols) {
		mCommandId = CONFIG_DOL;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetConfigDOL(type, dols);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	public synchronized void getDOLData(DOLType type) {
		mCommandId = GET_DOL_DATA;

		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetGetDOLPacket(type);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the EMV flow: startEMVTrade, then finalSelectCmd if selection is manual, EMVProcess,
	 * EMVContinueTrade, EMVComplete, with EMVStop to end. The host wait is fixed at 60000 because
	 * the device may wait for the card.
	 */
	public synchronized void startEMVTrade(MPosEMVStartParameter startEMVParameter) {
		mCommandId = EMV_START;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetStartEMVTradeCmd(startEMVParameter);
			request(rqPacket, 60000);// 最大超时时间，不要变
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply is decoded exactly like EMV_START and reported through onStartEmvTrade, so the
	 * delegate sees final selection through the same callback as the start step.
	 */
	public synchronized void finalSelectCmd(MPosCandidateAID aid) {
		mCommandId = EMV_FINAL_SELECT_APPLICATION;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetFinalSelectCmd(aid);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply decides how the cardholder is verified (online PIN, offline PIN or credential) and
	 * carries the PAN from tag FF03, or reports IC fallback.
	 */
	public synchronized void EMVProcess(List<BERTLV> bertlvs) {
		mCommandId = EMV_PROCESS;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetEMVProcessCmd(bertlvs);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply's FF71 byte chooses approve (0x00), denial (0x01) or online request (0x02).
	 * Approve and online request also need a non-empty FF56.
	 */
	public synchronized void EMVContinueTrade(MPosCardHolderValidResult result) {
		mCommandId = EMV_CONTINUE_PROCESS;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetEMVContinueTradeCmd(result);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The online result is packed for the device. The reply's FF71 byte gives AC approve (0x00),
	 * AC denial (0x01) or trade failed (anything else).
	 */
	public synchronized void EMVComplete(MPosPBOCOnlineData onlineData) {
		mCommandId = EMV_COMPLETE;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetEMVComplete(onlineData);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Success produces onEMVStop with no data.
	 */
	public synchronized void EMVStop() {
		mCommandId = EMV_STOP;
		

		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetEMVStop();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The key parameter is packed unchanged; each load type has its own success callback selected
	 * by the low byte of its command id.
	 */
	public synchronized void loadTrackKey(LoadKeyParameter keyParameter) {
		mCommandId = LOAD_TRACK_KEY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetLoadTrackKeyCmd(keyParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void loadPinKey(LoadKeyParameter keyParameter) {
		mCommandId = LOAD_PIN_KEY;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetLoadPinKeyCmd(keyParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void loadMacKey(LoadKeyParameter keyParameter) {
		mCommandId = LOAD_MAC_KEY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetLoadMacKeyCmd(keyParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadSessionKey(LoadKeyParameter keyParameter) {
		mCommandId = LOAD_SESSION_KEY;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetLoadSessionKeyCmd(keyParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}	

	
	/**
	 * On success the MAC is taken from tag FF0E and passed to onCalcMac as raw bytes.
	 */
	public synchronized void calculateMac(MPocCalculateMacDataIn macParameter) {
		mCommandId = CAL_MAC;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.pakcetCalculateMacCmd(macParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The host wait is fixed at 90000, longer than the other commands, to allow for PIN entry on
	 * the device. The PIN block comes back in tag FF07.
	 */
	public synchronized void inputPin(MPosInputPinDataIn inputPinParameter) {
		mCommandId = INPUT_PIN;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetInputPinCmd(inputPinParameter);
			request(rqPacket,90000);// 最大超时时间，不要变
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cipher and plain track reads use different tag sets in the reply: FF23 to FF25 for cipher
	 * and FF0B to FF0D for plain. All three tracks must be present in either case.
	 */
	public synchronized void getTrackDataCipher(MPosTrackParameter trackParameter) {
		mCommandId = GET_TRACKDATA_CIPHER;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetTrackDataCipherCmd(trackParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void getTrackDataPlain(MPosTrackParameter trackParameter) {
		mCommandId = GET_TRACKDATA_PLAIN;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetTrackDataPlainCmd(trackParameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The plain PAN comes back in tag FF03 and is decoded as US-ASCII; the cipher variant below
	 * uses FF0F and is converted with StringUtil.bytesToHexString.
	 */
	public synchronized void getPANPlain(PANParameter parameter) {
		mCommandId = GET_PAN_PLAIN;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetGetPANPlainCmd(parameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	public synchronized void getPANCipher(PANParameter parameter) {
		mCommandId = GET_PAN_CIPHER;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetGetPANCipherCmd(parameter);
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's first byte decides the result. 0xFF means no master key; any other value means a
	 * key is present and is passed along with HAS_MATERKEY.
	 */
	public synchronized void querryKeyInfo() {
		mCommandId = QUERRY_KEY_INFO;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetQuerryKeyInfoCMD();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Authentication and key-load commands hand the raw reply payload to the delegate unparsed;
	 * the dispatch and update steps only signal success.
	 */
	public synchronized void acquireTerminalAuthenticationData() {
		mCommandId = ACQUIRE_TERMINAL_AUTHENTICATION_DATA;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetAcquireTerminalAuthenticationDataCMD();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void dispatchServerAuthenticationData(byte[] serverAuthenticationData) {
		mCommandId = DISPATCH_SERVER_AUTHENTICATION_DATA;
		
		try	{
			AbstractPacket rqPacket = mInstructionPacker.packetDispatchServerAuthenticationDataCMD(serverAuthenticationData);
			request(rqPacket);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void acquireKeyLoadRequestData() {
		mCommandId = ACQUIRE_KEY_LOAD_REQUEST_DATA;
		
		try{
			AbstractPacket rqPacket = mInstructionPacker.packetAcquireKeyLoadRequestDataCMD();
			request(rqPacket);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void updateMasterKey(byte[] masterKeyData) {
		mCommandId = UPDATE_MASTERKEY;
		
		try {
			AbstractPacket rqPacket = mInstructionPacker.packetUpdateMasterKeyCMD(masterKeyData);
			request(rqPacket);
		}
		catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Enter Firmware Update Mode.
	 * */
	public void enterFirmwareUpdateMode() {
		// The 12 fixed bytes are sent through exchangeData with a 20000 wait instead of a
		// packer-built packet. The reply still reaches processRespPacket, which matches it by the
		// ENTERFIRMWAREUPDATEMODE id set on the line above.
		mCommandId = ENTERFIRMWAREUPDATEMODE;
		byte[] command = new byte[12];
		command[0] = (byte) 0xF6;
		command[1] = (byte)0x00;
		command[2] = (byte)0x07;
		command[3] = (byte)'S';
		command[4] = (byte)'D';
		command[5] = (byte)0xDD;
		command[6] = (byte)'Z';
		command[7] = (byte)0xA5;
		command[8] = (byte)0x00;
		command[9] = (byte)0xff;
		command[10] = (byte)0xCA;
		command[11] = (byte)0x03;
		exchangeData(command,20000);
	}
	
	@Override
	protected BasicPacker createInstructionPacker() {
		return new BasicPacker();
	}

	/**
	 * A reply is handled only once its status word is 0x9000. After that, mCommandId, not anything
	 * in the reply, decides which payload tags are required and which delegate method receives the
	 * result.
	 */
	protected void processRespPacket(BasicResponsePacket respPacket) {
		// Logs every reply's status bytes at error level, including successful ones, masking with
		// 0xFF so negative bytes print as two hex digits.
		Log.e(DEBUG_TAG, "SW1:"+Integer.toHexString(0xFF & respPacket.getSw1()) + " SW2:" + Integer.toHexString(0xFF & respPacket.getSw2()));
		// Combines the two status bytes as unsigned values. For example, SW1 0x90 and SW2 0x00
		// give 144*256 + 0 = 36864 = 0x9000, the ISO 7816 success status.
		int code = (0xFF & respPacket.getSw1()) * 256 + (0xFF & respPacket.getSw2());
		// A failing status is passed to processError as the combined word itself, so a reply of
		// 0x6A 0x82 reaches onError with code 0x6A82.
		if (code != 0x9000) {
			processError(code);
			return;
		}
		
		// Command ids with no case here produce no callback for a successful reply.
		switch(mCommandId) {
			case RESET:
				mReaderDelegate.onResetDevice();
				break;
	
			case GET_DEVICE_CAPABILITY:
				processResult_onGetDeviceCapability(respPacket.getData());
				break;
	
			case GET_DATE_TIME:
				try {
					// If the GBK charset is unavailable, the caller gets INVALID_RESPONSE instead
					// of a date string.
					String strDateTime = new String(respPacket.getData(), "GBK");
					mReaderDelegate.onGetDateTime(strDateTime);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					processError(MPosResultCode.INVALID_RESPONSE);
				}
				break;
	
			case SET_DATE_TIME:
				mReaderDelegate.onSetDateTime();
				break;
	
			case GET_DEVICE_INFO:
				// This case does not fail on a missing tag; it always calls onGetDeviceInfo, with
				// only the tags that were present filled in.
				MPosDeviceInfo deviceInfo = processResult_onGetDeviceInfo(respPacket.getData());
				mReaderDelegate.onGetDeviceInfo(deviceInfo);
				break;
	
			case SET_TERMINAL_INFO:
				mReaderDelegate.onSetTerminalInfo();
				break;
	
			case TEST_COMM_LINK:
				mReaderDelegate.onTestCommunicationLink();
				break;
	
			case CHECK_ICCARD_ON:
				mReaderDelegate.onCheckICCardOn(true);
				break;
			
			case WAITING_CARD:{
				if (respPacket.getData() == null) {
					processError(MPosResultCode.INVALID_RESPONSE);
				} else {

					// TlvUtils.parseTLV returns a table keyed by hex tag strings; every lookup in
					// this class uses the uppercase form, such as "FF4E".
					Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
					BERTLV mediaBertlv = hashTable.get("FF4E");
					if( mediaBertlv == null) {
						processError(MPosResultCode.INVALID_RESPONSE);
						return;
					}
					
					// The media tag must be exactly one byte long; a longer FF4E value is rejected
					// as INVALID_RESPONSE even if its first byte is valid.
					if( null != mediaBertlv && mediaBertlv.getLength() == 1){
					    byte media = mediaBertlv.getValueBytes()[0];
					    if (media == 0x02 ) {
					    	mReaderDelegate.onWaitingCard(CardType.IC_CARD);
						} else if( media == 0x01){
							mReaderDelegate.onWaitingCard(CardType.MAGNETIC_CARD);
						} else {
							processError(MPosResultCode.INVALID_RESPONSE);
							return;
						}
					}else{
						processError(MPosResultCode.INVALID_RESPONSE);
					}
				}
				break;
			}
			
			case WAITING_CARD_UNPLUG:
				mReaderDelegate.onWaitingCardUnplug();
				break;
	
			case POWER_UP_ICCARD:
				mReaderDelegate.onPowerUpICCard();
				break;
	
			case POWER_DOWN_ICCARD:
				mReaderDelegate.onPowerDownICCard();
				break;
	
			case SEND_APDU:
				mReaderDelegate.onSendAPDU(respPacket.getData());
				break;
	
			case CLEAR_SCREEN_BACKLIGHT_OFF:
				mReaderDelegate.onClearScreenAndBackLightOff();
				break;
			case SET_BACKLIGHT_LEVEL:
				mReaderDelegate.onSetBackLightLevel();
				break;
			case BACKLIGHT_OFF:
				mReaderDelegate.onBackLightOff();
				break;
				
			case BACKLIGHT_ON:
				mReaderDelegate.onBackLightOn();
				break;
	
			case CLEAR_SCREEN:
				mReaderDelegate.onClearScreen();
				break;
	
			case DISPLAY_LINE:
				mReaderDelegate.onDisplayLines();
				break;
	
			case DISPLAY_FORMAT:
				mReaderDelegate.onDisplayFormattedLines();
				break;
	
			case BEEP:
				mReaderDelegate.onBeep();
				break;
	
			case LIGHT_ON:
				mReaderDelegate.onLightOn();
				break;
	
			case LIGHT_OFF:
				mReaderDelegate.onLightOff();
				break;
	
			case GET_DEVICE_ELECTRICITY:{
				byte[] data = respPacket.getData();
				// Starts as BAD_BATTERY, so a one-byte value outside 0 to 5 (for example 7) falls
				// through every branch and is still reported as BAD_BATTERY.
				DeviceElectricity devElectricity = DeviceElectricity.BAD_BATTERY;
		        if (data == null) {
		        	processError(MPosResultCode.INVALID_RESPONSE);
		        } else {
			    	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
			    	BERTLV electricityBertlv = hashTable.get("FF54");
			    	// The FF54 value must be exactly one byte; a missing tag or any other length
			    	// stops here with INVALID_RESPONSE.
			    	if( electricityBertlv == null || electricityBertlv.getValueBytes() == null || electricityBertlv.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
			    		return;
	  		    	}

			    	byte electricity = electricityBertlv.getValueBytes()[0];
			    	if (electricity == 0) {
			    		devElectricity = DeviceElectricity.BAD_BATTERY;
			    	} else if (electricity == 1) {
			    		devElectricity = DeviceElectricity.NEED_CHARGE;
			    	} else if (electricity == 2) {
			    		devElectricity = DeviceElectricity.LOW_BATTERY;
			    	} else if (electricity == 3) {
			    		devElectricity = DeviceElectricity.NORMAL_BATTERY;
			    	} else if (electricity == 4) {
			    		devElectricity = DeviceElectricity.HIGH_BATTERY;
			    	} else if (electricity == 5) {
			    		devElectricity = DeviceElectricity.FULL_BATTERY;
			    	}
			    	
			    	mReaderDelegate.onGetDeviceElectricity(devElectricity);
		        }
				break;
			}

			case PRINT_DATA:
				mReaderDelegate.onPrint();
				break;
	
			case WRITE_REVERSAL:
				mReaderDelegate.onWriteReversal();
				break;
	
			case READ_REVERSAL:
				processResult_onReadReversal(respPacket.getData());
				break;
	
			case CLEAR_REVERSAL:
				mReaderDelegate.onClearReversal();
				break;
	
			case ADD_AID:
				mReaderDelegate.onAddAid();
				break;
	
			case CLEAR_AIDS:
				mReaderDelegate.onClearAids();
				break;
	
			case DELETE_AID:
				mReaderDelegate.onDeleteAid();
				break;
	
			case ADD_PUBLIC_KEY:
				mReaderDelegate.onAddPubKey();
				break;
	
			case DELETE_PUBLIC_KEY:
				mReaderDelegate.onDeletePubKey();
				break;
	
			case CLEAR_PUBLIC_KEY:
				mReaderDelegate.onClearPubKeys();
				break;
	
			case SET_TLV:
				mReaderDelegate.onSetTLV();
				break;
	
			case CONFIG_DOL:
				mReaderDelegate.onConfigDol();
				break;
	
			case GET_DOL_DATA:
				mReaderDelegate.onGetDolData(respPacket.getData());
				break;

			case EMV_START:{
				// The FF71 result byte selects the outcome: 0xA0 means selection is done or must
				// be made manually, 0xFE means fall back from the IC path, 0xFF means start
				// failed, and anything else is invalid.
				MPosSelectApplicationResult result = new MPosSelectApplicationResult();
		        if (respPacket.getData() == null) {
		        	processError(MPosResultCode.INVALID_RESPONSE);
		        	return;
		        } else {
		        	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
		        	BERTLV emvTradeResult = hashTable.get("FF71");
			    	if( emvTradeResult == null || emvTradeResult.getValueBytes() == null || emvTradeResult.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xA0){
	  		    		// select complete or manual
	  		    		if (hashTable.keySet().size() == 1) {
	  		    			result.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
		  		    		result.setAids(null);
	  		    			mReaderDelegate.onStartEmvTrade(result);
	  		    		}else{
	  		    			//回调SDK进行手动选择
	  		    			result.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
	  		    			result.setAids(null);
		  		    		mReaderDelegate.onStartEmvTrade(result);
	  		    		}	
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFE){
						//回调SDK进行fallback流程
						result.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						result.setAids(null);
						mReaderDelegate.onStartEmvTrade(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFF){
	  		    		// emv流程开始失败
	  		    		processError(MPosResultCode.EMV_START_FAILED);
	  		    	}else{
	  		    		//未知系统错误
	  		    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}
		        }
				break;
			}
			case EMV_FINAL_SELECT_APPLICATION:{
				// Uses the same FF71 decoding as EMV_START, including the key-count test, so a
				// change to one case usually needs the same change here.
				MPosSelectApplicationResult result = new MPosSelectApplicationResult();
		        if (respPacket.getData() == null) {
		        	processError(MPosResultCode.INVALID_RESPONSE);
		        	return;
		        } else {
		        	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
		        	BERTLV emvTradeResult = hashTable.get("FF71");
			    	if( emvTradeResult == null || emvTradeResult.getValueBytes() == null || emvTradeResult.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xA0){
	  		    		// select complete or manual
	  		    		if (hashTable.keySet().size() == 1) {
	  		    			result.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
		  		    		result.setAids(null);
	  		    			mReaderDelegate.onStartEmvTrade(result);
	  		    		}else{
	  		    			//回调SDK进行手动选择
	  		    			result.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
	  		    			result.setAids(null);
		  		    		mReaderDelegate.onStartEmvTrade(result);
	  		    		}	
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFE){
						//回调SDK进行fallback流程
						result.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						result.setAids(null);
						mReaderDelegate.onStartEmvTrade(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFF){
	  		    		// emv流程开始失败
	  		    		processError(MPosResultCode.EMV_START_FAILED);
	  		    	}else{
	  		    		//未知系统错误
	  		    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}
		        }
		        
				break;
			}

			case EMV_PROCESS:{
				// The result is only passed on after both the authentication way (FF6C) and the
				// PAN (FF03) have been read; a problem with either one sends onError and no
				// onEMVProcess.
				MPosEMVProcessResult result = new MPosEMVProcessResult();
		        if (respPacket.getData() == null) {
		        	processError(MPosResultCode.INVALID_RESPONSE);
		        	return;
		        } else {
		        	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
		        	BERTLV emvTradeResult = hashTable.get("FF71");
			    	if( emvTradeResult == null || emvTradeResult.getValueBytes() == null || emvTradeResult.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xA0){
	  		    		// card holder validate
	  		    		CardHolderAuthentication way = null;
	  		    		String pan = null;
	  		    		byte[] data = respPacket.getData();
	  		    		if(data == null ){
	  		    			processError(MPosResultCode.INVALID_RESPONSE);
	  		    		} else {
	  		    			BERTLV authWayBertlv = hashTable.get("FF6C");
	  		    			if( authWayBertlv == null || authWayBertlv.getValueBytes() == null || authWayBertlv.getValueBytes().length != 1){
	  		    				processError(MPosResultCode.INVALID_RESPONSE);
	  		    				return;
	  		    			} else {
	  		    				// The one-byte FF6C value maps 0x01 to online PIN, 0x02 to offline
	  		    				// PIN and 0x05 to credential authentication. Values such as 0x03
	  		    				// or 0x04 are rejected.
	  		    				if (authWayBertlv.getValueBytes()[0] == 0x01) {
								     // 联机密码
	  		    					way = MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH;
								} else if(authWayBertlv.getValueBytes()[0] == 0x02){
								 	// 脱机密码
	  		    					way = MPosEMVProcessResult.CardHolderAuthentication.OFFLINE_PIN_AUTH;
								} else if (authWayBertlv.getValueBytes()[0] == 0x05){
								 	// 免密免签
								 	way = MPosEMVProcessResult.CardHolderAuthentication.CREDENTIAL_AUTH;
								} else {
	  		    					processError(MPosResultCode.INVALID_RESPONSE);
	  		    					return;
								}
	  		    			}
	  		    			
	  		    			BERTLV panBertlv = hashTable.get("FF03");
							if (null == panBertlv) {
								processError(MPosResultCode.INVALID_RESPONSE);
								return;
							}
							
							try {
								// The PAN digits are decoded as US-ASCII; a value of 0x36 0x32
								// becomes the string "62".
								pan = new String(panBertlv.getValueBytes(), "US-ASCII");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								processError(MPosResultCode.INVALID_RESPONSE);
								return;
							}
	  		    			
	  		    			result.setAuthentication(way);
							result.setPan(pan);
							mReaderDelegate.onEMVProcess(result);
	  		    		}
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFE){
						//回调SDK进行fallback流程
	  		    		result.setAuthentication(MPosEMVProcessResult.CardHolderAuthentication.IC_FALL_BACK);
						mReaderDelegate.onEMVProcess(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFF){
	  		    		// emv流程开始失败
	  		    		processError(MPosResultCode.EMV_START_FAILED);
	  		    	}else{
	  		    		//未知系统错误
	  		    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}
		        }
		        
				break;
			}

			case EMV_CONTINUE_PROCESS: {
				// Approve and online request both need a DOL from FF56, while denial needs none;
				// 0xA0 is treated as invalid at this stage.
				MPosEMVContinueTradeResult result = new MPosEMVContinueTradeResult();
		        if (respPacket.getData() == null) {
		        	processError(MPosResultCode.INVALID_RESPONSE);
		        	return;
		        } else {
		        	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
		        	BERTLV emvTradeResult = hashTable.get("FF71");

			    	if( emvTradeResult == null || emvTradeResult.getValueBytes() == null || emvTradeResult.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0x00){
	  		    		// aproved
	  		    		EMVContinueTradeOption emvProcessOption = MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE;
	  		    		// DOL
	  		    		BERTLV dolTLV = hashTable.get("FF56");
	  		    		if(dolTLV == null || dolTLV.getValueBytes() == null || dolTLV.getValueBytes().length == 0){
	  		    			processError(MPosResultCode.INVALID_RESPONSE);
	  		    			return;
	  		    		}

						// FF56 must carry at least one byte, because its first byte is dropped and
						// the rest is handed over as the DOL. A 5-byte value yields a 4-byte dol,
						// and an empty value reports error 19.
						byte[] dol = new byte[dolTLV.getValueBytes().length - 1];
						System.arraycopy(dolTLV.getValueBytes(), 1, dol, 0, dolTLV.getValueBytes().length - 1);
						result.setOption(emvProcessOption);
						result.setDol(dol);
						mReaderDelegate.onEMVContinueTrade(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0x01){
	  		    		//  demial
	  		    		EMVContinueTradeOption emvProcessOption = MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL;
						result.setOption(emvProcessOption);
						mReaderDelegate.onEMVContinueTrade(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0x02){
	  		    		// online request
	  		    		EMVContinueTradeOption emvProcessOption = MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST;
	  		    		// DOL
	  		    		BERTLV dolTLV = hashTable.get("FF56");
	  		    		if(dolTLV == null || dolTLV.getValueBytes() == null || dolTLV.getValueBytes().length == 0){
	  		    			processError(MPosResultCode.INVALID_RESPONSE);
	  		    			return;
	  		    		}
	  		    		
						// Drops the first byte of FF56 just like the approve branch above.
						byte[] dol = new byte[dolTLV.getValueBytes().length - 1];
						System.arraycopy(dolTLV.getValueBytes(), 1, dol, 0, dolTLV.getValueBytes().length - 1);
						result.setOption(emvProcessOption);
						result.setDol(dol);
						mReaderDelegate.onEMVContinueTrade(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xA0){
	  		    		// card holder validate
	  		    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0xFF){
	  		    		// emv流程开始失败
						processError(MPosResultCode.EMV_START_FAILED);
	  		    	}else{
	  		    		//未知系统错误
	  		    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}
		        }
				break;
			}

			case EMV_COMPLETE:{
				// Only FF71 values 0x00 and 0x01 read FF56; every other one-byte value becomes
				// IC_TRADE_FAILED without a DOL, while a missing or wrong-length FF71 is still an
				// error.
				MPosEMVCompleteResult result = new MPosEMVCompleteResult();
				byte[] data = respPacket.getData();
				if( data == null){
					processError(MPosResultCode.INVALID_RESPONSE);
				} else {
		        	Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
		        	BERTLV emvTradeResult = hashTable.get("FF71");
			    	if( emvTradeResult == null || emvTradeResult.getValueBytes() == null || emvTradeResult.getValueBytes().length != 1 ){
			    		processError(MPosResultCode.INVALID_RESPONSE);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0x00){
	  		    		// AC approved
	  		    		AC ac = AC.AC_APPROVE;
	  		    		// DOL
	  		    		BERTLV dolTLV = hashTable.get("FF56");
	  		    		if(dolTLV == null || dolTLV.getValueBytes() == null || dolTLV.getValueBytes().length == 0){
	  		    			processError(MPosResultCode.INVALID_RESPONSE);
	  		    			return;
	  		    		}
	  		    		
						// As in the continue step, the first FF56 byte is skipped; a 3-byte value
						// gives a 2-byte response DOL.
						byte[] dol = new byte[dolTLV.getValueBytes().length - 1];
						System.arraycopy(dolTLV.getValueBytes(), 1, dol, 0, dolTLV.getValueBytes().length - 1);
						result.setAc(ac);
						result.setResponDOL(dol);
						mReaderDelegate.onEMVComplete(result);
	  		    	}else if(emvTradeResult.getValueBytes()[0] == (byte)0x01){
	  		    		// AC denial
	  		    		AC ac = AC.AC_DENIAL;
	  		    		// DOL
	  		    		BERTLV dolTLV = hashTable.get("FF56");
	  		    		if(dolTLV == null || dolTLV.getValueBytes() == null || dolTLV.getValueBytes().length == 0){
	  		    			processError(MPosResultCode.INVALID_RESPONSE);
	  		    			return;
	  		    		}

						byte[] dol = new byte[dolTLV.getValueBytes().length - 1];
						System.arraycopy(dolTLV.getValueBytes(), 1, dol, 0, dolTLV.getValueBytes().length - 1);
						result.setAc(ac);
						result.setResponDOL(dol);
						mReaderDelegate.onEMVComplete(result);
	  		    	}else{
	  		    		// ic card trade failed
	  		    		result.setAc(AC.IC_TRADE_FAILED);
	  		    		mReaderDelegate.onEMVComplete(result);
	  		    	}
		        }
				break;
			}

			case EMV_STOP:	
				mReaderDelegate.onEMVStop();
				break;

			case LOAD_TRACK_KEY:	
				mReaderDelegate.onLoadTrackKeySucc();
				break;

			case LOAD_PIN_KEY:
				mReaderDelegate.onLoadPinKeySucc();
				break;

			case LOAD_MAC_KEY:	
				mReaderDelegate.onLoadMacKeySucc();
				break;

			case LOAD_SESSION_KEY: 
				mReaderDelegate.onLoadSessionKeySucc();
				break;

			case CAL_MAC: {

	        	byte[] data = respPacket.getData();
				if( data == null ){
					processError(MPosResultCode.INVALID_RESPONSE);
				} else {
					Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
					BERTLV macBertlv = hashTable.get("FF0E");
					// Any FF0E length is accepted, including an empty value, which reaches
					// onCalcMac as a zero-length array.
					if( macBertlv != null){
					   mReaderDelegate.onCalcMac(macBertlv.getValueBytes());
					}else{
						processError(MPosResultCode.INVALID_RESPONSE);
					}
				}
				break;
			}
				
			case INPUT_PIN:{
	        	byte[] data = respPacket.getData();
				if( data == null ){
					processError(MPosResultCode.INVALID_RESPONSE);
				} else {
					Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
					BERTLV pinBertlv = hashTable.get("FF07");
					// As with the MAC, the FF07 value is passed on whatever its length.
					if( pinBertlv != null){
					   mReaderDelegate.onInputPin(pinBertlv.getValueBytes());
					}else{
						processError(MPosResultCode.INVALID_RESPONSE);
					}
				}
				break;
			}

			case GET_TRACKDATA_CIPHER:	
	        	processResult_onGetTrackCipher(respPacket.getData());
				break;

			case GET_TRACKDATA_PLAIN:	
				processResult_onGetTrackPlain(respPacket.getData());
				break;

			case GET_PAN_CIPHER:	
				processResult_onGetPANCipher(respPacket.getData());
				break;

			case GET_PAN_PLAIN:	
				processResult_onGetPanPlain(respPacket.getData());
				break;

			case QUERRY_KEY_INFO:	
			{
		    	byte[] data = respPacket.getData();
		    	// The payload is read directly rather than as TLV; its first byte is both the
		    	// presence flag and the value reported with HAS_MATERKEY.
		    	if(data.length > 0){
					//查询成功
		    		if ((byte)0xFF != respPacket.getData()[0]){
						mReaderDelegate.onQuerryKeyInfo(QuerryMasterKeyResult.HAS_MATERKEY,respPacket.getData()[0]);
		    		}else{
						mReaderDelegate.onQuerryKeyInfo(QuerryMasterKeyResult.NO_MASTERKEY,null);
					}
				}else{
					//查询失败
					processError(MPosResultCode.INVALID_RESPONSE);
				}
				break;	
			}
			
			case ACQUIRE_TERMINAL_AUTHENTICATION_DATA:
			{
				// The reply payload is passed to the delegate unchanged.
				mReaderDelegate.onAcquireTerminalAuthenticationData(respPacket.getData());	
				break;
			}
			
			case DISPATCH_SERVER_AUTHENTICATION_DATA:	
			{
				
				mReaderDelegate.onDispatchServerAuthenticationData();	
				break;
			}
			
			case ACQUIRE_KEY_LOAD_REQUEST_DATA:	
			{
				mReaderDelegate.onAcquireKeyLoadRequestData(respPacket.getData());	
				break;
			}
			
			case UPDATE_MASTERKEY:	
			{
			
				mReaderDelegate.onUpdateMasterKey();	
				break;
			}

			case LOAD_X509_CERT:	
				mReaderDelegate.onLoadX509CrtSucc();
				break;
			case GET_RSA_PIN:{
				// Only FF48 is required; its value bytes go to onRequestRSAPin whatever their
				// length.
				Hashtable<String, BERTLV> hashTable = TlvUtils.parseTLV(respPacket.getData());
	        	BERTLV rsaPinTlv = hashTable.get("FF48");
	        	if (rsaPinTlv == null) {
	        		processError(MPosResultCode.INVALID_RESPONSE);
	        		return;
	        	}
				mReaderDelegate.onRequestRSAPin(rsaPinTlv.getValueBytes());
				break;
			}

			case ENTERFIRMWAREUPDATEMODE:
				mReaderDelegate.onEnterFirmwareUpdateMode();
				break;
		}
	}

	@Override
	protected void processResultOnReceive(byte[] data) {
		if (data.length < 2) {
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}
		
		BasicResponsePacket respPacket = mInstructionPacker.unpacketCmd(data);
		processRespPacket(respPacket);
	}
		
	/**
	 * The single path to onError: every failure in this class, whether a device status, a
	 * malformed payload, a communication error or a timeout, is reported as a code plus its
	 * MPosResultCode description.
	 */
	private void processError(int code) {
		mReaderDelegate.onError(code, MPosResultCode.getDescription(code));
	}
	
	@Override
	protected void processResultOnError(int code, String message) {
		processError(MPosResultCode.COMM_ERROR);
	}

	@Override
	protected void processResultOnProgress(byte[] progress) {

	}

	@Override
	protected void processResultOnSendOK() {	
		Log.d(DEBUG_TAG, "Send ok");
	}

	@Override
	protected void processResultOnTimeout() {
		processError(MPosResultCode.TIMEOUT);
	}	
	
	/**
	 * The FF2F value bytes are passed whole to the MPosCapability constructor, which does the
	 * parsing; a missing tag yields INVALID_RESPONSE and no capability callback.
	 */
	private void processResult_onGetDeviceCapability(byte[] data) {

		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);
		BERTLV capabilityTlv = tlvHashTable.get("FF2F".toUpperCase());
		if( capabilityTlv == null) {
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}
		MPosCapability capability = new MPosCapability(capabilityTlv.getValueBytes());
		mReaderDelegate.onGetDeviceCapability(capability);
	}
	
	/**
	 * Only the presence of FF5E is checked; an empty value is passed on as a zero-length array.
	 */
	private void processResult_onReadReversal(byte[] data) {
		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);
		BERTLV reversalTlv = tlvHashTable.get("FF5E".toUpperCase());
		if( reversalTlv == null) {
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}
		mReaderDelegate.onReadReversal(reversalTlv.getValueBytes());
	}
	
	/**
	 * Every tag is optional. Each text field is set only when its tag is present, while FF69 and
	 * FF6A are stored as raw bytes, so a reply with no known tags still produces a non-null,
	 * mostly empty MPosDeviceInfo.
	 */
	private MPosDeviceInfo processResult_onGetDeviceInfo(byte[] data) {
		MPosDeviceInfo deviceInfo = new MPosDeviceInfo();
		
		// device sn  FF21
		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);
		BERTLV productSNTlv = tlvHashTable.get("FF21".toUpperCase());
		if(productSNTlv != null) {
			try{
				// US-ASCII is a charset every Java runtime must support, so in practice the catch
				// block below does not run.
				deviceInfo.deviceSN = new String(productSNTlv.getValueBytes(), "US-ASCII");
			}
			catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// pinpad sn	FF22
	    BERTLV pinpadSNTLV = tlvHashTable.get("FF22".toUpperCase());
	    if(pinpadSNTLV != null) {
	    	try{
	    		deviceInfo.pinpadSN = new String(pinpadSNTLV.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    //user soft version	FF26
	    BERTLV userVerTlv = tlvHashTable.get("FF26".toUpperCase());
	    if(userVerTlv != null) {
	    	try{
	    		deviceInfo.userSoftVer = new String(userVerTlv.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    //control soft version	FF27
	    BERTLV ctrlVerTlv = tlvHashTable.get("FF27".toUpperCase());
	    if(ctrlVerTlv != null) {
	    	try{
	    		deviceInfo.ctrlSoftVer = new String(ctrlVerTlv.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }

	    //boot soft version	FF28
	    BERTLV bootVerTlv = tlvHashTable.get("FF28".toUpperCase());
	    if(bootVerTlv != null) {
	    	try{
	    		deviceInfo.bootSoftVer = new String(bootVerTlv.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    // filesys soft	FF2A
	    BERTLV filesysVerTlv = tlvHashTable.get("FF2A".toUpperCase());
	    if(filesysVerTlv != null) {
	    	try{
	    		deviceInfo.filesysSoftVer = new String(filesysVerTlv.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    // hardware version	FF29
	    BERTLV hardwareTlv = tlvHashTable.get("FF29".toUpperCase());
	    if(hardwareTlv != null) {
	    	try{
	    		deviceInfo.hardwareVer = new String(hardwareTlv.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    // hardware sn	FF1E
	    BERTLV hardwareSNTLV = tlvHashTable.get("FF1E".toUpperCase());
	    if(hardwareSNTLV != null) {
	    	try{
	    		deviceInfo.hardwareSN = new String(hardwareSNTLV.getValueBytes(), "US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    //emv param version	FF69
	    BERTLV emvParamVersionTLV = tlvHashTable.get("FF69".toUpperCase());
	    if(emvParamVersionTLV != null) {
	    	deviceInfo.emvParamVersion = emvParamVersionTLV.getValueBytes();
	    }
	    
	    //public key version	FF6A
	    BERTLV publicKeyTLV = tlvHashTable.get("FF6A".toUpperCase());
	    if(publicKeyTLV != null) {
	    	deviceInfo.publicKeyVersion = publicKeyTLV.getValueBytes();
	    }
		
		return deviceInfo;
	}
	
	private CardType processResult_onWaitingCard(byte[] data) {
		CardType cardType = null;
	    if(data[0] == (byte)0x00)
	    	cardType = CardType.IC_CARD;
	    else if(data[0] == (byte)0xff)
	    	cardType = CardType.MAGNETIC_CARD;
	    else
	    	cardType = null;
		
		return cardType;
	}
	
	private DeviceElectricity processResult_onGetDeviceElectricity(byte[] data) {
		DeviceElectricity deviceElectricity = null;
		if(data != null && data.length >= 1) {
		    if(data[0] == (byte)0x00)
		    	deviceElectricity = DeviceElectricity.BAD_BATTERY;
		    else if(data[0] == (byte)0x01)
		    	deviceElectricity = DeviceElectricity.NEED_CHARGE;
		    else if(data[0] == (byte)0x02)
		    	deviceElectricity = DeviceElectricity.LOW_BATTERY;
		    else if(data[0] == (byte)0x03)
		    	deviceElectricity = DeviceElectricity.NORMAL_BATTERY;
		    else if(data[0] == (byte)0x04)
		    	deviceElectricity = DeviceElectricity.HIGH_BATTERY;
		    else if(data[0] == (byte)0x05)
		    	deviceElectricity = DeviceElectricity.FULL_BATTERY;
		}
		
		return deviceElectricity;
	}
	
	/**
	 * All three tracks (FF0B, FF0C, FF0D) are required in that order. The first missing one
	 * reports INVALID_RESPONSE and returns, so the delegate never gets a partial set.
	 */
	private void processResult_onGetTrackPlain(byte[] data) {
		String track1 = null;
		String track2 = null;
		String track3 = null;
		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);
		
		try{
			BERTLV track1Tlv = tlvHashTable.get("FF0B".toUpperCase());
			if( track1Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track1 = new String(track1Tlv.getValueBytes(), "US-ASCII");
			
			BERTLV track2Tlv = tlvHashTable.get("FF0C".toUpperCase());
			if( track2Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track2 = new String(track2Tlv.getValueBytes(), "US-ASCII");
			
			BERTLV track3Tlv = tlvHashTable.get("FF0D".toUpperCase());
			if( track3Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track3 = new String(track3Tlv.getValueBytes(), "US-ASCII");
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}

		mReaderDelegate.onGetTrackDataPlain(track1, track2, track3);
	}

	/**
	 * Same all-or-nothing rule as the plain read, but over FF23 to FF25, with each value turned
	 * into a hex string by StringUtil.bytesToHexString. The catch covers any exception, not only
	 * encoding errors.
	 */
	private void processResult_onGetTrackCipher(byte[] data) {
		String track1 = null;
		String track2 = null;
		String track3 = null;
		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);
		try{
			BERTLV track1Tlv = tlvHashTable.get("FF23".toUpperCase());
			if( track1Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track1 = StringUtil.bytesToHexString(track1Tlv.getValueBytes(), track1Tlv.getValueBytes().length); 
			
			BERTLV track2Tlv = tlvHashTable.get("FF24".toUpperCase());
			if( track2Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track2 = StringUtil.bytesToHexString(track2Tlv.getValueBytes(), track2Tlv.getValueBytes().length);
			
			BERTLV track3Tlv = tlvHashTable.get("FF25".toUpperCase());
			if( track3Tlv == null ) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
			track3 = StringUtil.bytesToHexString(track3Tlv.getValueBytes(), track3Tlv.getValueBytes().length);
		}
		catch(Exception e) {
			e.printStackTrace();
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}

		mReaderDelegate.onGetTrackDataCipher(track1, track2, track3);
	}
	
	/**
	 * The cipher PAN is reported as a hex string of the FF0F value, not decoded as text.
	 */
	private void processResult_onGetPANCipher(byte[] data) {
		Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);

		BERTLV panTlv = tlvHashTable.get("FF0F".toUpperCase());
		if(panTlv == null) {
			processError(MPosResultCode.INVALID_RESPONSE);
			return;
		}
		
		mReaderDelegate.onGetPANCipher(StringUtil.bytesToHexString(panTlv.getValueBytes(), panTlv.getValueBytes().length));
	}

	/**
	 * The plain PAN in FF03 is decoded as US-ASCII text, the same tag and decoding EMV_PROCESS
	 * uses for its PAN.
	 */
	private void processResult_onGetPanPlain(byte[] data) {
		try{
			Hashtable<String, BERTLV> tlvHashTable = TlvUtils.parseTLV(data);

			BERTLV panTlv = tlvHashTable.get("FF03".toUpperCase());
			if(panTlv == null) {
				processError(MPosResultCode.INVALID_RESPONSE);
				return;
			}
		
			String pan = new String(panTlv.getValueBytes(), "US-ASCII");
			mReaderDelegate.onGetPAN(pan);
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			processError(MPosResultCode.INVALID_RESPONSE);
		}
	}
	
}
