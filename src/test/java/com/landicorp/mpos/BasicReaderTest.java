/*
 * Runs every BasicReader job over Bluetooth and checks three things for each: the request hex the
 * reader receives, the reply it sends back, and the event the delegate reports. The helpers job,
 * tlv, ascii, hex, err, open and next come from ReaderTestSupport. Judging by their use, err(n) is
 * the event string for error code n and next() takes the next event. setUp enables the adapter,
 * installs the reader at MAC and opens the channel, so each test starts connected. Replies end in
 * the OK status, and a reply ending in another status becomes an error event carrying that status.
 */
package com.landicorp.mpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderDelegate.CardType;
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
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import standin.BluetoothReaderStandIn;
import standin.ReaderResponder;
import standin.ShadowStandInBluetoothDevice;
import standin.ShadowStandInBluetoothSocket;

/** Every reader job through BasicReader over Bluetooth, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class })
public class BasicReaderTest extends ReaderTestSupport {
	private static final String MAC = "00:11:22:33:44:55";
	private static final String OK = "9000";
	private BasicReader r;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothReaderStandIn.install(MAC);
		open(DeviceCommunicationChannel.BLUETOOTH, MAC);
		r = mReader;
	}

	@Test
	public void device() throws Exception {
		job(r::resetDevice, "05010100", OK, "onResetDevice:");
		job(r::getDeviceCapability, "05010300", tlv("FF2F", "0102") + OK, "onGetDeviceCapability:{capability=0102}");
		job(r::getDateTime, "05010400", ascii("20261216") + OK, "onGetDateTime:20261216");
		// The text goes as ASCII under FF01; the reply has no data, so nothing follows the colon
		// in the event.
		job(() -> r.setDateTime("20261216"), "05010500" + tlv("FF01", ascii("20261216")), OK, "onSetDateTime:");
		// The event lists fields by name, not in the reply's tag order FF21, FF28, FF6A.
		job(r::getDeviceInfo, "05010600", tlv("FF21", ascii("SN1")) + tlv("FF28", ascii("B2")) + tlv("FF6A", "0A0B") + OK,
				"onGetDeviceInfo:{bootSoftVer=B2, deviceSN=SN1, publicKeyVersion=0A0B}");
		MPosTerminalInfo info = new MPosTerminalInfo();
		info.merchantNo = "M1";
		info.terminalNo = "T1";
		// Only merchantNo and terminalNo are set, and only FF02 and FF04 are sent, so fields left
		// unset add no tags.
		job(() -> r.setTerminalInfo(info), "05010700" + tlv("FF02", ascii("M1")) + tlv("FF04", ascii("T1")), OK, "onSetTerminalInfo:");
		job(r::testCommunicationLink, "05010800", OK, "onTestCommunicationLink:");
		// An FF54 value of 01 maps to NEED_CHARGE and 05 to FULL_BATTERY; the values in between
		// aren't covered.
		job(r::getDeviceElectricity, "05070300", tlv("FF54", "01") + OK, "onGetDeviceElectricity:NEED_CHARGE");
		job(r::getDeviceElectricity, "05070300", tlv("FF54", "05") + OK, "onGetDeviceElectricity:FULL_BATTERY");
	}

	@Test
	public void cards() throws Exception {
		// A reply with no data and an OK status reports true.
		job(r::checkICCardOn, "05020100", OK, "onCheckICCardOn:true");
		// The timeout 30 goes as four big-endian bytes, 0000001E; the amount 100 goes as ASCII
		// under FF06.
		String wait = "05020200" + tlv("FF05", "01") + tlv("FF06", ascii("100")) + tlv("FF08", "0000001E");
		// The type requested doesn't limit the answer: FF4E 02 gives IC_CARD even though
		// MAGNETIC_CARD was asked for, while 03 maps to no card and gives err(19).
		job(() -> r.waitingCard(CardType.MAGNETIC_CARD, "100", 30), wait, tlv("FF4E", "02") + OK, "onWaitingCard:IC_CARD");
		job(() -> r.waitingCard(CardType.MAGNETIC_CARD, "100", 30), wait, tlv("FF4E", "01") + OK, "onWaitingCard:MAGNETIC_CARD");
		job(() -> r.waitingCard(CardType.MAGNETIC_CARD, "100", 30), wait, tlv("FF4E", "03") + OK, err(19));
		// A value of 10 encodes as 0000000A.
		job(() -> r.waitingCardUnplug(10), "05020300" + tlv("FF08", "0000000A"), OK, "onWaitingCardUnplug:");
		job(r::powerUpICCard, "05030100", OK, "onPowerUpICCard:");
		job(r::powerDownICCard, "05030200", OK, "onPowerDownICCard:");
		// The APDU follows the four command bytes with no tag, and the reply data without the
		// status comes back as hex.
		job(() -> r.sendAPDU(hex("00A4040000")), "0504010000A4040000", "6F00" + OK, "onSendAPDU:6F00");
	}

	@Test
	public void displayAndPrint() throws Exception {
		job(r::clearScreenAndBackLightOff, "05050100", OK, "onClearScreenAndBackLightOff:");
		job(() -> r.setBackLightLevel((byte) 3), "05050101" + tlv("FF09", "03"), OK, "onSetBackLightLevel:");
		job(r::BackLightOff, "05050102", OK, "onBackLightOff:");
		job(r::BackLightOn, "05050103", OK, "onBackLightOn:");
		job(r::clearScreen, "05050104", OK, "onClearScreen:");
		// Numbers go as four bytes (1 gives 00000001), the text as ASCII, true as 01 and 5 as
		// 00000005.
		job(() -> r.displayLines(1, 2, "Hi", true, 5), "05050200" + tlv("FF0A", "00000001") + tlv("FF10", "00000002")
				+ tlv("FF11", ascii("Hi")) + tlv("FF12", "01") + tlv("FF08", "00000005"), OK, "onDisplayLines:");
		// Each screen line adds its own FF11 tag in list order, and false goes as 00; the last
		// argument, 5000, is not part of the request.
		job(() -> r.displayFormattedLines(screenLines("A", "B"), false, 5, 5000), "05050300" + tlv("FF11", ascii("A"))
				+ tlv("FF11", ascii("B")) + tlv("FF12", "00") + tlv("FF08", "00000005"), OK, "onDisplayFormattedLines:");
		// A value of 200 encodes as 000000C8.
		job(() -> r.beep(200), "05070100" + tlv("FF13", "000000C8"), OK, "onBeep:");
		// LightOn and LightOff use different command bytes and send FF14 as 1 and 0 respectively.
		job(r::LightOn, "05070200" + tlv("FF14", "00000001"), OK, "onLightOn:");
		job(r::LightOff, "05070201" + tlv("FF14", "00000000"), OK, "onLightOff:");
		ArrayList<MPosPrintLine> print = new ArrayList<MPosPrintLine>();
		print.add(new MPosPrintLine());
		print.get(0).text = "Total 1.00";
		// The first argument, 2, goes under FF15 and each line's text under FF11; the 5000 is
		// again not sent.
		job(() -> r.print(2, print, 5000), "05080400" + tlv("FF15", "00000002") + tlv("FF11", ascii("Total 1.00")), OK, "onPrint:");
	}

	@Test
	public void reversal() throws Exception {
		// The reversal bytes follow the command with no tag.
		job(() -> r.writeReversal(hex("0102")), "051005000102", OK, "onWriteReversal:");
		// 130 bytes need the BER long length form, so FF5E is followed by 81 82 (0x82 = 130). The
		// event must carry all 260 hex characters, which checks that long lengths are parsed.
		String longReversal = "AB".repeat(130);
		job(r::readReversal, "05100600", "FF5E8182" + longReversal + OK, "onReadReversal:" + longReversal);
		job(r::clearReversal, "05100700", OK, "onClearReversal:");
	}

	@Test
	public void emvConfig() throws Exception {
		MPosAID aid = new MPosAID();
		aid.tlvs = Arrays.asList(new BERTLV("9F06", hex("A0000003330101")), new BERTLV("9F09", hex("0020")));
		// The AID's TLV list is sent as BER-TLV back to back: 9F06, length 07 and the seven AID
		// bytes, then 9F09 02 0020.
		job(() -> r.AddAid(aid), "080101009F0607A00000033301019F09020020", OK, "onAddAid:");
		job(r::clearAids, "08010200", OK, "onClearAids:");
		// deleteAid sends the same TLVs as AddAid under its own command bytes.
		job(() -> r.deleteAid(aid), "080103009F0607A00000033301019F09020020", OK, "onDeleteAid:");
		MPosAddPublicKeyParameter key = new MPosAddPublicKeyParameter();
		key.rid = hex("A000000333");
		key.index = 0x08;
		key.modulus = hex("C0".repeat(144));
		key.exponent = hex("03");
		// The 144-byte modulus is written by hand with the long-form length 81 90 (0x90 = 144).
		job(() -> r.addPubKey(key), "08010400" + tlv("FF16", "A000000333") + tlv("FF17", "08") + "FF188190" + "C0".repeat(144)
				+ tlv("FF19", "03"), OK, "onAddPubKey:");
		MPosDeletePublicKeyParameter del = new MPosDeletePublicKeyParameter();
		del.rid = key.rid;
		del.index = 0x08;
		job(() -> r.deletePubKey(del), "08010500" + tlv("FF16", "A000000333") + tlv("FF17", "08"), OK, "onDeletePubKey:");
		job(() -> r.clearPubKey((byte) 0), "08010600" + tlv("FF1A", "00"), OK, "onClearPubKeys:");
		job(() -> r.setTLVCmd(Arrays.asList(new BERTLV("9F1A", hex("0156")))), "080107009F1A020156", OK, "onSetTLV:");
		// COMPLETE_DOL goes as 01 under FF1B, and the entries are joined into one FF1C value, so
		// 9F2608 and 9F2701 give 9F26089F2701.
		job(() -> r.configDOL(DOLType.COMPLETE_DOL, Arrays.asList("9F2608", "9F2701")),
				"08010900" + tlv("FF1B", "01") + tlv("FF1C", "9F26089F2701"), OK, "onConfigDol:");
		// ONLINE_REQUEST_DOL goes as 00, and the reply data comes back unchanged as hex.
		job(() -> r.getDOLData(DOLType.ONLINE_REQUEST_DOL), "08011000" + tlv("FF1B", "00"), "9F270180" + OK, "onGetDolData:9F270180");
	}

	@Test
	public void emvTrade() throws Exception {
		MPosEMVStartParameter start = new MPosEMVStartParameter();
		start.amount = "100";
		start.transactionType = 0x31;
		// The amount goes as ASCII under FF06 and transaction type 0x31 goes under FF1D.
		String startReq = "08020100" + tlv("FF06", ascii("100")) + tlv("FF1D", "31");
		// FF71 A0 alone means SELECT_COMPLETE, and adding FF72 01 makes it SELECT_MANUAL. FE means
		// IC_CARD_FALLBACK, and FF gives err(20).
		job(() -> r.startEMVTrade(start), startReq, tlv("FF71", "A0") + OK, "onStartEmvTrade:{result=SELECT_COMPLETE}");
		job(() -> r.startEMVTrade(start), startReq, tlv("FF71", "A0") + tlv("FF72", "01") + OK, "onStartEmvTrade:{result=SELECT_MANUAL}");
		job(() -> r.startEMVTrade(start), startReq, tlv("FF71", "FE") + OK, "onStartEmvTrade:{result=IC_CARD_FALLBACK}");
		job(() -> r.startEMVTrade(start), startReq, tlv("FF71", "FF") + OK, err(20));
		MPosCandidateAID aid = new MPosCandidateAID();
		aid.aid = hex("A0000003330101");
		aid.label = "DEBIT";
		// finalSelectCmd reports through onStartEmvTrade rather than an event of its own.
		job(() -> r.finalSelectCmd(aid), "08020200" + tlv("FF1F", "A0000003330101") + tlv("FF20", ascii("DEBIT")),
				tlv("FF71", "A0") + OK, "onStartEmvTrade:{result=SELECT_COMPLETE}");
		// The BERTLV list is encoded as it stands: tag 9F02, length 06, then the amount bytes.
		String process = "080203009F0206000000000100";
		String pan = tlv("FF03", ascii("6222"));
		// an unknown or missing FF6C answers onError(19) alone: the next job would see a stray onEMVProcess
		for (String way : new String[] { tlv("FF6C", "07"), "" }) {
			job(() -> r.EMVProcess(Arrays.asList(new BERTLV("9F02", hex("000000000100")))), process,
					tlv("FF71", "A0") + way + pan + OK, err(19));
		}
		// Each FF6C value maps to one authentication kind, and the PAN from FF03 is reported as
		// text.
		String[][] cvm = { { "01", "ONLINE_PIN_AUTH" }, { "02", "OFFLINE_PIN_AUTH" }, { "05", "CREDENTIAL_AUTH" } };
		for (String[] c : cvm) {
			job(() -> r.EMVProcess(Arrays.asList(new BERTLV("9F02", hex("000000000100")))), process,
					tlv("FF71", "A0") + tlv("FF6C", c[0]) + pan + OK, "onEMVProcess:{authentication=" + c[1] + ", pan=6222}");
		}
		MPosCardHolderValidResult valid = new MPosCardHolderValidResult();
		valid.result = 0x01;
		String cont = "08020400" + tlv("FF2B", "01");
		String dol = tlv("FF56", "019F2608");
		// FF71 00, 01 and 02 map to APPROVE, DENIAL and ONLINE_REQUEST. The FF56 value 019F2608
		// appears as dol=9F2608, and without FF56 the dol field is left out.
		job(() -> r.EMVContinueTrade(valid), cont, tlv("FF71", "00") + dol + OK, "onEMVContinueTrade:{dol=9F2608, option=APPROVE}");
		job(() -> r.EMVContinueTrade(valid), cont, tlv("FF71", "01") + OK, "onEMVContinueTrade:{option=DENIAL}");
		job(() -> r.EMVContinueTrade(valid), cont, tlv("FF71", "02") + dol + OK, "onEMVContinueTrade:{dol=9F2608, option=ONLINE_REQUEST}");
		MPosPBOCOnlineData online = new MPosPBOCOnlineData();
		// "00".getBytes() gives the ASCII bytes 30 30, hence 8A023030 in the request.
		online.tlvs = Arrays.asList(new BERTLV("8A", "00".getBytes()));
		String complete = "080205008A023030";
		// FF71 00, 01 and 03 give AC_APPROVE, AC_DENIAL and IC_TRADE_FAILED; with no FF56 the
		// responDOL field is left out.
		job(() -> r.EMVComplete(online), complete, tlv("FF71", "00") + dol + OK, "onEMVComplete:{ac=AC_APPROVE, responDOL=9F2608}");
		job(() -> r.EMVComplete(online), complete, tlv("FF71", "01") + dol + OK, "onEMVComplete:{ac=AC_DENIAL, responDOL=9F2608}");
		job(() -> r.EMVComplete(online), complete, tlv("FF71", "03") + OK, "onEMVComplete:{ac=IC_TRADE_FAILED}");
		job(r::EMVStop, "08020600", OK, "onEMVStop:");
	}

	@Test
	public void keys() throws Exception {
		LoadKeyParameter key = new LoadKeyParameter();
		key.keyIndex = 1;
		key.keyData = hex("1122");
		// The four key loads send this same body and differ only in the last command byte, 00 to
		// 03.
		String load = tlv("FF17", "01") + tlv("FF2C", "1122");
		job(() -> r.loadTrackKey(key), "09010100" + load, OK, "onLoadTrackKeySucc:");
		job(() -> r.loadPinKey(key), "09010101" + load, OK, "onLoadPinKeySucc:");
		job(() -> r.loadMacKey(key), "09010102" + load, OK, "onLoadMacKeySucc:");
		job(() -> r.loadSessionKey(key), "09010103" + load, OK, "onLoadSessionKeySucc:");
		MPocCalculateMacDataIn mac = new MPocCalculateMacDataIn();
		mac.keyIndex = 2;
		mac.data = hex("0102");
		// The MAC from FF0E is reported as hex.
		job(() -> r.calculateMac(mac), "09020100" + tlv("FF17", "02") + tlv("FF2D", "0102"), tlv("FF0E", "AABB") + OK, "onCalcMac:AABB");
		MPosInputPinDataIn pin = new MPosInputPinDataIn();
		pin.keyIndex = 1;
		pin.pan = "6222";
		pin.amount = "100";
		pin.timeout = 30;
		// The fields go in the order key index, PAN, amount, timeout (30 as 0000001E), and the PIN
		// data from FF07 comes back as hex.
		job(() -> r.inputPin(pin), "09030100" + tlv("FF17", "01") + tlv("FF03", ascii("6222")) + tlv("FF06", ascii("100"))
				+ tlv("FF08", "0000001E"), tlv("FF07", "1234") + OK, "onInputPin:1234");
		MPosTrackParameter track = new MPosTrackParameter();
		track.keyIndex = 1;
		// Cipher track data is reported as hex and plain track data as text, each joined with
		// commas in tag order.
		job(() -> r.getTrackDataCipher(track), "09040100" + tlv("FF17", "01"),
				tlv("FF23", "A1") + tlv("FF24", "B2") + tlv("FF25", "C3") + OK, "onGetTrackDataCipher:A1,B2,C3");
		job(() -> r.getTrackDataPlain(track), "09040101" + tlv("FF17", "01"),
				tlv("FF0B", ascii("T1")) + tlv("FF0C", ascii("T2")) + tlv("FF0D", ascii("T3")) + OK, "onGetTrackDataPlain:T1,T2,T3");
		PANParameter panKey = new PANParameter();
		panKey.keyIndex = 1;
		job(() -> r.getPANCipher(panKey), "09050100" + tlv("FF17", "01"), tlv("FF0F", "AB12") + OK, "onGetPANCipher:AB12");
		job(() -> r.getPANPlain(panKey), "09050101" + tlv("FF17", "01"), tlv("FF03", ascii("6222")) + OK, "onGetPAN:6222");
		// A reply byte of 05 gives HAS_MATERKEY with the value 5, and FF gives NO_MASTERKEY and
		// null.
		job(r::querryKeyInfo, "11010100", "05" + OK, "onQuerryKeyInfo:HAS_MATERKEY,5");
		job(r::querryKeyInfo, "11010100", "FF" + OK, "onQuerryKeyInfo:NO_MASTERKEY,null");
		// These commands send and return raw bytes with no tags.
		job(r::acquireTerminalAuthenticationData, "11020100", "0102" + OK, "onAcquireTerminalAuthenticationData:0102");
		job(() -> r.dispatchServerAuthenticationData(hex("0304")), "110301000304", OK, "onDispatchServerAuthenticationData:");
		job(r::acquireKeyLoadRequestData, "11040100", "0506" + OK, "onAcquireKeyLoadRequestData:0506");
		job(() -> r.updateMasterKey(hex("0708")), "110501000708", OK, "onUpdateMasterKey:");
		// The certificate bytes follow the FF2E tag untagged.
		job(() -> r.loadX509Crt((byte) 1, hex("3082")), "13010100" + tlv("FF2E", "01") + "3082", OK, "onLoadX509CrtSucc:");
		job(() -> r.requestRSAPin((byte) 1, "100", 30), "13020100" + tlv("FF2E", "01") + tlv("FF06", ascii("100"))
				+ tlv("FF08", "0000001E"), tlv("FF48", "99") + OK, "onRequestRSAPin:99");
	}

	@Test
	public void firmwareUpdateMode() throws Exception {
		job(r::enterFirmwareUpdateMode, "F600075344DD5AA500FFCA03", OK, "onEnterFirmwareUpdateMode:");
	}

	@Test
	public void errors() throws Exception {
		// A status other than OK is passed on as the error code, here 0x6A82.
		job(r::resetDevice, "05010100", "6A82", err(0x6A82));
		ReaderResponder.get().setSilent(true);
		// The last argument is 500 here instead of 5000; with the reader silent, the call ends in
		// err(3) and no reply event.
		r.displayFormattedLines(screenLines("A"), false, 5, 500);
		assertEquals(err(3), next());
		ReaderResponder.get().setSilent(false);
		// A job on a closed device reports err(4095).
		r.closeDevice();
		r.resetDevice();
		assertEquals(err(4095), next());
	}

	// Builds screen lines that have only their text set.
	private static ArrayList<MPosScreenLine> screenLines(String... texts) {
		ArrayList<MPosScreenLine> lines = new ArrayList<MPosScreenLine>();
		for (String text : texts) {
			lines.add(new MPosScreenLine());
			lines.get(lines.size() - 1).text = text;
		}
		return lines;
	}
}
