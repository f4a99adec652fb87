/*
 * Defines the abstract communication manager that upper layers program against, plus static
 * helpers that choose a concrete manager and look for devices. getInstance sends AUDIOJACK to
 * AudioJackManager and every other value to BluetoothManager. searchDevices keeps the caller's
 * listener and context in static fields, reports a plugged audio device itself and hands Bluetooth
 * discovery to BluetoothManager. printer is a concrete Bluetooth send path that uses none of the
 * abstract methods. Subclasses supply the open, exchange, calibrate, close and download
 * operations.
 */
package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * 
 * 此类作为通信抽象基类，隐藏了上层应用于不同底层通信方式的耦合，上层应用只需调用此类提供的通信接口。
 * SDK开发者可以在对应方法中写入相关硬件操作对模式进行支撑。
 * 
 * 在后期扩展时，只需要增加CommunicationManagerBase的子类，并实现相关接口
 * 
 */
public abstract class CommunicationManagerBase {

	private static final String DEBUG_TAG = "CommunicationManagerBase";
    
	public static enum CommunicationMode {
		MODE_MASTERSLAVE, 
		MODE_DUPLEX
	}

	/**
	 * 设备通信通道
	 */
	public static enum DeviceCommunicationChannel {
		AUDIOJACK, BLUETOOTH
	}

	/**
	 * Callbacks of searchDevices: discoverOneDevice once per found device and discoverComplete
	 * when the search ends. In an audio-only search both run synchronously on the caller's thread
	 * before searchDevices returns.
	 */
	public interface DeviceSearchListener {
		public void discoverOneDevice(DeviceInfo devInfo);

		public void discoverComplete();
	}

	/**
	 * Overwritten by every searchDevices call, so they always hold the most recent caller's
	 * listener and context.
	 */
	private static DeviceSearchListener sDeviceSearchListener = null;
	private static Context sSearchDeviceContext = null;

	/**
	 * 根据通道类型返回工厂实例类
	 * 
	 * @param channel
	 *            设备通道类型
	 * @return 工厂实例
	 */
	public static CommunicationManagerBase getInstance(
			DeviceCommunicationChannel channel, Context ctx) {
		Log.i(DEBUG_TAG, "landi android SDK version=" + libVersion);
		// Only AUDIOJACK is tested, so BLUETOOTH and a null channel both go to the Bluetooth
		// manager.
		if (channel == DeviceCommunicationChannel.AUDIOJACK) {
			return AudioJackManager.getInstance(ctx);
		} else {// BlueTooth
			return BluetoothManager.getInstance(ctx);
		}
	}

	/**
	 * Same selection rule as the Context overload, with null also going to Bluetooth.
	 */
	public static CommunicationManagerBase getInstance(
			DeviceCommunicationChannel channel) {
		if (channel == DeviceCommunicationChannel.AUDIOJACK)
			return AudioJackManager.getInstance();
		else
			return BluetoothManager.getInstance();
	}

	/**
	 * 搜索音频设备和/或蓝牙设备，结果通过listener通知
	 */
	public static synchronized int searchDevices(
			final DeviceSearchListener listener,
			boolean detectAudioDevice, boolean detectBluetoothDevice,
			long timeout,Context ctx) {
		Log.e(DEBUG_TAG,"searchDevices...");
		// The method is static synchronized, so concurrent searches run one after another on the
		// class lock.
		sSearchDeviceContext = ctx;
		sDeviceSearchListener = listener;
		int ret = 0;
		if (detectAudioDevice) {
			Log.e(DEBUG_TAG,"search audioDevices...");
			AudioManager am = (AudioManager) sSearchDeviceContext.getSystemService(Context.AUDIO_SERVICE);
			Log.e(DEBUG_TAG,"isWiredHeadsetOn:"+am.isWiredHeadsetOn());
			// An audio device is inferred only from a wired headset being plugged in. Its
			// DeviceInfo carries the channel but a null name and identifier.
			if (am.isWiredHeadsetOn()) {
				DeviceInfo devInfo = new DeviceInfo();
				devInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
				devInfo.setName(null);
				devInfo.setIdentifier(null);
				sDeviceSearchListener.discoverOneDevice(devInfo);
			}
		}
		 if(detectBluetoothDevice){
              Log.e(DEBUG_TAG,"search bluetoothDevices...");
              BluetoothManager bm = BluetoothManager.getInstance(ctx);
              // A non-zero code from startDiscovery is returned unchanged. On 0 this method does
              // not call discoverComplete itself.
              if((ret=bm.startDiscovery(listener,timeout,ctx))!=0){
                  return ret;
              }
              
          }else{
              // Without a Bluetooth search, discoverComplete fires at once, even when no audio
              // device was found.
              sDeviceSearchListener.discoverComplete();
          }
		return 0;
	}

