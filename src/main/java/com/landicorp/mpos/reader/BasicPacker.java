/*
 * Turns each reader operation into an AbstractPacket. cmd puts the command id from BasicReader's
 * constants in front of the body, and the tlv overloads encode one typed value under a tag.
 * unpacketCmd splits a reply into its data and status words. The only fields are static constants
 * and every method builds fresh arrays, so one instance can serve any number of requests.
 */
package com.landicorp.mpos.reader;

import static com.landicorp.mpos.reader.BasicReader.*;

import com.landicorp.mpos.reader.BasicReaderDelegate.CardType;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds each request: the command id's four bytes, high byte first, then the body. A byte[]
 * argument goes into the body as it is and a List<BERTLV> as its TLVs in order; every other
 * argument, and every field of a parameter object, is one TLV under its tag below. Text is GBK,
 * an int four bytes high byte first, a boolean 01/00 and an enum its ordinal; a null is left out.
 */
public class BasicPacker {
	/**
	 * Tags are hex strings handed to BERTLV; several commands reuse the same tag, such as the
	 * amount, timeout and key index tags, so a tag only has meaning together with its command id.
	 */
	private static final String TAG_DATE_TIME		= "FF01";
	private static final String TAG_MERCHANT_NO		= "FF02";
	private static final String TAG_PAN				= "FF03";
	private static final String TAG_TERMINAL_NO		= "FF04";
	private static final String TAG_CARD_TYPE		= "FF05";
	private static final String TAG_AMOUNT			= "FF06";
	private static final String TAG_TIMEOUT			= "FF08";
	private static final String TAG_LEVEL			= "FF09";
	private static final String TAG_ROW				= "FF0A";
	private static final String TAG_COLUMN			= "FF10";
	private static final String TAG_TEXT			= "FF11";
	private static final String TAG_CLEAR_SCREEN	= "FF12";
	private static final String TAG_TIME			= "FF13";
	private static final String TAG_LIGHT			= "FF14";
	private static final String TAG_PAGE_COUNT		= "FF15";
	private static final String TAG_RID				= "FF16";
	private static final String TAG_KEY_INDEX		= "FF17";
	private static final String TAG_MODULUS			= "FF18";
	private static final String TAG_EXPONENT		= "FF19";
	private static final String TAG_KEY_TYPE		= "FF1A";
	private static final String TAG_DOL_TYPE		= "FF1B";
	private static final String TAG_DOL				= "FF1C";
	private static final String TAG_TRANSACTION_TYPE	= "FF1D";
	private static final String TAG_AID				= "FF1F";
	private static final String TAG_LABEL			= "FF20";
	private static final String TAG_RESULT			= "FF2B";
	private static final String TAG_KEY_DATA		= "FF2C";
	private static final String TAG_DATA			= "FF2D";
	private static final String TAG_CERT_ID			= "FF2E";

	private static final Charset GBK = Charset.forName("GBK");

	public AbstractPacket packetResetDeviceCmd() {
		return cmd(RESET);
	}

	public AbstractPacket packetGetDeviceCapabilityCmd() {
		return cmd(GET_DEVICE_CAPABILITY);
	}

	public AbstractPacket packetGetDateTimeCmd() {
		return cmd(GET_DATE_TIME);
	}

	public AbstractPacket packetSetDateTimeCmd(String dateTime) {
		// A null dateTime leaves the command with an empty body.
		return cmd(SET_DATE_TIME, tlv(TAG_DATE_TIME, dateTime));
	}

	public AbstractPacket packetGetDeviceInfo() {
		return cmd(GET_DEVICE_INFO);
	}

	public AbstractPacket packetSetTerminalInfo(MPosTerminalInfo info) {
		// If either field is null, only that TLV is left out and the other is still sent.
		return cmd(SET_TERMINAL_INFO, tlv(TAG_MERCHANT_NO, info.merchantNo), tlv(TAG_TERMINAL_NO, info.terminalNo));
	}

	public AbstractPacket packetTestCommLink() {
		return cmd(TEST_COMM_LINK);
	}

	public AbstractPacket packetCheckICCardOn() {
		return cmd(CHECK_ICCARD_ON);
	}

	public AbstractPacket packetWaitingCard(CardType type, String amount, int timeout) {
		// The values are laid out like this: a type whose ordinal is 2, amount "100" and timeout
		// 60 give FF05 with 02, FF06 with 31 30 30, and FF08 with 00 00 00 3C, in that order.
		return cmd(WAITING_CARD, tlv(TAG_CARD_TYPE, type), tlv(TAG_AMOUNT, amount), tlv(TAG_TIMEOUT, timeout));
	}

