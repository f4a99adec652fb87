/*
 * Connects to a device over an RFCOMM socket and runs one exchange or file download at a time on
 * it, and also searches for devices. exchangeData writes a DATA frame on the caller's thread. The
 * connection's single-thread executor then reads frames until a DATA or CANCEL reply, a timeout or
 * an error, and reports through CommunicationCallBack. mWaitLock guards the socket, streams,
 * callback and mExchanging. Background work remembers the socket it started on and drops its
 * callbacks once closeResource or a new open replaces it. A search ends in stopDiscovery, whether
 * it is stopped by the caller, by the finished broadcast or by the timeout posted to mHandler.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.util.StringUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

///蓝牙通讯管理器：经串口服务(RFCOMM)与设备交换FrameUtil蓝牙帧
public class BluetoothManager extends CommunicationManagerBase {
	/**
	 * Service record UUID handed to createRfcommSocketToServiceRecord when connecting.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int DOWNLOAD_FRAME_SIZE	= 512;		///<下载时每帧最大数据量
	/**
	 * Applies to each block separately: every block's wait for its answer starts a fresh 15 s.
	 */
	private static final long DOWNLOAD_TIMEOUT		= 15000;	///<下载时等待每帧应答的超时时间
	
	private static BluetoothManager mManagerInstance	= null;	///<当前管理器类实例
	/**
	 * Bound to the main looper of the context passed at construction, so the search timeout runs
	 * on the main thread.
	 */
	private Handler mHandler							= null;	///<搜索超时定时
	private BluetoothSocket mSocket						= null;
	private InputStream mInStream						= null;
	private OutputStream mOutStream						= null;
	/**
	 * Created on each successful open and shut down by closeResource; being single-threaded, it
	 * runs queued exchanges in order.
	 */
	private ExecutorService mReadThread					= null;	///<发送并读取应答的线程，每个连接一个
	private CommunicationCallBack mCallBack				= null;	///<请求回调接口类
	/**
	 * Set when an exchange or download starts and cleared by endExchange or closeResource, so at
	 * most one operation runs per connection.
	 */
	private boolean mExchanging							= false;///<交换（或下载）进行中，under mWaitLock
	/**
	 * Public synchronized methods take the instance monitor first and then this lock, while worker
	 * threads take only this lock.
	 */
	private Object mWaitLock							= new Object();
	
	/**
	 * Non-null only between startDiscovery and stopDiscovery; the receiver reads it under the
	 * instance monitor.
	 */
	private DeviceSearchListener mSearchListener		= null;
	/**
	 * Non-null marks a registered receiver, so unregisterReceiver and cancelDiscovery happen once
	 * per search.
	 */
	private Context mSearchContext						= null;
	
	///错误代码定义一级（方法返回值）
	public static final int ERROR_BLUETOOTH_SUCCESS				= 0;
	public static final int ERROR_BLUETOOTH_ADDRESS_ILLEGAL		= -1;///<地址不合法
	public static final int ERROR_BLUETOOTH_NOT_ENABLED			= -2;///<蓝牙未打开
	public static final int ERROR_BLUETOOTH_CONNECT_FAIL		= -3;///<连接失败
	public static final int ERROR_BLUETOOTH_DEVICE_NOT_OPEN		= -4;///<设备尚未打开
	public static final int ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE= -5;///<交换尚未完成
	public static final int ERROR_BLUETOOTH_CANCEL_NOT_NEED		= -6;///<不需要取消交换
	public static final int ERROR_BLUETOOTH_DISCOVERY_FAIL		= -7;///<无法开始搜索
	public static final int ERROR_BLUETOOTH_FILE_READ_FAIL		= -8;///<下载文件无法读取
	public static final int ERROR_BLUETOOTH_DOWNLOAD_FAIL		= -9;///<下载过程中通讯失败
	///错误代码定义二级（onError），与AudioJackManager同值
	public static final int ERROR_BLUETOOTH_FRAME_FORMAT_ERROR	= 7 ;///<帧格式错误
	public static final int ERROR_BLUETOOTH_READ_DATA_ERROR		= 10;///<读取数据错误
	public static final int ERROR_BLUETOOTH_CANCEL_SUCCESS		= 12;///<取消交换成功
	
	public static final String STR_CANCEL_SUCCESS	= "Cancel exchange success.";///<取消交换成功提示
	
	private static final String LOG_FILENAME = "I-BluetoothManager.txt";///<日志文件名
	
	private BluetoothManager(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * 返回BluetoothManager实例；尚未实例化且context为空时返回null
	 */
	public static synchronized BluetoothManager getInstance(Context context) {
		// The context is only used on the first successful call; later calls return the existing
		// instance whatever context they pass.
		if (null == mManagerInstance && null != context) {
			mManagerInstance = new BluetoothManager(context);
		}
		return mManagerInstance;
	}
	
	/**
	 * 仅在确保已经实例化的情况下使用
	 */
	public static synchronized BluetoothManager getInstance() {
		// Returns null until getInstance(Context) has been called with a non-null context.
		return mManagerInstance;
	}
	
	/**
	 * Registered for ACTION_FOUND and ACTION_DISCOVERY_FINISHED only, so the else branch below is
	 * the finished broadcast.
	 */
	private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				DeviceInfo devInfo = new DeviceInfo();
				devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
				devInfo.setName(device.getName());
				devInfo.setIdentifier(device.getAddress());
				// Held so that stopDiscovery cannot clear the listener mid-call; discoverOneDevice
				// runs while holding the instance monitor.
				synchronized (BluetoothManager.this) {
					if (null != mSearchListener) {
						mSearchListener.discoverOneDevice(devInfo);
					}
				}
			} else {
				finishDiscovery();
			}
		}
	};
	
	private final Runnable mDiscoveryTimeout = new Runnable() {
		@Override
		public void run() {
			finishDiscovery();
		}
	};
	
	/**
	 * 搜索蓝牙设备，每找到一个设备通知discoverOneDevice，搜索结束或超时通知一次discoverComplete
	 * @return 0开始搜索，非0蓝牙未打开或无法开始搜索
	 */
	public synchronized int startDiscovery(DeviceSearchListener listener, long timeout, Context ctx) {
		// Clears any earlier search first, so a second call replaces the listener and receiver
		// instead of registering the receiver twice.
		stopDiscovery();
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null == adapter || !adapter.isEnabled()) {
			return ERROR_BLUETOOTH_NOT_ENABLED;
		}
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before discovery starts, and mSearchContext is set so that
		// the failure path below unregisters it.
		ctx.registerReceiver(mDiscoveryReceiver, filter);
		mSearchContext = ctx;
		mSearchListener = listener;
		
		if (!adapter.startDiscovery()) {
			stopDiscovery();
			return ERROR_BLUETOOTH_DISCOVERY_FAIL;
		}
		// Whichever of this timeout and the finished broadcast comes first calls finishDiscovery;
		// it removes the timeout and clears the listener, so discoverComplete is reported only
		// once.
		mHandler.postDelayed(mDiscoveryTimeout, timeout);
		Logger.shareInstance().writeLog(LOG_FILENAME, "startDiscovery timeout = " + timeout);
		return ERROR_BLUETOOTH_SUCCESS;
	}
	
	/**
	 * 结束搜索，不再通知listener
	 */
	public synchronized void stopDiscovery() {
		// cancelDiscovery is only issued when a receiver is registered, meaning a search of this
		// manager is running.
		mHandler.removeCallbacks(mDiscoveryTimeout);
		mSearchListener = null;
		if (null != mSearchContext) {
			mSearchContext.unregisterReceiver(mDiscoveryReceiver);
			mSearchContext = null;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}
	
	private synchronized void finishDiscovery() {
		// The listener is taken before stopDiscovery clears it and is called afterwards, so a
		// listener that starts a new search from discoverComplete keeps that new search.
		DeviceSearchListener listener = mSearchListener;
		stopDiscovery();
		if (null != listener) {
			listener.discoverComplete();
		}
	}
	
	/**
	 * 连接设备的串口服务，pin不为空时先设置配对密码
	 * @return 0成功，负值为地址不合法、蓝牙未打开或连接失败
	 */
	private synchronized int openDevcie(String identifier, String pinCode, CommunicationCallBack cb) {
		// Rejects anything not in the adapter's address format; for example "00:11:22:33:44:55"
		// passes.
		if (!BluetoothAdapter.checkBluetoothAddress(identifier)) {
			return ERROR_BLUETOOTH_ADDRESS_ILLEGAL;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null == adapter || !adapter.isEnabled()) {
			return ERROR_BLUETOOTH_NOT_ENABLED;
		}
		
		// Any earlier connection is closed first, so its worker stops reporting; if this open then
		// fails, the manager is left with no connection.
		closeResource();
		
		BluetoothDevice device = adapter.getRemoteDevice(identifier);
		if (null != pinCode) {
			// The PIN goes to setPin as the string's bytes in the platform default charset.
			device.setPin(pinCode.getBytes());
		}
		BluetoothSocket socket = null;
		try {
			// 正在进行的搜索会拖慢或打断RFCOMM连接
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			// All connection fields are swapped in together under the lock, so isCurrent and
			// sendFrame never see a half-set connection.
			synchronized (mWaitLock) {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
				mSocket = socket;
				// cb may be null; exchangeData(data, timeout) then runs without callbacks until an
				// exchange passes one.
				mCallBack = cb;
				mExchanging = false;
				mReadThread = Executors.newSingleThreadExecutor();
			}
			Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice success : " + identifier);
			return ERROR_BLUETOOTH_SUCCESS;
		} catch (IOException e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice fail : " + e.toString());
			// Only a socket that was created but failed to connect needs closing here.
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return ERROR_BLUETOOTH_CONNECT_FAIL;
		}
	}
	
	@Override
	public int openDevice(String identifier) {
		// These overloads ignore the CommParameter and CommunicationMode arguments and differ only
		// in whether a callback or PIN is passed on.
		return openDevcie(identifier, null, null);
	}
	
	@Override
	public int openDevcie(String identifier, CommParameter param) {
		return openDevcie(identifier, null, null);
	}
	
	@Override
	public int openDevice(String identifier, CommunicationCallBack cb) {
		return openDevcie(identifier, null, cb);
	}
	
	@Override
	public int openDevice(String identifier, CommunicationCallBack cb, CommunicationMode mode) {
		return openDevcie(identifier, null, cb);
	}
	
	@Override
	public int openDeviceWithSetpin(String identifier, String pinCode, CommunicationCallBack cb) {
		return openDevcie(identifier, pinCode, cb);
	}
	
	@Override
	public int openDeviceWithSetpin(String identifier, String pinCode,
			CommunicationCallBack cb, CommunicationMode mode) {
		return openDevcie(identifier, pinCode, cb);
	}
	
	/**
	 * 在socket的连接上打包并发送一帧；该连接已关闭时抛出IOException
	 */
	private void sendFrame(BluetoothSocket socket, byte type, List<Byte> data) throws IOException {
		// Check and write share one lock hold, so closeResource cannot swap the socket between
		// them; the socket argument lets a download worker learn its connection is gone.
		synchronized (mWaitLock) {
			if (socket != mSocket) {
				throw new IOException("device closed");
			}
			mOutStream.write(FrameUtil.PackBluetoothFrame(new CommData(type, data)).toBytes());
			mOutStream.flush();
		}
	}
	
	/**
	 * 连接已关闭或更换时返回false，此时不再回调
	 */
	private boolean isCurrent(BluetoothSocket socket) {
		synchronized (mWaitLock) {
			return socket == mSocket;
		}
	}
	
	/**
	 * 结束当前交换；连接已关闭或更换时返回false
	 */
	private boolean endExchange(BluetoothSocket socket) {
		// Only the worker of the current connection clears mExchanging; a stale worker gets false
		// and skips its callback.
		synchronized (mWaitLock) {
			if (socket != mSocket) {
				return false;
			}
			mExchanging = false;
			return true;
		}
	}
	
	@Override
	public synchronized int exchangeData(List<Byte> data, final long timeout,
			final CommunicationCallBack cb) {
		// The checks, the send and the busy mark all happen under mWaitLock, so a concurrent
		// exchange or cancel sees either no exchange or a fully started one.
		final BluetoothSocket socket;
		final InputStream in;
		synchronized (mWaitLock) {
			if (!isConnected()) {
				return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			}
			// A second exchange during one in progress is refused with -5 and gets no callback.
			if (mExchanging) {
				return ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE;
			}
			try {
				sendFrame(mSocket, CommPackage.DATA, data);
			} catch (IOException e) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "exchangeData : " + e.toString());
				// A failed send leaves mExchanging false, so the caller may retry.
				return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			}
			mExchanging = true;
			// This cb becomes the default for later calls to exchangeData(data, timeout).
			mCallBack = cb;
			socket = mSocket;
			in = mInStream;
		}
		
		// The read runs on the connection's own thread; the caller returns as soon as the frame is
		// written.
		mReadThread.execute(new Runnable() {
			@Override
			public void run() {
				if (isCurrent(socket) && null != cb) {
					cb.onSendOK();
				}
				
				// One deadline covers the whole exchange, and MESSAGE frames do not extend it:
				// with timeout 30000, a MESSAGE after 10 s leaves 20 s for the next read.
				long end = System.currentTimeMillis() + timeout;
				// Frames of any type other than MESSAGE, DATA or CANCEL are read and skipped.
				while (true) {
					CommData commData;
					try {
						commData = FrameUtil.UnPackBluetoothFrame(in, end - System.currentTimeMillis());
					} catch (TimeoutException e) {
						if (endExchange(socket) && null != cb) {
							cb.onTimeout();
						}
						return;
					} catch (FrameParseException e) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "exchangeData : " + e.getMessage());
						if (endExchange(socket) && null != cb) {
							cb.onError(ERROR_BLUETOOTH_FRAME_FORMAT_ERROR, e.getMessage());
						}
						return;
					} catch (IOException e) {
						if (endExchange(socket) && null != cb) {
							cb.onError(ERROR_BLUETOOTH_READ_DATA_ERROR, e.toString());
						}
						return;
					}
					
					// A MESSAGE frame is progress only: the loop keeps reading and the exchange
					// stays marked busy.
					if (CommPackage.MESSAGE == commData.getType()) {
						if (isCurrent(socket) && null != cb) {
							cb.onProgress(StringUtil.ByteList2byteArray(commData.getData()));
						}
					} else if (CommPackage.DATA == commData.getType()) {
						// A DATA frame is the reply; it ends the exchange with exactly one
						// onReceive.
						if (endExchange(socket) && null != cb) {
							cb.onReceive(StringUtil.ByteList2byteArray(commData.getData()));
						}
						return;
					} else if (CommPackage.CANCEL == commData.getType()) {
						if (endExchange(socket) && null != cb) {
							cb.onError(ERROR_BLUETOOTH_CANCEL_SUCCESS, STR_CANCEL_SUCCESS);
						}
						return;
					}
				}
			}
		});
		return ERROR_BLUETOOTH_SUCCESS;
	}
	
	/**
	 * If no callback was ever passed, mCallBack is null and the exchange runs with no reports.
	 */
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		// Reuses the callback from the last open or exchange.
		return exchangeData(data, timeout, mCallBack);
	}
	
	@Override
	public synchronized int cancelExchange() {
		// Cancelling only sends the CANCEL frame; the exchange stays busy until the device answers
		// or the worker's deadline passes.
		synchronized (mWaitLock) {
			if (!isConnected()) {
				return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			}
			if (!mExchanging) {
				return ERROR_BLUETOOTH_CANCEL_NOT_NEED;
			}
			// 设备应答取消帧后，交换线程以onError(ERROR_BLUETOOTH_CANCEL_SUCCESS)结束
			try {
				sendFrame(mSocket, CommPackage.CANCEL, null);
			} catch (IOException e) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "cancelExchange : " + e.toString());
				return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			}
			return ERROR_BLUETOOTH_SUCCESS;
		}
	}
	
	@Override
	public synchronized void closeDevice() {
		closeResource();
	}
	
	@Override
	public synchronized void closeResource() {
		// Closing the socket first makes a blocked read in the worker fail; endExchange then
		// returns false, so that failure is not reported.
		synchronized (mWaitLock) {
			if (null != mSocket) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mSocket = null;
				// 读线程在当前读取结束后退出，且不再回调
				mReadThread.shutdownNow();
				mReadThread = null;
			}
			mExchanging = false;
		}
	}
	
	@Override
	public boolean calibrateCommParameter(String identifier, CalibrateParamCallback cpcb) {
		// Calibration is not supported here; it always returns false.
		return false;
	}
	
	@Override
	public void stopCalibrate() {
	}
	
	@Override
	public boolean isConnected() {
		synchronized (mWaitLock) {
			return (null != mSocket) && mSocket.isConnected();
		}
	}
	
	/**
	 * 按DOWNLOAD_FRAME_SIZE分帧下载文件，每帧收到设备应答后再发下一帧
	 */
	@Override
	public synchronized void downLoad(final String strPath, final DownloadCallback callback) {
		final BluetoothSocket socket;
		final InputStream in;
		synchronized (mWaitLock) {
			if (!isConnected()) {
				// Refusals call back synchronously on the caller's thread, so callback must not be
				// null.
				callback.onComplete(ERROR_BLUETOOTH_DEVICE_NOT_OPEN);
				return;
			}
			if (mExchanging) {
				callback.onComplete(ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE);
				return;
			}
			// The connection is marked busy before anything is sent; the file is read on the
			// worker.
			mExchanging = true;
			socket = mSocket;
			in = mInStream;
		}
		
		mReadThread.execute(new Runnable() {
			@Override
			public void run() {
				byte[] file;
				try {
					DataInputStream fis = new DataInputStream(new FileInputStream(strPath));
					try {
						// The whole file is read into memory, sized from its length cast to int.
						file = new byte[(int)new File(strPath).length()];
						fis.readFully(file);
					} finally {
						fis.close();
					}
				} catch (IOException e) {
					Logger.shareInstance().writeLog(LOG_FILENAME, "downLoad : " + e.toString());
					if (endExchange(socket)) {
						callback.onComplete(ERROR_BLUETOOTH_FILE_READ_FAIL);
					}
					return;
				}
				
				// Sends the file in 512-byte blocks; a 1300-byte file goes as 512, 512 and 276
				// bytes, with progress 0.39, 0.79 and 1.0.
				for (int offset = 0; offset < file.length; offset += DOWNLOAD_FRAME_SIZE) {
					List<Byte> frameData = new ArrayList<Byte>();
					for (int i = offset; i < file.length && i < offset + DOWNLOAD_FRAME_SIZE; i++) {
						frameData.add(file[i]);
					}
					try {
						sendFrame(socket, CommPackage.DATA, frameData);
						CommData answer;
						// Frames other than DATA, such as MESSAGE, are skipped while waiting, and
						// each read gets the full DOWNLOAD_TIMEOUT.
						do {
							answer = FrameUtil.UnPackBluetoothFrame(in, DOWNLOAD_TIMEOUT);
						} while (CommPackage.DATA != answer.getType());
						// A block that the reader does not answer with 90 00 ends the download.
						byte[] sw = StringUtil.ByteList2byteArray(answer.getData());
						if (sw.length < 2 || (byte)0x90 != sw[sw.length - 2] || 0x00 != sw[sw.length - 1]) {
							throw new IOException("block refused");
						}
					} catch (IOException | FrameParseException | TimeoutException e) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "downLoad : " + e.toString());
						if (endExchange(socket)) {
							callback.onComplete(ERROR_BLUETOOTH_DOWNLOAD_FAIL);
						}
						return;
					}
					// After a close or a reopen, the download stops without any callback.
					if (!isCurrent(socket)) {
						return;
					}
					callback.onProgress((double)(offset + frameData.size()) / file.length);
				}
				// An empty file skips the loop and reports success with no progress.
				if (endExchange(socket)) {
					callback.onComplete(ERROR_BLUETOOTH_SUCCESS);
				}
			}
		});
	}
}