	/**
	 * Stops only Bluetooth discovery, since the audio check leaves nothing running.
	 */
	protected static synchronized void stopSearchDevices() {
		BluetoothManager bm = BluetoothManager.getInstance();
		bm.stopDiscovery();
	}
	
	private static final String libVersion = "V2.2.16.0216";
	
	public static String getLibVersion(){
		return libVersion;
	}

	/**
	 * Printer提供了对蓝牙打印机直接打印的接口，发送时会在消息末尾追加0x0A。
	 * @param devAddr
	 *            蓝牙打印机的Mac地址
	 *            
	 * @param message
	 *            消息体，不带0x0a
	 * @return 0成功，-1地址不合法或发送失败，-2无法打开蓝牙
	 */
	public int printer(String devAddr, byte[] message) {
		// Up to three connect-and-write attempts. Each failed attempt is followed by a 2 s sleep,
		// so a device that never answers costs at least 6 s before -1 is returned.
		int maxRepeat = 3;
		if (!BluetoothAdapter.checkBluetoothAddress(devAddr)) {
			Log.e(DEBUG_TAG, "bluetooth device is not legal," + devAddr);
			return -1;
		}

		// If the adapter is off it is asked to turn on, and only a false from enable() yields -2.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			boolean result = BluetoothAdapter.getDefaultAdapter().enable();
			if (!result) {
				return -2;
			}
		}

		// 查找打印机
		BluetoothDevice btDev = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(devAddr);

		byte[] data = null;
		int repeatCount = 0;
		do {
			try {
				// Discovery is cancelled before each connect because an ongoing discovery slows
				// RFCOMM connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				BluetoothSocket btSocket = btDev
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				btSocket.connect();
				// Example: a 5-byte message becomes a 6-byte buffer with data[5] = 0x0A. message
				// must not be null, because the NullPointerException from message.length is not
				// caught by the IOException handler.
				data = new byte[message.length + 1];
				System.arraycopy(message, 0, data, 0, message.length);
				data[message.length] = 0x0A;
				btSocket.getOutputStream().write(data);
				btSocket.getOutputStream().flush();
				// An interrupt during this wait is only printed. The socket is still closed and 0
				// is returned.
				try {
					// 关闭socket前等待数据发送完成
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				btSocket.close();
				return 0;
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
				try {
					// 重试前延时
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}
		} while (++repeatCount < maxRepeat);
		return -1;
	}

	/**
	 * 打开设备，建立通信通道
	 */
	public abstract int openDevice(String MAC);
    
    public abstract int openDevcie(String MAC,CommParameter cp);

	/**
	 * 打开设备，建立通信通道
	 */
	public abstract int openDeviceWithSetpin(String MAC, String pin,
			CommunicationCallBack callBack);

	public abstract int openDeviceWithSetpin(String MAC, String pin,
			CommunicationCallBack callBack, CommunicationMode mode);

	public abstract int exchangeData(List<Byte> sendMsg, long timeout,
			CommunicationCallBack callBack);

	/**
	 * 打开设备，建立通信通道
	 */
	public abstract int openDevice(String MAC, CommunicationCallBack callBack);

	public abstract int openDevice(String MAC, CommunicationCallBack callBack,
			CommunicationMode mode);

	// 向设备发送数据，并从设备读取返回的数据
	public abstract int exchangeData(List<Byte> sendMsg, long timeout);

	// 取消当前的发送和接收
	public abstract int cancelExchange();

	// 关闭设备，关闭相关的数据收发操作
	public abstract void closeDevice();

	// 释放相应的资源，在使用结束该实例时必要进行相关调用
	public abstract void closeResource();

	// 校准通信参数
	public abstract boolean calibrateCommParameter(String MAC,
			CalibrateParamCallback calCallBack);

	// 结束校准
	public abstract void stopCalibrate();

	public abstract boolean isConnected();
	
	// 获取日志控制接口
	public static ICommDebug getLogCtrl() {
		return Logger.shareInstance();
	}
	
	/*
	 * Download hardware （下载文件的方法）
	 * 
	 * @param strPath
	 *            [in] path of the file to download.
	 * @param callback
	 *            notified of download progress and result.
	 */
	public abstract void downLoad(String strPath, DownloadCallback callback);
}