	public AbstractPacket packetWaitingCardUnplug(int timeout) {
		return cmd(WAITING_CARD_UNPLUG, tlv(TAG_TIMEOUT, timeout));
	}

	public AbstractPacket packetPowerUpICCard() {
		return cmd(POWER_UP_ICCARD);
	}

	public AbstractPacket packetPowerDownICCard() {
		return cmd(POWER_DOWN_ICCARD);
	}

	public AbstractPacket packetSendAPDU(byte[] apdu) {
		// The APDU goes raw with no tag, and it must not be null, because join reads its length.
		return cmd(SEND_APDU, apdu);
	}

	public AbstractPacket packetClearScreenAndBackLightOff() {
		return cmd(CLEAR_SCREEN_BACKLIGHT_OFF);
	}

	public AbstractPacket packetSetBackLightLevel(byte level) {
		// A byte argument picks the one-byte overload, so the level goes as a single byte.
		return cmd(SET_BACKLIGHT_LEVEL, tlv(TAG_LEVEL, level));
	}

	public AbstractPacket packetBackLightOffCmd() {
		return cmd(BACKLIGHT_OFF);
	}

	public AbstractPacket packetBackLightOnCmd() {
		return cmd(BACKLIGHT_ON);
	}

	public AbstractPacket packetClsCmd() {
		return cmd(CLEAR_SCREEN);
	}

	public AbstractPacket packetDisplayCmd(int row, int column, String text, boolean isClearScreen, int displayTimeout) {
		// Row, column and timeout each take four bytes, and the clear-screen flag takes one byte,
		// 01 or 00.
		return cmd(DISPLAY_LINE, tlv(TAG_ROW, row), tlv(TAG_COLUMN, column), tlv(TAG_TEXT, text),
				tlv(TAG_CLEAR_SCREEN, isClearScreen), tlv(TAG_TIMEOUT, displayTimeout));
	}

	public AbstractPacket packetDisplayFormattedLines(ArrayList<MPosScreenLine> lines, boolean isClearScreen, int displayTimeout) {
		// Each line becomes its own text TLV in list order, ahead of the clear-screen and timeout
		// TLVs; only each line's text is sent, and a line with null text is dropped.
		byte[] text = new byte[0];
		for (MPosScreenLine line : lines) {
			text = join(text, tlv(TAG_TEXT, line.text));
		}
		return cmd(DISPLAY_FORMAT, text, tlv(TAG_CLEAR_SCREEN, isClearScreen), tlv(TAG_TIMEOUT, displayTimeout));
	}

	public AbstractPacket packetBeepCmd(int time) {
		return cmd(BEEP, tlv(TAG_TIME, time));
	}

	/** on is 1 to light, 0 to put out; the two commands differ in their id as well. */
	public AbstractPacket packetControlLightCmd(int on) {
		// Any value other than 1 picks LIGHT_OFF but is still sent as given; for on = 2 the TLV
		// holds 00 00 00 02.
		return cmd(on == 1 ? LIGHT_ON : LIGHT_OFF, tlv(TAG_LIGHT, on));
	}

	public AbstractPacket packetGetDeviceElectricity() {
		return cmd(GET_DEVICE_ELECTRICITY);
	}

	public AbstractPacket packetPrintCmd(int pageCount, ArrayList<MPosPrintLine> printData) {
		// The page count TLV comes first in the body, then one text TLV per print line.
		byte[] text = new byte[0];
		for (MPosPrintLine line : printData) {
			text = join(text, tlv(TAG_TEXT, line.text));
		}
		return cmd(PRINT_DATA, tlv(TAG_PAGE_COUNT, pageCount), text);
	}

	public AbstractPacket packLoadX509CertCmd(byte certId, byte[] certData) {
		// The certificate bytes follow the id TLV untagged and must not be null.
		return cmd(LOAD_X509_CERT, tlv(TAG_CERT_ID, certId), certData);
	}

	public AbstractPacket packReadX509PinCmd(byte certId, String amount, int timeout) {
		return cmd(GET_RSA_PIN, tlv(TAG_CERT_ID, certId), tlv(TAG_AMOUNT, amount), tlv(TAG_TIMEOUT, timeout));
	}

	public AbstractPacket packetReadReversalCmd() {
		return cmd(READ_REVERSAL);
	}

	public AbstractPacket packetWriteReversalCmd(byte[] reversal) {
		return cmd(WRITE_REVERSAL, reversal);
	}

	public AbstractPacket packetClearReversalCmd() {
		return cmd(CLEAR_REVERSAL);
	}

	public AbstractPacket packetAddAIDCmd(MPosAID aid) {
		// The AID's own TLVs form the whole body, in list order.
		return cmd(ADD_AID, tlvs(aid.tlvs));
	}

