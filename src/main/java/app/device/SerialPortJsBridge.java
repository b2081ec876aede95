/*
 * Gives page JavaScript a serial port through TtyDevice. open creates the device on /dev/ttyGS1 or
 * /dev/ttyGS0 depending on SDK level, init configures it, readData and sendData move bytes, and
 * close releases it. The ttyDevice field is the shared state, and isHW_OK gates init, close,
 * readData and sendData, so open must succeed first. Failures are thrown as exceptions through
 * @SneakyThrows rather than returned as false.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.base.BaseBridge;
import app.util.HexUtil;
import com.odm.tty.TtyDevice;
import logging.Logger;
import lombok.SneakyThrows;

/**
 * 串口
 */
public class SerialPortJsBridge extends BaseBridge {

	/**
	 * Null until the first open, and replaced by each later open.
	 */
	private TtyDevice ttyDevice;

	public SerialPortJsBridge(Context context) {
		this.context = context;
		Logger.log(getClass(),"安卓sdk版本 " + Build.VERSION.SDK_INT);
		Logger.log(getClass(),"android sdk version " + Build.VERSION.SDK_INT);
	}

	private boolean isTimeout(long time, int timeout) {
		Logger.log(getClass(),"isTimeout: beginTime = "+time+" timeout = "+timeout);
		 if (timeout < 0) {
	            return false;
	     }
	     // Expires once more than timeout + 20 ms have passed. With timeout 100 and a begin time
	     // of 0, it first returns true at 121 ms. A negative timeout never expires.
	     return (System.currentTimeMillis () - time) > timeout + 20 ;
	}

	/**
	 * 串口初始化
	 * 
	 * @param baudrate 波特率
	 * @param databit 数据位
	 * @param stopbit 停止位
	 * @param parity 校验位
	 * @param ifusb 是否按USB串口初始化
	 * @return true 初始化成功，失败时抛出异常
	 */
	@SneakyThrows
	@JavascriptInterface
	public boolean init(int baudrate, byte databit, byte stopbit, byte parity, boolean ifusb) {
		Logger.log(getClass(),"init");
		if (!isHW_OK()) {
			Logger.log(getClass(),"init error, not opened");
			throw new Exception("Init failed,Unopened serial port");
		}
		int init = 0;
		// ifusb selects ttyUsbInit and ignores the four line settings. Otherwise they go to
		// ttyInit in the order baudrate, databit, parity, stopbit, which differs from this
		// method's parameter order.
		if(ifusb){
			init = ttyDevice.ttyUsbInit(true);
			if (init != 0) {
				Logger.log(getClass(),"open2 error: " + init);
				throw new Exception("ttyUsbInit failed " + init);
			}
		}
		else{		
			init = ttyDevice.ttyInit(baudrate, databit, parity, stopbit);
			if (init != 0) {
				Logger.log(getClass(),"init error: " + init);
				throw new Exception("ttyInit failed " + init);
			}
		}
		return true;
	}

	/*
	 * 打开串口
	 * 
	 * @return true 打开成功，失败时抛出异常
	 */
	@SneakyThrows
	@JavascriptInterface
	public boolean open() {
		// A port that is already open is closed first, so its handle is not left held.
		if (isHW_OK()) {
			ttyDevice.ttyClose();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			Logger.log(getClass(),"/dev/ttyGS1串口");
			Logger.log(getClass(),"/dev/ttyGS1 port");
			// The device path depends on the SDK level: below 22 it is ttyGS1, otherwise ttyGS0.
			// Each call replaces ttyDevice with a new TtyDevice.
			ttyDevice = new TtyDevice("/dev/ttyGS1");
		} else {
			Logger.log(getClass(),"/dev/ttyGS0串口");
			Logger.log(getClass(),"/dev/ttyGS0 port");
			ttyDevice = new TtyDevice("/dev/ttyGS0");
		}

		// Only a negative result counts as failure; zero or more is treated as open.
		int open = ttyDevice.ttyOpen(1026);
		
		if (open < 0) {
			Logger.log(getClass(),"open1 error: " + open);
			throw new Exception("ttyOpen failed " + open);
		}
		return true;
	}

	/**
	 * 关闭串口
	 * 
	 * @return true 关闭成功，失败时抛出异常
	 */
	@SneakyThrows
	@JavascriptInterface
	public boolean close() {
		Logger.log(getClass(),"close");
		if (!isHW_OK()) {
			Logger.log(getClass(),"not opened");
			throw new Exception("Unopened serial port");
		}
		// Any non-zero result is a failure. ttyDevice is kept either way, so later calls rely on
		// isOpened to see the port as closed.
		int close = ttyDevice.ttyClose();
		if (close != 0) {
			Logger.log(getClass(),"init error: " + close);
			throw new Exception("Serial port closure failed");
		}
		return true;
	}
	
	/**
	 * 读数据
	 * 
	 * @param timeout
	 *            超时时间
	 * @return 读到的数据
	 */
	@SneakyThrows
	@JavascriptInterface
	public byte[] readData(int timeout) {
		Logger.log(getClass(),"readData ");
		checkInt(timeout, "timeout", 0);
		if (!isHW_OK()) {
			Logger.log(getClass(),"readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}
		Logger.log(getClass(),"timeout:" + timeout);

		long beginTime = System.currentTimeMillis();
		// Reads go into a 1024-byte buffer. The first read with ret > 0 is returned, copied to an
		// array of exactly ret bytes, so a 7-byte read gives a 7-byte result.
		byte[] buffer = new byte[1024];

		// The loop has no delay of its own between ttyRead calls. ret == -1 aborts at once, and
		// other results of 0 or below retry until isTimeout ends the loop.
		while (!isTimeout(beginTime, timeout)) {
			int ret = ttyDevice.ttyRead(buffer);
			Logger.log(getClass(),"readRet:" + ret);
			if (ret > 0) {
				Logger.log(getClass(),"read ok:" + ret);
				byte[] rets = new byte[ret];
				System.arraycopy(buffer, 0, rets, 0, ret);
				return rets;
			} else {
				if (ret == -1) {
					throw new Exception("ttyReadBlock error " + ret);
				}
			}
		}
		throw new Exception("A serial port timeout");
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            发送的数据
	 * @return true 发送成功，失败时抛出异常
	 */
	@SneakyThrows
	@JavascriptInterface
	public boolean sendData(byte[] data) {
		Logger.log(getClass(),"sendData");
		checkNotNull(data, "data");
		if (!isHW_OK()) {
			Logger.log(getClass(),"readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}
		if (!isHW_OK() || data == null) {
			Logger.log(getClass(),"not opened or data null");
			throw new Exception("The serial port sends the data exception not opened or data null");
		}

		// A short write, where ret differs from data.length, is a failure. The hex dump is logged
		// only after a full write.
		int ret = ttyDevice.ttyWrite(data);
		if (ret != data.length) {
			Logger.log(getClass(),"sendData error:" + ret);
			throw new Exception("The serial port sends the data exception " + ret);
		}
		String sendStr = HexUtil.toHexString(data, 0, data.length);
		Logger.log(getClass(),"sendData:" + sendStr);
		return true;
	}

	// 串口已创建并已打开
	private boolean isHW_OK() {
		return ttyDevice != null && ttyDevice.isOpened();
	}
}
