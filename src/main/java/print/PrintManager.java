/*
 * Runs a print job through PosAccessoryManager from one shared instance. printText and printBitmap
 * fill the buffer; startPrint starts the buffer's conversion thread and a sender thread that pulls
 * queue items, wraps each in a 0x32 block frame with a rising sequence number and transmits it,
 * while PrinterListener counts replies and ends the job through the callback. The volatile flags
 * and counters are shared by these threads, and reset clears them before a new job.
 */
package print;

import android.graphics.Bitmap;

import app.model.PosCapabilities;

import callback.PrintCallback;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

import logging.Logger;

import app.util.HexUtil;

/**
 * 
 * 打印主类
 * 
 */

public class PrintManager {
	private static PrintManager instance;
	private PosAccessoryManager accessory = PosAccessoryManager.getDefault();
	private PrinterListener listener = new PrinterListener();

	public class PrinterListener implements PosAccessoryManager.EventListener {

		@Override
		public void onError(PosAccessoryManager manager, int error, int data) {
			Logger.log(getClass(), Logger.enabled, "onError " + error + " " + data);
			// Setting stopped ends the sender loop at its next check.
			stopped = true;
			if (!finished && callback != null) {
				finished = true;
				callback.onError(-40005, "Other errors");
			}
		}

		@Override
		public void onInfo(PosAccessoryManager manager, int code, int value) {
			Logger.log(getClass(), Logger.enabled, "onInfo " + code + " " + value);
		}