	public AbstractPacket packetClearAidCmd() {
		return cmd(CLEAR_AIDS);
	}

	public AbstractPacket packetDeleteAid(MPosAID aid) {
		return cmd(DELETE_AID, tlvs(aid.tlvs));
	}

	public AbstractPacket packetADDPublicKeyCmd(MPosAddPublicKeyParameter key) {
		// Which tlv overload encodes each field depends on that field's declared type in the
		// parameter class.
		return cmd(ADD_PUBLIC_KEY, tlv(TAG_RID, key.rid), tlv(TAG_KEY_INDEX, key.index),
				tlv(TAG_MODULUS, key.modulus), tlv(TAG_EXPONENT, key.exponent));
	}

	public AbstractPacket packetDeletePubKeyCmd(MPosDeletePublicKeyParameter key) {
		return cmd(DELETE_PUBLIC_KEY, tlv(TAG_RID, key.rid), tlv(TAG_KEY_INDEX, key.index));
	}

	public AbstractPacket packetClearPubKeyCmd(byte type) {
		return cmd(CLEAR_PUBLIC_KEY, tlv(TAG_KEY_TYPE, type));
	}

	public AbstractPacket packetSetTLVCmd(List<BERTLV> tlvs) {
		return cmd(SET_TLV, tlvs(tlvs));
	}

	/** dols are the DOL's entries as hex, e.g. "9F0206" (tag then length). */
	public AbstractPacket packetConfigDOL(DOLType type, List<String> dols) {
		// Entries are joined with no separator into one DOL value, so "9F0206" and "5F2A02" become
		// 9F 02 06 5F 2A 02.
		byte[] dol = new byte[0];
		for (String entry : dols) {
			dol = join(dol, StringUtil.hexStringToBytes(entry));
		}
		return cmd(CONFIG_DOL, tlv(TAG_DOL_TYPE, type), tlv(TAG_DOL, dol));
	}

	public AbstractPacket packetGetDOLPacket(DOLType type) {
		return cmd(GET_DOL_DATA, tlv(TAG_DOL_TYPE, type));
	}

	public AbstractPacket packetStartEMVTradeCmd(MPosEMVStartParameter parameter) {
		return cmd(EMV_START, tlv(TAG_AMOUNT, parameter.amount), tlv(TAG_TRANSACTION_TYPE, parameter.transactionType));
	}

	public AbstractPacket packetFinalSelectCmd(MPosCandidateAID aid) {
		return cmd(EMV_FINAL_SELECT_APPLICATION, tlv(TAG_AID, aid.aid), tlv(TAG_LABEL, aid.label));
	}

	public AbstractPacket packetEMVProcessCmd(List<BERTLV> tlvs) {
		return cmd(EMV_PROCESS, tlvs(tlvs));
	}

	public AbstractPacket packetEMVContinueTradeCmd(MPosCardHolderValidResult result) {
		return cmd(EMV_CONTINUE_PROCESS, tlv(TAG_RESULT, result.result));
	}

	public AbstractPacket packetEMVComplete(MPosPBOCOnlineData onlineData) {
		// The online data's TLVs are sent as they are, making up the whole body.
		return cmd(EMV_COMPLETE, tlvs(onlineData.tlvs));
	}

	public AbstractPacket packetEMVStop() {
		return cmd(EMV_STOP);
	}

	public AbstractPacket packetLoadTrackKeyCmd(LoadKeyParameter key) {
		// All four key loads share one layout, index then key data, and differ only in the command
		// id.
		return loadKey(LOAD_TRACK_KEY, key);
	}

	public AbstractPacket packetLoadPinKeyCmd(LoadKeyParameter key) {
		return loadKey(LOAD_PIN_KEY, key);
	}

	public AbstractPacket packetLoadMacKeyCmd(LoadKeyParameter key) {
		return loadKey(LOAD_MAC_KEY, key);
	}

	public AbstractPacket packetLoadSessionKeyCmd(LoadKeyParameter key) {
		return loadKey(LOAD_SESSION_KEY, key);
	}

	public AbstractPacket pakcetCalculateMacCmd(MPocCalculateMacDataIn parameter) {
		return cmd(CAL_MAC, tlv(TAG_KEY_INDEX, parameter.keyIndex), tlv(TAG_DATA, parameter.data));
	}

	public AbstractPacket packetInputPinCmd(MPosInputPinDataIn parameter) {
		// The order is index, PAN, amount, timeout; a null PAN or amount is left out.
		return cmd(INPUT_PIN, tlv(TAG_KEY_INDEX, parameter.keyIndex), tlv(TAG_PAN, parameter.pan),
				tlv(TAG_AMOUNT, parameter.amount), tlv(TAG_TIMEOUT, parameter.timeout));
	}

