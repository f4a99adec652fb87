/*
 * Each reader command reports back through one of these methods. A no-argument callback only
 * confirms that the command succeeded. A callback with an argument carries the parsed reply as a
 * model object, raw bytes or strings. A failure goes to onError instead of the success callback.
 * The nested enums are the parsed values that some callbacks carry.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;

/**
 * Receives the result of each BasicReader command, or onError with a code from MPosResultCode
 * or the reader's status word. Called on the channel's thread.
 */
public interface BasicReaderDelegate {
	public static enum CardType {
		IC_CARD, MAGNETIC_CARD
	}

	/**
	 * Ordered from worst to full, so ordinals rank the states: electricity.compareTo(LOW_BATTERY)
	 * <= 0 covers BAD_BATTERY, NEED_CHARGE and LOW_BATTERY.
	 */
	public static enum DeviceElectricity {
		BAD_BATTERY, NEED_CHARGE, LOW_BATTERY, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
	}

	public static enum QuerryMasterKeyResult {
		HAS_MATERKEY, NO_MASTERKEY
	}

	public void onResetDevice();
	public void onGetDeviceCapability(MPosCapability capability);
	public void onGetDateTime(String dateTime);
	public void onSetDateTime();
	public void onGetDeviceInfo(MPosDeviceInfo deviceInfo);
	public void onSetTerminalInfo();
	public void onTestCommunicationLink();
	public void onCheckICCardOn(boolean isOn);
	public void onWaitingCard(CardType type);
	public void onWaitingCardUnplug();
	public void onPowerUpICCard();
	public void onPowerDownICCard();
	public void onSendAPDU(byte[] response);
	public void onClearScreenAndBackLightOff();
	public void onSetBackLightLevel();
	public void onBackLightOff();
	public void onBackLightOn();
	public void onClearScreen();
	public void onDisplayLines();
	public void onDisplayFormattedLines();
	public void onBeep();
	public void onLightOn();
	public void onLightOff();
	public void onGetDeviceElectricity(DeviceElectricity electricity);
	public void onPrint();
	public void onWriteReversal();
	public void onReadReversal(byte[] reversal);
	public void onClearReversal();
	public void onAddAid();
	public void onClearAids();
	public void onDeleteAid();
	public void onAddPubKey();
	public void onDeletePubKey();
	public void onClearPubKeys();
	public void onSetTLV();
	public void onConfigDol();
	public void onGetDolData(byte[] data);
	/**
	 * Each EMV step's result object holds an enum for the outcome, next to the data that step
	 * yields: candidate AIDs, a PAN, a DOL or the response DOL.
	 */
	public void onStartEmvTrade(MPosSelectApplicationResult result);
	public void onEMVProcess(MPosEMVProcessResult result);
	public void onEMVContinueTrade(MPosEMVContinueTradeResult result);
	public void onEMVComplete(MPosEMVCompleteResult result);
	public void onEMVStop();
	public void onLoadTrackKeySucc();
	public void onLoadPinKeySucc();
	public void onLoadMacKeySucc();
	public void onLoadSessionKeySucc();
	public void onCalcMac(byte[] mac);
	public void onInputPin(byte[] pinBlock);
	public void onGetTrackDataCipher(String track1, String track2, String track3);
	public void onGetTrackDataPlain(String track1, String track2, String track3);
	public void onGetPANCipher(String pan);
	public void onGetPAN(String pan);
	/** keyIndex is null when the result is NO_MASTERKEY. */
	public void onQuerryKeyInfo(QuerryMasterKeyResult result, Byte keyIndex);
	public void onAcquireTerminalAuthenticationData(byte[] data);
	public void onDispatchServerAuthenticationData();
	public void onAcquireKeyLoadRequestData(byte[] data);
	public void onUpdateMasterKey();
	public void onLoadX509CrtSucc();
	public void onRequestRSAPin(byte[] pin);
	public void onEnterFirmwareUpdateMode();
	/**
	 * MPosResultCode.getDescription turns any code into text; for example 0x6A82 becomes "Device
	 * status 6A82".
	 */
	public void onError(int code, String message);
}