		@Override
		public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] frame) {
			Logger.log(getClass(), Logger.enabled, "onTransmitRawCmdRet " + HexUtil.toHexString(frame, frame.length));

			// Replies of one byte or less are not counted as acknowledgements.
			if (frame.length > 1) {
				ackCount++;
				Logger.log(getClass(), Logger.enabled, "printTime " + submittedCount);
				Logger.log(getClass(), Logger.enabled, "callbacktime " + ackCount);
				// Bytes 5 and 6 both zero mean success; the job finishes only once the final item
				// has been sent and every submitted frame has a reply.
				if (frame[5] == 0 && frame[6] == 0) {
					if (ackCount == submittedCount && waitingEnd
							&& !finished) {
						finished = true;
						accessory.getSpVersion();
						callback.onFinish();
					}
				} else {
					if (frame[5] == (byte) 0xfd && frame[6] == (byte) 0xa7 && !finished) {
						Logger.log(getClass(), Logger.enabled, "缺纸");
						Logger.log(getClass(), Logger.enabled, "Paper deficiency");
						stopped = true;
						finished = true;
						callback.onError(-40002, "Printer needs paper");
					} else if (frame[5] == (byte) 0xfd && frame[6] == (byte) 0xa6 && !finished) {
						Logger.log(getClass(), Logger.enabled, "过热");
						Logger.log(getClass(), Logger.enabled, "overheating");
						stopped = true;
						finished = true;
						callback.onError(-40003, "The printer is overheating");
					} else {
						// finished is checked first so a job that has already ended does not
						// report again.
						if (finished) {
							return;
						}
						stopped = true;
						finished = true;
						callback.onError(-40005, "Other errors");
					}

				}
			}
		}
	}

	/**
	 * Created on first call; the constructor sends the speed command at that point.
	 */
	public static PrintManager getInstance() {
		if (instance == null)
			instance = new PrintManager();
		return instance;
	}

	private PosPrinterInfo printerInfo = new PosPrinterInfo();
	int copyCount = 0;
	volatile boolean stopped = false;
	private PrintBuffer buffer = null;
	private PrintParams params = null;
	private PrintCallback callback = null;
	private int pendingCount = 0;
	volatile boolean waitingEnd = false;
	volatile boolean finished = false;
	volatile int submittedCount  = 0;
	volatile int ackCount = 0;
	byte sn = 0x01;
	int pageIndex = 1;


	private PrintManager() {
	
		
		this.buffer = new PrintBuffer();
		this.params = new PrintParams(1, 0, 10);
		setSpeed(1500);
	}

	public void printBitmap(Bitmap bitmap, PrintParams params) {

		// Params are copied, so later changes by the caller do not alter this entry.
		this.buffer.addBitmap(bitmap, params.copy());
	}

	public void printText(String content, PrintParams params) {

		this.buffer.addText(content, params.copy());
	}

	public void reset() {
		this.buffer.clear();
		PrintQueue.getInstance().clear();
		submittedCount  = 0;
		ackCount = 0;
		stopped = false;
		waitingEnd = false;
		finished = false;
		// Registered again because setSpeed unregisters the listener.
		this.accessory.registerListener(this.listener);
	}

	public void startPrint(PrintCallback callback) {
		
		
		this.callback = callback;
		this.callback.onStart();

		this.buffer.startProcessing();
		this.accessory.registerListener(this.listener);
		// The sequence starts at 1 for each job and wraps as a byte, 127 then -128.
		sn = 0x01;
		
		
		
		new Thread(new Runnable() {
			public void run() {
				QueueItem item = null;
				pendingCount = 0;
				// Runs until an error sets stopped or a status 2 item breaks the loop.
				while (!stopped) {
					item = PrintQueue.getInstance().next();
					Logger.log(getClass(), Logger.enabled, "获取打印队列状态  " + item.getStatus());
					
					if (item.getStatus() == 1) {
						
						submittedCount ++;
						
						// The indexed transmit call is used when PosCapabilities reports it
						// exists, otherwise the plain one.
						if(PosCapabilities.getInstance().getSpNumApiExist())
						accessory.transmitRawCmdEx(PosCapabilities.getInstance().spCount-1, false,
								CommandFrame.buildBlockFrame((byte) 0x32, item.getData(), sn), new PosByteArray());
						else
						accessory.transmitRawCmd(false, CommandFrame.buildBlockFrame((byte) 0x32, item.getData(), sn), new PosByteArray());
												
						sn++;
					} else if (item.getStatus() == 0) {
					} else if (item.getStatus() == 2) {

						if (item.getData() != null) {
							
							// Counted and flagged before the transmit below, so a quick reply to
							// the final frame can already meet the listener's finish test.
							submittedCount++;
							waitingEnd = true;
							new Thread(new Runnable() {
								@Override
								public void run() {

									int ackCountBefore;
									// Fallback that polls every 500 ms. If all frames are
									// acknowledged, or an error ended the job, the listener has
									// already answered; if a full interval passes with no new
									// acknowledgement, finish anyway.
									do {
										ackCountBefore = ackCount;
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if (ackCount == submittedCount || finished) {
											return;
										}
									} while (ackCount != ackCountBefore);

									finished = true;
									accessory.getSpVersion();
									PrintManager.this.callback.onFinish();
								}
							}).start();


							if(PosCapabilities.getInstance().getSpNumApiExist())
								accessory.transmitRawCmdEx(PosCapabilities.getInstance().spCount-1, false,
										CommandFrame.buildBlockFrame((byte) 0x32, item.getData(), sn), new PosByteArray());
							else
								accessory.transmitRawCmd(false, CommandFrame.buildBlockFrame((byte) 0x32, item.getData(), sn), new PosByteArray());

							sn++;
						}
						// Status 2 ends the loop whether or not it carries data; without data no
						// fallback thread starts.
						break;
					}

				}
			}
		}).start();

	}

	/**
	 * Speed goes as two big-endian bytes, so 1500 gives 5 and 220; the frame uses sequence number
	 * 1.
	 */
	public void setSpeed(int speed) {
		byte[] buf = new byte[4];
		buf[0] = 'A';
		buf[1] = 2;
		buf[2] = (byte) (speed / 256);
		buf[3] = (byte) (speed % 256);
		// Unregistering first keeps any reply to this command from reaching PrinterListener's
		// count.
		accessory.unregisterListener(this.listener);
		if(PosCapabilities.getInstance().getSpNumApiExist())
			accessory.transmitRawCmdEx(PosCapabilities.getInstance().spCount-1, true, CommandFrame.buildFrame((byte) 0x31, buf, (byte) 1), new PosByteArray());
		else
		accessory.transmitRawCmd(true, CommandFrame.buildFrame((byte) 0x31, buf, (byte) 1), new PosByteArray());
	}
}