	public AbstractPacket packetTrackDataCipherCmd(MPosTrackParameter parameter) {
		return cmd(GET_TRACKDATA_CIPHER, tlv(TAG_KEY_INDEX, parameter.keyIndex));
	}

	public AbstractPacket packetTrackDataPlainCmd(MPosTrackParameter parameter) {
		return cmd(GET_TRACKDATA_PLAIN, tlv(TAG_KEY_INDEX, parameter.keyIndex));
	}

	public AbstractPacket packetGetPANPlainCmd(PANParameter parameter) {
		return cmd(GET_PAN_PLAIN, tlv(TAG_KEY_INDEX, parameter.keyIndex));
	}

	public AbstractPacket packetGetPANCipherCmd(PANParameter parameter) {
		return cmd(GET_PAN_CIPHER, tlv(TAG_KEY_INDEX, parameter.keyIndex));
	}

	public AbstractPacket packetQuerryKeyInfoCMD() {
		return cmd(QUERRY_KEY_INFO);
	}

	public AbstractPacket packetAcquireTerminalAuthenticationDataCMD() {
		return cmd(ACQUIRE_TERMINAL_AUTHENTICATION_DATA);
	}

	public AbstractPacket packetDispatchServerAuthenticationDataCMD(byte[] data) {
		// The authentication data goes raw after the command id.
		return cmd(DISPATCH_SERVER_AUTHENTICATION_DATA, data);
	}

	public AbstractPacket packetAcquireKeyLoadRequestDataCMD() {
		return cmd(ACQUIRE_KEY_LOAD_REQUEST_DATA);
	}

	public AbstractPacket packetUpdateMasterKeyCMD(byte[] masterKeyData) {
		return cmd(UPDATE_MASTERKEY, masterKeyData);
	}

	/** The last two bytes are SW1 and SW2; the rest, possibly empty, is the data. */
	public BasicResponsePacket unpacketCmd(byte[] data) {
		// A reply of A B C 90 00 gives n = 3, data A B C, SW1 90 and SW2 00; a 2-byte reply gives
		// empty data, and one shorter than 2 makes Arrays.copyOf throw NegativeArraySizeException.
		int n = data.length - 2;
		return new BasicResponsePacket(Arrays.copyOf(data, n), data[n], data[n + 1]);
	}

	private AbstractPacket loadKey(int commandId, LoadKeyParameter key) {
		return cmd(commandId, tlv(TAG_KEY_INDEX, key.keyIndex), tlv(TAG_KEY_DATA, key.keyData));
	}

	private static AbstractPacket cmd(int commandId, byte[]... body) {
		// ByteBuffer is big-endian, so id 0x0102 becomes 00 00 01 02; with no body parts the
		// packet is just those four bytes.
		return new AbstractPacket(join(ByteBuffer.allocate(4).putInt(commandId).array(), join(body)));
	}

	private static byte[] join(byte[]... parts) {
		// ByteArrayOutputStream.write(byte[], int, int) declares no IOException, so no handling is
		// needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] tlvs(List<BERTLV> tlvs) {
		// An empty list yields an empty array, so the command carries no body from it.
		byte[] out = new byte[0];
		for (BERTLV tlv : tlvs) {
			out = join(out, tlv.getBytes());
		}
		return out;
	}

	private static byte[] tlv(String tag, byte[] value) {
		// Null turns into an empty array, which is how an absent field drops out without shifting
		// the other TLVs; a non-null empty array still goes to BERTLV.
		return value == null ? new byte[0] : new BERTLV(tag, value).getBytes();
	}

	private static byte[] tlv(String tag, String text) {
		// Null text becomes a null array and is therefore left out.
		return tlv(tag, text == null ? null : text.getBytes(GBK));
	}

	private static byte[] tlv(String tag, int value) {
		// Always four bytes even for small values: 5 becomes 00 00 00 05, and -1 becomes FF FF FF
		// FF.
		return tlv(tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	private static byte[] tlv(String tag, byte value) {
		// A byte argument matches this overload; without it, a byte would widen to the int
		// overload and take four bytes.
		return tlv(tag, new byte[] { value });
	}

	private static byte[] tlv(String tag, boolean value) {
		// true is sent as 01 and false as 00.
		return tlv(tag, (byte) (value ? 1 : 0));
	}

	private static byte[] tlv(String tag, Enum<?> value) {
		// Only the low 8 bits of the ordinal are kept by the cast.
		return tlv(tag, value == null ? null : new byte[] { (byte) value.ordinal() });
	}
}
