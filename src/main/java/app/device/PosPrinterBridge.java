/*
 * Exposes a point-of-sale printer to JavaScript through @JavascriptInterface methods and sends
 * every print job down one of three paths chosen by printTypesettingType. In mode 0, text and
 * bitmaps go straight into the printer SDK cache, or into a batch list when PosCapabilities
 * reports the pin pad ready. In mode 1, lines go to the PrintManager typesetter with the shared
 * typesetConfig. In mode 2, a LayoutPrinter collects the lines and renders one bitmap that is
 * printed as raw data. Callers pick the mode, call addPrintLine once per line, then beginPrint,
 * and cleanCache between jobs; progress reaches the current PrintCallback through printerListener,
 * fed by eventListener's printer events, while the deprecated print and printNoFeed parse a JSON
 * cell list on a worker thread.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.model.PosCapabilities;

import app.util.BitmapConverter;
import app.util.FontAssetCopier;

import com.basewin.verify.DataVerify;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import printmodel.ImagePrintData;
import printmodel.PrintCell;
import printmodel.PrintCellList;
import printmodel.PrintItem;
import printmodel.TextPrintData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import logging.Logger;

import print.PrintBuilder;
import print.PrintManager;
import print.PrintParams;

import layout.LayoutPrinter;

import callback.PrintCallback;

import bridge.BaseBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterBridge extends BaseBridge {
	/**
	 * Static, so the last written bitmap path is shared by every instance; addCell and
	 * addPrintLine overwrite it with the file each bitmap was just saved to, then hand that path
	 * to addBmpToCurCache.
	 */
	private static String imagePath = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";
	/**
	 * Receives job events; set by beginPrint, refreshCallBack and the JSON print methods, and
	 * until then printerListener drops every event.
	 */
	private PrintCallback printCallback = null;
	/**
	 * Format, alignment, line space and font type used only by mode 1; setParameters,
	 * setLineSpace, setPrintFontForCppTypesetting and addPrintLine write it, and getParameters
	 * reads it back.
	 */
	private PrintParams typesetConfig = new PrintParams(1, 0, 10);
	private BitmapConverter imageSaver = null;
	/**
	 * Counts the bitmaps from the caller's array that addCell has consumed in the current JSON
	 * job; reset to 0 after each job, and by cleanCache in mode 0.
	 */
	private int jpgIndex = 0;
	/**
	 * Extra newlines that print adds after the three it always appends; set by setBottomFeedLine
	 * or printBottomFeedLine.
	 */
	private int bottomFeedLines = 0;
	private JSONObject jsonData = null;
	private String feedText = "";

	/**
	 * Handle for printer 0; stays null when the device reports no printer, and printerReceiver
	 * replaces it when the printer service broadcasts.
	 */
	private PosPrinter printer = null;
	private int printerCount = 0;
	/**
	 * Height in pixels of the last bitmap rendered by LayoutPrinter in mode 2; zeroed by
	 * cleanCache.
	 */
	private int pixelHeight = 0;
	/**
	 * Holds 0, 1 or 2 as described above; starts at 2, and only setPrintTypesettingType changes
	 * it.
	 */
	private int printTypesettingType = 2;
	/**
	 * Batched mode 0 lines, filled by addPrintLine when the pin pad is ready and handed to
	 * addBatchDataToCache by beginPrint; cleanCache empties it.
	 */
	private List<PosPrinter.PrintData> printDataList = new ArrayList<>();
	private LayoutPrinter layoutPrinter;

	/**
	 * Forwards start, finish and error to printCallback and ignores them when no callback is
	 * registered, so every event path in this class reaches the caller through here.
	 */
	private PrinterListener printerListener = new PrinterListener() {
		@Override
		public void onStart() {
			if (printCallback != null) {
				if (Logger.isDebug)
					Logger.info(this.getClass(), "printerListener.onStart");
				printCallback.onStart();
			}
		}

		@Override
		public void onFinish() {
			if (printCallback != null) {
				if (Logger.isDebug)
					Logger.info(this.getClass(), "printerListener.onFinish");
				printCallback.onFinish();
			}
		}

		@Override
		public void onError(int code, String msg) {
			if (printCallback != null) {
				if (Logger.isDebug)
					Logger.info(this.getClass(), "printerListener.onError:" + code + ":" + msg);
				printCallback.onError(code, msg);
			}
		}
	};

	/**
	 * Reopens printer 0 whenever the printer service sends one of the actions registered in the
	 * constructor, so later calls use the fresh handle; if no printer is reported, the old handle
	 * stays in place.
	 */
	private BroadcastReceiver printerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.isDebug) {
				Logger.error(this.getClass(), "底层service出现异常，重新初始化打印机实例");
				Logger.error(this.getClass(), "The underlying service has an exception，reinitializes the printer instance");
			}
			Logger.info(this.getClass(), "intent.getAction():" + intent.getAction());
			// The count is queried again here rather than reusing the value the constructor stored
			// in printerCount.
			int printerNum = PosPrinter.getNumberOfPrinters();
			Logger.info(this.getClass(), "printerNum:" + printerNum);

			if (printerNum > 0) {
				PosPrinterInfo printerInfo = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, printerInfo);
				if (printerInfo.mPixelX != 1048575 && Logger.isDebug) {
					Logger.info(this.getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
					Logger.info(this.getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
				}
				printer = PosPrinter.open(0);
			}
		}
	};

	/**
	 * Registered on the printer before each print; translates SDK events into printerListener
	 * calls and switches print-step-by-keystroke back on once a job ends either way.
	 */
	PosPrinter.EventListener eventListener = new PosPrinter.EventListener() {

		public void onError(PosPrinter p, int resultCode, int extradata) {
			Logger.debug(this.getClass(), Logger.isDebug, "打印onError返回 status = " +
					resultCode + " extra = " + extradata);
			Logger.debug(this.getClass(), Logger.isDebug, "Print onError to return status = " +
					resultCode + " extra = " + extradata);

			// Maps SDK result codes to the bridge's negative codes: 1 gives -40003, 2 gives
			// -40002, 4 gives -40006 when extradata is 8 and -40007 otherwise, 6 and 8 give
			// -40006, and anything else gives -40005.
			if (resultCode == 1) {
				printerListener.onError(-40003, "Printer overheat");
			} else if (resultCode == 2) {
				printerListener.onError(-40002, "Printer needs paper");

			} else if (resultCode == 4) {

				if (extradata == 8) {
					printerListener.onError(-40006, "The battery doesn't exist");
				} else {
					printerListener.onError(-40007, "The printer state is error");
				}

			} else if (resultCode == 6) {
				printerListener.onError(-40006, "The battery doesn't exist");
			} else if (resultCode == 8) {
				printerListener.onError(-40006, "The battery doesn't exist");
			} else {
				printerListener.onError(-40005, "Other errors");
			}
			Logger.debug(this.getClass(), Logger.isDebug, "finishBroadcast---");
			Logger.debug(this.getClass(), Logger.isDebug, "unregister");
			// Restores the setting that print and printNoFeed switch off at the start of a JSON
			// job.
			setStepByKey(true);
		}

		public void onInfo(PosPrinter p, int what, int extra) {
			// Reads the state from the printer field rather than from the p argument; only state 1
			// counts as the end of a job, and other info events are just logged.
			PosPrintStateInfo info = new PosPrintStateInfo();
			printer.getPrintStateInfo(info);
			int status = info.mState;

			Logger.debug(this.getClass(), Logger.isDebug, "打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);
			Logger.debug(this.getClass(), Logger.isDebug, "Print onInfo to return status = " + status + " what = " + what + " extra = " + extra);

			if (status == 1) {
				printerListener.onFinish();
				setStepByKey(true);
			}
		}

		public void onCursorChanged(PosPrinter p, int start, int end, int height, int dotMatrixHeight) {
		}
	};

	/**
	 * Opens the first printer if the device reports any, and otherwise logs and leaves printer
	 * null. It then registers printerReceiver for reconnect and ready broadcasts on the given
	 * context and creates the LayoutPrinter used by mode 2.
	 */
	public PosPrinterBridge(Context context) {
		this.context = context;
		if (printer == null) {
			printerCount = PosPrinter.getNumberOfPrinters();

			if (printerCount > 0) {
				if (Logger.isDebug) {
					Logger.info(this.getClass(), "打印机数量为:" + printerCount);
					Logger.info(this.getClass(), "The number of printers is:" + printerCount);
				}
				PosPrinterInfo printerInfo = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, printerInfo);
				if (printerInfo.mPixelX != 1048575 && Logger.isDebug) {
					Logger.info(this.getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
					Logger.info(this.getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
				}
				printer = PosPrinter.open(0);
			} else {
				if (Logger.isDebug) {
					Logger.error(this.getClass(), "无打印机！请检查设备！");
					Logger.error(this.getClass(), "No printer!Please check the equipment!");
				}
			}
		}

		IntentFilter printerFilter = new IntentFilter();
		printerFilter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
		printerFilter.addAction("com.pos.action.POS_PRINTER_READY");
		context.registerReceiver(printerReceiver, printerFilter);
		layoutPrinter = new LayoutPrinter(context);
	}

	/**
	 * Rejects a file name that resolves outside folder after canonicalization. The target's
	 * canonical path must start with the folder's canonical path plus a separator, so "../x.ttf"
	 * or the folder itself throws IllegalArgumentException, as does a path that cannot be
	 * resolved. A null name returns without any check.
	 */
	private static void checkInFolder(String folder, String name) {
		if (name == null) {
			return;
		}
		File base = new File(folder);
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = new File(base, name).getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("font path is outside " + folder + ": " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("font path cannot be resolved: " + name, e);
		}
	}

	/**
	 * Reads, edits and writes back the whole parameter set so that only the step-by-keystroke flag
	 * changes; needs a non-null printer.
	 */
	private void setStepByKey(boolean printStep) {
		PosPrinter.Parameters parameters = printer.getParameters();
		parameters.setPrintStepByKeyStroke(printStep ? 1 : 0);
		printer.setParameters(parameters);
	}

	/**
	 * Queues one JSON cell on the printer cache. Type 1 is text, type 2 takes the next bitmap from
	 * bitmaps, and types 3 and 4 print a bmp file whose path is the cell content. Cell alignments
	 * 5, 6 and 7 map to printer alignments 0 (left), 1 (center) and 2 (right), and unknown types
	 * add nothing.
	 */
	private void addCell(PrintCell cell, Bitmap[] bitmaps) {
		PosPrinter.Parameters param = printer.getParameters();

		switch (cell.getType()) {
			case 1: // 打印文本
				Logger.debug(this.getClass(), Logger.isDebug, "-------增加文本打印数据------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------Add text print data------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------设置字体大小:" + cell.getSize());
				Logger.debug(this.getClass(), Logger.isDebug, "-------Set font size:" + cell.getSize());
				// setParameters runs before each add below, so the size, effect and alignment
				// chosen here apply to this cell's content.
				param.setFontSize(cell.getSize());
				DataVerify.a().g(cell.getSize() * 4 / 3);

				Logger.debug(this.getClass(), Logger.isDebug, "-------增加文本打印数据1------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------Add text print data1------");
				Logger.debug(this.getClass(), Logger.isDebug, "加粗 = " + cell.isBold());
				Logger.debug(this.getClass(), Logger.isDebug, "bold = " + cell.isBold());
				Logger.debug(this.getClass(), Logger.isDebug, "斜体 = " + cell.isItalic());
				Logger.debug(this.getClass(), Logger.isDebug, "italics= " + cell.isItalic());
				// Font effect codes: 3 for bold italic, 1 for bold, 2 for italic, 0 for neither.
				if (cell.isBold() && cell.isItalic()) {
					Logger.debug(this.getClass(), Logger.isDebug, "加粗斜体 ");
					Logger.debug(this.getClass(), Logger.isDebug, "Bold italic ");
					param.setFontEffet(3);
				} else {
					if (cell.isBold() && !cell.isItalic()) {
						Logger.debug(this.getClass(), Logger.isDebug, "加粗");
						Logger.debug(this.getClass(), Logger.isDebug, "bold");
						param.setFontEffet(1);
					} else {
						if (cell.isItalic() && !cell.isBold()) {
							Logger.debug(this.getClass(), Logger.isDebug, "斜体");
							Logger.debug(this.getClass(), Logger.isDebug, "italic");
							param.setFontEffet(2);
						} else {
							Logger.debug(this.getClass(), Logger.isDebug, "正常");
							Logger.debug(this.getClass(), Logger.isDebug, "normal");
							param.setFontEffet(0);
						}

					}
				}

				// Any alignment other than 6 or 7, unknown values included, prints the text
				// left-aligned.
				switch (cell.getAlign()) {
					case 6:
						param.setPrintAlign(1);
						printer.setParameters(param);
						printer.addTextToCurCache(cell.getContent());
						Logger.debug(this.getClass(), Logger.isDebug, "center");
						break;
					case 7:
						param.setPrintAlign(2);
						printer.setParameters(param);
						printer.addTextToCurCache(cell.getContent());
						Logger.debug(this.getClass(), Logger.isDebug, "right");
						break;
					case 5:
					default:
						param.setPrintAlign(0);
						printer.setParameters(param);
						printer.addTextToCurCache(cell.getContent());
						Logger.debug(this.getClass(), Logger.isDebug, "left");
						break;
				}
				break;

			case 2: //打印JPG存储图片
				Logger.debug(this.getClass(), Logger.isDebug, "-------增加JPG图片数据------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------Add JPG image data------");
				// A missing or null bitmap at the current index skips the cell without advancing
				// jpgIndex, so the next image cell tries the same slot.
				if (jpgIndex >= bitmaps.length || bitmaps[jpgIndex] == null) {
					break;
				}
				// Incremented before use, so the first bitmap is saved as jpg1.bmp, the second as
				// jpg2.bmp, and so on.
				jpgIndex++;
				Bitmap bitmap = fixBitmapWidth(bitmaps[jpgIndex - 1]);
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				DataVerify.a().g(bitmapHeight * 4 / 3);

				BitmapConverter.saveBitmap(bitmap, "jpg" + jpgIndex + ".bmp");
				imagePath = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + jpgIndex + ".bmp";
				Logger.debug(this.getClass(), Logger.isDebug, "路径:" + imagePath + " 宽度为:" + bitmapWidth);
				Logger.debug(this.getClass(), Logger.isDebug, "path:" + imagePath + " width is:" + bitmapWidth);
				// Widths that are not a multiple of 8 are skipped; fixBitmapWidth normally rounds
				// the width to one, for example 100 becomes 96.
				if (bitmapWidth % 8 != 0) {
					break;
				}
				// Unlike text, an image cell whose alignment is not 5, 6 or 7 is not added at all.
				switch (cell.getAlign()) {
					case 6:
						param.setPrintAlign(1);
						printer.setParameters(param);
						printer.addBmpToCurCache(imagePath);
						break;
					case 7:
						param.setPrintAlign(2);
						printer.setParameters(param);
						printer.addBmpToCurCache(imagePath);
						break;
					case 5:
						param.setPrintAlign(0);
						printer.setParameters(param);
						printer.addBmpToCurCache(imagePath);
						break;
				}
				break;

			case 3: //打印一维码图片
				Logger.debug(this.getClass(), Logger.isDebug, "-------增加一维码图片数据------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------Add one-dimensional image data------");
				Logger.debug(this.getClass(), Logger.isDebug, "路径:" + cell.getContent() + " 宽度为:" + cell.getSize());
				Logger.debug(this.getClass(), Logger.isDebug, "path:" + cell.getContent() + " width is:" + cell.getSize());
				DataVerify.a().g(cell.getHeight() * 4 / 3);
				// For barcode and QR cells the size field is checked as the width: a size not
				// divisible by 8 drops the cell, and the content is used as the bmp path.
				if (cell.getSize() % 8 != 0) {
					break;
				}
				switch (cell.getAlign()) {
					case 6:
						param.setPrintAlign(1);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
					case 7:
						param.setPrintAlign(2);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
					case 5:
						param.setPrintAlign(0);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
				}
				break;

			case 4: //打印二维码
				Logger.debug(this.getClass(), Logger.isDebug, "-------增加二维码图片数据------");
				Logger.debug(this.getClass(), Logger.isDebug, "-------Add two-dimensional image data------");

				Logger.debug(this.getClass(), Logger.isDebug, "路径:" + cell.getContent() + " 宽度为:" + cell.getSize());
				Logger.debug(this.getClass(), Logger.isDebug, "path:" + cell.getContent() + " width is:" + cell.getSize());
				DataVerify.a().g(cell.getSize() * 4 / 3);
				if (cell.getSize() % 8 != 0) {
					break;
				}

				switch (cell.getAlign()) {
					case 6:
						param.setPrintAlign(1);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
					case 7:
						param.setPrintAlign(2);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
					case 5:
						param.setPrintAlign(0);
						printer.setParameters(param);
						printer.addBmpToCurCache(cell.getContent());
						break;
				}
				break;
		}
		Logger.debug(this.getClass(), Logger.isDebug, "添加数据成功");
		Logger.debug(this.getClass(), Logger.isDebug, "Add data success");
	}

	/**
	 * Caps the width at 384 pixels and scales the height by the same ratio, then makes the width a
	 * multiple of 8. Widths above 8 lose the remainder, smaller ones are padded up to 8, and the
	 * height moves by the same number of pixels. Example: 500x300 becomes 384x230 (300*384/500
	 * truncated), already divisible by 8; 100x50 becomes 96x46.
	 */
	private Bitmap fixBitmapWidth(Bitmap bitmap) {
		Logger.debug(this.getClass(), Logger.isDebug, "getFixedBitmap");

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Logger.debug(this.getClass(), Logger.isDebug, "原来width = " + width + " 原来height = " + height);
		Logger.debug(this.getClass(), Logger.isDebug, "The original width = " + width + " The original height = " + height);

		if (width > 384) {
			height = height * 384 / width;
			width = 384;
		}

		int fix = width % 8;
		if (fix != 0) {
			if (width > 8) {
				Logger.debug(this.getClass(), Logger.isDebug, "宽度大于8 缩放fix = " + fix);
				Logger.debug(this.getClass(), Logger.isDebug, "The width is greater than 8 to scale fix = " + fix);
				width -= fix;
				height -= fix;
			} else {
				Logger.warn(this.getClass(), Logger.isDebug, "图片宽度小于8，请确认图片是否存在异常");
				Logger.warn(this.getClass(), Logger.isDebug, "The image width is less than 8，please confirm whether the picture is abnormal");
				fix = 8 - fix;
				Logger.debug(this.getClass(), Logger.isDebug, "宽度小于8 扩大fix = " + fix);
				Logger.debug(this.getClass(), Logger.isDebug, "Width less than 8 expands fix = " + fix);
				width += fix;
				height += fix;
			}
			Logger.debug(this.getClass(), Logger.isDebug, "width = " + width);
			Logger.debug(this.getClass(), Logger.isDebug, "height = " + height);
		}
		// The height only changes together with the width, so checking the width alone decides
		// whether a scaled copy is made; otherwise the input bitmap is returned.
		if (width != bitmap.getWidth()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		return bitmap;
	}

	/**
	 * 走纸
	 */
	@JavascriptInterface
	public void PrintStep(int feeding) {
		// Feeds paper by the given amount through setPrintCtrlFeed; the feed-control variants
		// below return the SDK result to JavaScript unchanged.
		printer.setPrintCtrlFeed(feeding);
	}

	/**
	 * 走纸(指定黑标)
	 */
	@JavascriptInterface
	@Deprecated
	public int PrintStepByBlackTag(int feeding, int feedMode) {
		// Passes feeding and feedMode to the two-argument SDK overload.
		return printer.setPrintCtrlFeed(feeding, feedMode);
	}

	/**
	 * 走纸（最大值）
	 */
	@JavascriptInterface
	@Deprecated
	public int PrintStepByBlackTagMax(int feeding, int feedMode, int maxLen) {
		return printer.setPrintCtrlFeed(feeding, feedMode, maxLen);
	}

	/**
	 * 走纸(带走纸反馈)
	 */
	@JavascriptInterface
	@Deprecated
	public int PrintStepI(int feeding) {
		return printer.setPrintCtrlFeed(feeding);
	}

	/**
	 * Adds one line to the current job in the active mode. The checks require a non-null model and
	 * printer, type 0 (text, cast to TextPrintData) or 1 (image, cast to ImagePrintData), and
	 * alignment 0, 1 or 2; a model whose class does not match its type fails the cast with
	 * ClassCastException.
	 */
	@JavascriptInterface
	public void addPrintLine(final PrintItem printLineModel) {
		Logger.info(this.getClass(), "addPrintLine printType:" + printTypesettingType);
		checkNotNull(printLineModel, "print model");
		checkNotNull(printer, "mPosPrinter");
		checkIn(printLineModel.getType(), "print type", 0, 1);
		checkIn(printLineModel.getAlign(), "print align", 0, 1, 2);
		if (printTypesettingType == 0) {
			// Without a ready pin pad, each line is written to the printer cache at once; with it,
			// lines are collected in printDataList and only reach the printer in beginPrint.
			if (!PosCapabilities.getInstance().getPinPadReady()) {
				PosPrinter.Parameters param = printer.getParameters();
				switch (printLineModel.getType()) {
					case 1: //图片打印
						Logger.debug(this.getClass(), Logger.isDebug, "-------Add JPG image data------");
						ImagePrintData imageModel = (ImagePrintData) printLineModel;
						checkNotNull(imageModel.getBitmap(), "print bitmap");
						Bitmap bitmap = fixBitmapWidth(imageModel.getBitmap());
						Logger.debug(this.getClass(), Logger.isDebug, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
						DataVerify.a().g(bitmap.getHeight() * 4 / 3);
						if (imageSaver == null) {
							imageSaver = new BitmapConverter();
						}
						// Saves the fitted bitmap under a name built from jpgIndex and points
						// imagePath at that file for addBmpToCurCache.
						BitmapConverter.saveBitmap(bitmap, "jpg" + jpgIndex + ".bmp");
						imagePath = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + jpgIndex + ".bmp";
						Logger.debug(this.getClass(), Logger.isDebug, "path:" + imagePath);
						switch (imageModel.getAlign()) {
							case 1:
								param.setPrintAlign(1);
								break;
							case 2:
								param.setPrintAlign(2);
								break;
							case 0:
								param.setPrintAlign(0);
								break;
							default:
								// An alignment outside 0 to 2 returns before anything is queued.
								return;
						}
						printer.setParameters(param);
						printer.addBmpToCurCache(imagePath);
						break;
					case 0:
						TextPrintData textModel = (TextPrintData) printLineModel;
						checkNotNull(textModel.getText(), "print text");
						checkMin(textModel.getTextSize(), "text size", 0);

						Logger.debug(this.getClass(), Logger.isDebug, "-------text size >>" + textModel.getTextSize());
						param.setFontSize(textModel.getTextSize());
						DataVerify.a().g(textModel.getTextSize() * 4 / 3);
						Logger.debug(this.getClass(), Logger.isDebug, "bold = " + textModel.isBold());
						Logger.debug(this.getClass(), Logger.isDebug, "italics= " + textModel.isItalic());
						if (textModel.isBold() && textModel.isItalic()) {
							Logger.debug(this.getClass(), Logger.isDebug, "加粗斜体 ");
							Logger.debug(this.getClass(), Logger.isDebug, "Bold italic ");
							param.setFontEffet(3);
						} else {
							if (textModel.isBold() && !textModel.isItalic()) {
								Logger.debug(this.getClass(), Logger.isDebug, "加粗");
								Logger.debug(this.getClass(), Logger.isDebug, "bold");
								param.setFontEffet(1);
							} else {
								if (textModel.isItalic() && !textModel.isBold()) {
									Logger.debug(this.getClass(), Logger.isDebug, "斜体");
									Logger.debug(this.getClass(), Logger.isDebug, "italic");
									param.setFontEffet(2);
								} else {
									Logger.debug(this.getClass(), Logger.isDebug, "正常");
									Logger.debug(this.getClass(), Logger.isDebug, "normal");
									param.setFontEffet(0);
								}
							}
						}

						switch (textModel.getAlign()) {
							case 1:
								param.setPrintAlign(1);
								printer.setParameters(param);
								printer.addTextToCurCache(textModel.getText());
								Logger.debug(this.getClass(), Logger.isDebug, "center");
								break;
							case 2:
								param.setPrintAlign(2);
								printer.setParameters(param);
								printer.addTextToCurCache(textModel.getText());
								Logger.debug(this.getClass(), Logger.isDebug, "right");
								break;
							case 0:
							default:
								param.setPrintAlign(0);
								printer.setParameters(param);
								printer.addTextToCurCache(textModel.getText());
								Logger.debug(this.getClass(), Logger.isDebug, "left");
								break;
						}
						break;
				}
			} else {
				PosPrinter.Parameters param = printer.getParameters();
				switch (printLineModel.getType()) {
					case 1: //图片打印
						Logger.debug(this.getClass(), Logger.isDebug, "-------Add JPG image data------");
						ImagePrintData imageModel = (ImagePrintData) printLineModel;
						checkNotNull(imageModel.getBitmap(), "print bitmap");
						Bitmap bitmap = fixBitmapWidth(imageModel.getBitmap());
						Logger.debug(this.getClass(), Logger.isDebug, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
						DataVerify.a().g(bitmap.getHeight() * 4 / 3);
						if (imageSaver == null) {
							imageSaver = new BitmapConverter();
						}
						switch (imageModel.getAlign()) {
							case 1:
								param.setPrintAlign(1);
								// Each PrintData captures the printer, the parameters as set for
								// this line, and the fitted bitmap; nothing prints until
								// beginPrint passes the list to addBatchDataToCache.
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, bitmap));
								break;
							case 2:
								param.setPrintAlign(2);
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, bitmap));
								break;
							case 0:
								param.setPrintAlign(0);
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, bitmap));
								break;
							default:
								return;
						}
						break;
					case 0:
						TextPrintData textModel = (TextPrintData) printLineModel;
						checkNotNull(textModel.getText(), "print text");
						checkMin(textModel.getTextSize(), "text size", 0);

						Logger.debug(this.getClass(), Logger.isDebug, "-------text size >>" + textModel.getTextSize());
						param.setFontSize(textModel.getTextSize());
						DataVerify.a().g(textModel.getTextSize() * 4 / 3);
						Logger.debug(this.getClass(), Logger.isDebug, "bold = " + textModel.isBold());
						Logger.debug(this.getClass(), Logger.isDebug, "italics= " + textModel.isItalic());
						if (textModel.isBold() && textModel.isItalic()) {
							Logger.debug(this.getClass(), Logger.isDebug, "加粗斜体 ");
							Logger.debug(this.getClass(), Logger.isDebug, "Bold italic ");
							param.setFontEffet(3);
						} else {
							if (textModel.isBold() && !textModel.isItalic()) {
								Logger.debug(this.getClass(), Logger.isDebug, "加粗");
								Logger.debug(this.getClass(), Logger.isDebug, "bold");
								param.setFontEffet(1);
							} else {
								if (textModel.isItalic() && !textModel.isBold()) {
									Logger.debug(this.getClass(), Logger.isDebug, "斜体");
									Logger.debug(this.getClass(), Logger.isDebug, "italic");
									param.setFontEffet(2);
								} else {
									Logger.debug(this.getClass(), Logger.isDebug, "正常");
									Logger.debug(this.getClass(), Logger.isDebug, "normal");
									param.setFontEffet(0);
								}
							}
						}

						switch (textModel.getAlign()) {
							case 1:
								param.setPrintAlign(1);
								Logger.debug(this.getClass(), Logger.isDebug, "center");
								// Text entries carry the current parameters and the text, with the
								// boolean argument passed as true for every text line.
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, true, textModel.getText()));
								break;
							case 2:
								param.setPrintAlign(2);
								Logger.debug(this.getClass(), Logger.isDebug, "right");
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, true, textModel.getText()));
								break;
							case 0:
							default:
								param.setPrintAlign(0);
								Logger.debug(this.getClass(), Logger.isDebug, "left");
								printDataList.add(new PosPrinter.PrintData(Objects.requireNonNull(printer), param, true, textModel.getText()));
								break;
						}
						break;
				}
			}
		} else if (printTypesettingType == 1) {
			// Mode 1 sends each line to the PrintManager singleton right away; typesetConfig
			// carries the alignment and, for text, the format code.
			switch (printLineModel.getType()) {
				case 1: //图片打印
					Logger.debug(this.getClass(), Logger.isDebug, "-------增加JPG图片数据------");
					Logger.debug(this.getClass(), Logger.isDebug, "-------Add JPG image data------");
					ImagePrintData imageModel = (ImagePrintData) printLineModel;
					checkNotNull(imageModel.getBitmap(), "print bitmap");
					// The original bitmap is what PrintManager prints; the fitted copy only feeds
					// the height value computed below.
					Bitmap oldBitmap = imageModel.getBitmap();
					Bitmap bitmap = fixBitmapWidth(oldBitmap);
					Logger.debug(this.getClass(), Logger.isDebug, "图片宽:" + bitmap.getWidth() + " 图片高:" + bitmap.getHeight());
					Logger.debug(this.getClass(), Logger.isDebug, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
					DataVerify.a().g(bitmap.getHeight() * 4 / 3);
					// An alignment other than 0 to 2 leaves typesetConfig's previous alignment in
					// place.
					switch (imageModel.getAlign()) {
						case 1:
							typesetConfig.setAlign(1);
							break;
						case 2:
							typesetConfig.setAlign(2);
							break;
						case 0:
							typesetConfig.setAlign(0);
							break;
					}
					DataVerify.a().g(oldBitmap.getHeight());
					PrintManager.getInstance().printBitmap(oldBitmap, typesetConfig);

					break;
				case 0:
					TextPrintData textModel = (TextPrintData) printLineModel;
					checkNotNull(textModel.getText(), "print text");
					checkMin(textModel.getTextSize(), "text size", 0);

					Logger.debug(this.getClass(), Logger.isDebug, "-------text size >>" + textModel.getTextSize());
					DataVerify.a().g(textModel.getTextSize() * 4 / 3);

					Logger.debug(this.getClass(), Logger.isDebug, "bold = " + textModel.isBold());
					Logger.debug(this.getClass(), Logger.isDebug, "italics= " + textModel.isItalic());
					// Format codes by size and bold: 24 or more gives 2 (12 if bold), 18 to 23
					// gives 1 (11 if bold), and below 18 gives 0 (10 if bold). Example: size 20
					// with bold becomes 11. Italic has no effect in this mode.
					if (textModel.getTextSize() >= 24) { // 大号字体
						if (textModel.isBold()) { // 开启了加粗模式
							typesetConfig.setFormat(12);
						} else {
							typesetConfig.setFormat(2);
						}
					} else if (textModel.getTextSize() >= 18) { // 中号字体
						if (textModel.isBold()) { // 开启了加粗模式
							typesetConfig.setFormat(11);
						} else {
							typesetConfig.setFormat(1);
						}
					} else { // 小号字体
						if (textModel.isBold()) { // 开启了加粗模式
							typesetConfig.setFormat(10);
						} else {
							typesetConfig.setFormat(0);
						}
					}
					switch (textModel.getAlign()) {
						case 1:
							typesetConfig.setAlign(1);
							break;
						case 2:
							typesetConfig.setAlign(2);
							break;
						case 0:
							typesetConfig.setAlign(0);
							break;
					}
					PrintManager.getInstance().printText(textModel.getText(), typesetConfig);
					break;
			}
		} else {
			// Mode 2 only collects the lines; the LayoutPrinter turns them into one bitmap when
			// beginPrint runs.
			if (layoutPrinter == null) {
				layoutPrinter = new LayoutPrinter(context);
			}
			switch (printLineModel.getType()) {
				case 1: //图片打印
					layoutPrinter.addImage((ImagePrintData) printLineModel);
					break;
				case 0:
					layoutPrinter.addText((TextPrintData) printLineModel);
					break;
			}
		}
	}

	/**
	 * 开启打印
	 */

	@JavascriptInterface
	public void beginPrint(PrintCallback printCallback) {
		// Starts the job prepared by addPrintLine and stores printCallback for the events that
		// follow. Mode 0 prints the cache, after loading printDataList when the pin pad is ready.
		// Mode 1 starts PrintManager. Mode 2 renders the layout asynchronously and prints it from
		// the callback.
		Logger.info(this.getClass(), "printType:" + printTypesettingType);
		try {
			// On models whose name contains the checked string and that report a battery, a level
			// below 15 reports -40006 to the given callback and returns before the callback is
			// stored or anything prints; any exception from the battery query is printed and
			// printing goes on.
			if (Build.MODEL.contains("P8000") && ServiceManager.getInstence().getBattery() != null) {
				int battery = ServiceManager.getInstence().getBattery().getLevel();
				Logger.info(this.getClass(), "BatteryInfo:" + ServiceManager.getInstence().getBattery().toString());
				if (battery < 15) { // 当电量小于15%时，暂停打印返回电池低电量错误码
					printCallback.onError(-40006, null);
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.printCallback = printCallback;

		if (printTypesettingType == 0) {
			// onStart fires before print is called, so the caller sees the start even when the
			// printer then reports an error.
			printerListener.onStart();
			printer.setOnEventListener(eventListener);
			Logger.info(this.getClass(), "list_printData size" + printDataList.size());
			Logger.info(this.getClass(), "Property.getInstance().ifSupportPrintOptimization()：" + PosCapabilities.getInstance().getPinPadReady());
			if (PosCapabilities.getInstance().getPinPadReady()) {
				// The list is not emptied after loading; cleanCache clears it before the next job.
				if (printDataList != null && printDataList.size() > 0) {
					printer.addBatchDataToCache(printDataList);
				}
			}
			printer.print();
		} else if (printTypesettingType == 1) {
			PrintManager.getInstance().startPrint(this.printCallback);
		} else {
			// buildBitmap answers through this callback; a null bitmap or a failed byte conversion
			// reports -40005 without calling onStart.
			layoutPrinter.buildBitmap(new LayoutPrinter.LayoutCallback() {
				@Override
				public void onBitmap(Bitmap bitmap) {
					if (bitmap == null) {
						onBitmapError();
						return;
					}
					// Kept for later reads; cleanCache sets it back to 0.
					pixelHeight = bitmap.getHeight();
					Logger.info(this.getClass(), "printPixelheight:" + pixelHeight);
					byte[] data = BitmapConverter.toBytes(bitmap, false);
					if (data != null) {
						printerListener.onStart();
						printer.setOnEventListener(eventListener);
						printer.addRawDataToCache(data);
						printer.print();
					} else {
						onBitmapError();
					}
				}

				public void onBitmapError() {
					printerListener.onError(-40005, "PrinterLayout get bitmap error!");
				}
			});
		}
	}

	/**
	 * 清除缓存
	 */
	@JavascriptInterface
	public void cleanCache() {
		// Resets state between jobs for the active mode. Mode 0 empties the printer cache, the
		// batch list and jpgIndex. Mode 2 removes the layout views, zeroes its line and bottom
		// space, and empties the printer cache. Mode 1 resets PrintManager. pixelHeight is zeroed
		// in every mode.
		Logger.info(this.getClass(), "cleanCache printType:" + printTypesettingType);
		try {
			checkNotNull(printer, "mPosPrinter");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pixelHeight = 0;
		if (printTypesettingType == 0) {
			printer.cleanCache();
			printDataList.clear();
			jpgIndex = 0;
		} else if (printTypesettingType == 2) {
			if (layoutPrinter != null) {
				layoutPrinter.removeAllViews();
				layoutPrinter.setLineSpace(0);
				layoutPrinter.setBottomSpace(0);
			}
			printer.cleanCache();
		} else {
			PrintManager.getInstance().reset();
		}

	}

	@JavascriptInterface
	@Deprecated
	public PosPrinter.Parameters getParameters() {
		// In modes 0 and 2, returns the printer's parameters as they are. In mode 1, it starts
		// from them and overwrites font size, effect, alignment and line space from typesetConfig,
		// reversing the mapping setParameters uses.
		if (printTypesettingType == 0 ||
				printTypesettingType == 2) {
			return printer.getParameters();
		} else {
			PosPrinter.Parameters param = printer.getParameters();
			// Format codes map back to size 24, 18 or 12, with effect 1 for the bold codes 12, 11
			// and 10 and 0 otherwise; an unknown code gives 18 normal. Example: format 11 reads
			// back as size 18, effect 1, so a bold-italic request reads back as bold only.
			switch (typesetConfig.getFormat()) {
				case 2:
					param.setFontSize(24);
					param.setFontEffet(0);
					break;
				case 12:
					param.setFontSize(24);
					param.setFontEffet(1);
					break;
				case 1:
					param.setFontSize(18);
					param.setFontEffet(0);
					break;
				case 11:
					param.setFontSize(18);
					param.setFontEffet(1);
					break;
				case 0:
					param.setFontSize(12);
					param.setFontEffet(0);
					break;
				case 10:
					param.setFontSize(12);
					param.setFontEffet(1);
					break;
				default:
					param.setFontSize(18);
					param.setFontEffet(0);
					break;
			}

			switch (typesetConfig.getAlign()) {
				case 1:
					param.setPrintAlign(1);
					break;
				case 2:
					param.setPrintAlign(2);
					break;
				case 0:
				default:
					param.setPrintAlign(0);
					break;
			}

			param.setLineSpace(typesetConfig.getLinespace());

			return param;
		}
	}

	/**
	 * 获取打印排版类型
	 */
	@JavascriptInterface
	public int getPrintTypesettingType() {
		return printTypesettingType;
	}

	/**
	 * Internal event sink implemented only by printerListener, so all modes share one route to
	 * printCallback.
	 */
	private interface PrinterListener {
		void onStart();

		void onFinish();

		void onError(int code, String message);
	}

	/**
	 * 打印
	 */
	@JavascriptInterface
	@Deprecated
	public void print(final String content, final Bitmap[] bitmaps, final PrintCallback payPrintCallback) {
		// Runs the JSON job on a new thread so the JavaScript call returns at once.
		// Step-by-keystroke is switched off first; eventListener switches it back on when the job
		// ends, and the JSON error branch does so on a parse failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setStepByKey(false);
				printCallback = payPrintCallback;

				// One JSON job at a time: the cells go through the process-wide PrintCellList and
				// the bridge's jpgIndex.
				synchronized (PrintCellList.class) {
					try {
						// Mode 1 skips the JSON cell path: PrintBuilder lays content and bitmaps
						// out using typesetConfig, and PrintManager prints and reports to the
						// stored callback.
						if (printTypesettingType == 1) {
							PrintBuilder printBuilder = new PrintBuilder(content, bitmaps);
							printBuilder.buildAll(typesetConfig);
							PrintManager.getInstance().startPrint(printCallback);
							return;
						}

						jsonData = new JSONObject(content);
						Logger.debug(this.getClass(), Logger.isDebug, "-------获取打印单元数据------");
						Logger.debug(this.getClass(), Logger.isDebug, "-------Gets the print cell data------");
						// The content must hold an array named spos; a missing key or malformed
						// JSON throws JSONException and ends in the catch with -40005. Each
						// element becomes a PrintCell tagged with its index.
						JSONArray printCellsArray = jsonData.getJSONArray("spos");
						for (int i = 0; i < printCellsArray.length(); i++) {
							Logger.debug(this.getClass(), Logger.isDebug, "获取第" + (i + 1) + "JSON数据");
							Logger.debug(this.getClass(), Logger.isDebug, "Get the " + (i + 1) + " JSON data");
							PrintCellList.add(new PrintCell(printCellsArray.getJSONObject(i), i));
						}

						// 打印内容
						Logger.debug(this.getClass(), Logger.isDebug, "-------开始打印数据------");
						Logger.debug(this.getClass(), Logger.isDebug, "-------Start printing data------");
						// The cache is emptied before queueing so leftover data from an earlier
						// job does not print, and the listener is set before print so the end
						// events reach this bridge.
						printer.cleanCache();
						printer.setOnEventListener(eventListener);
						for (int i = 0; i < PrintCellList.size(); i++) {
							Logger.debug(this.getClass(), Logger.isDebug, "组织第" + (i + 1) + "条打印数据");
							Logger.debug(this.getClass(), Logger.isDebug, "Organizing the " + (i + 1) + " print data");
							addCell(PrintCellList.get(i), bitmaps);
						}
						// Clearing the shared list and jpgIndex here, before print, leaves both
						// ready for the next job while the printer works through the cache.
						PrintCellList.clear();
						jpgIndex = 0;
						Logger.debug(this.getClass(), Logger.isDebug, "-------onStart()------");
						printerListener.onStart();

						Logger.debug(this.getClass(), Logger.isDebug, "-------组织feedline------");
						Logger.debug(this.getClass(), Logger.isDebug, "-------Organization feedline------");
						// Always three newlines plus bottomFeedLines more; with 2, the tail is
						// five newlines, queued as text after the cells.
						feedText = "\n\n\n";
						for (int i = 0; i < bottomFeedLines; i++) {
							feedText += "\n";
						}
						printer.addTextToCurCache(feedText);

						Logger.debug(this.getClass(), Logger.isDebug, "-------Print()------");
						printer.print();
					} catch (JSONException e) {
						e.printStackTrace();
						PrintCellList.clear();
						setStepByKey(true);
						printerListener.onError(-40005, "Print content error: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * 打印底部空行
	 */
	@JavascriptInterface
	@Deprecated
	public void printBottomFeedLine(int feedlines) {
		this.bottomFeedLines = feedlines;
	}

	/**
	 * 无走纸打印
	 */
	@JavascriptInterface
	@Deprecated
	public void printNoFeed(final String content, final Bitmap[] bitmaps, final PrintCallback payPrintCallback) {
		// Same JSON job as print, but no feed newlines are queued after the cells, so
		// bottomFeedLines has no effect here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setStepByKey(false);
				printCallback = payPrintCallback;

				// One JSON job at a time: the cells go through the process-wide PrintCellList and
				// the bridge's jpgIndex.
				synchronized (PrintCellList.class) {
					try {
						if (printTypesettingType == 1) {
							PrintBuilder printBuilder = new PrintBuilder(content, bitmaps);
							printBuilder.buildAll(typesetConfig);
							PrintManager.getInstance().startPrint(printCallback);
							return;
						}
						jsonData = new JSONObject(content);
						Logger.debug(this.getClass(), Logger.isDebug, "-------获取打印单元数据------");
						Logger.debug(this.getClass(), Logger.isDebug, "-------Gets the print cell data------");
						JSONArray printCellsArray = jsonData.getJSONArray("spos");
						for (int i = 0; i < printCellsArray.length(); i++) {
							Logger.debug(this.getClass(), Logger.isDebug, "获取第" + (i + 1) + "JSON数据");
							Logger.debug(this.getClass(), Logger.isDebug, "Get the " + (i + 1) + " JSON data");
							PrintCellList.add(new PrintCell(printCellsArray.getJSONObject(i), i));
						}

						// 打印内容
						Logger.debug(this.getClass(), Logger.isDebug, "-------开始打印数据------");
						Logger.debug(this.getClass(), Logger.isDebug, "-------Start printing data------");
						printer.cleanCache();
						printer.setOnEventListener(eventListener);
						for (int i = 0; i < PrintCellList.size(); i++) {
							Logger.debug(this.getClass(), Logger.isDebug, "组织第" + (i + 1) + "条打印数据");
							Logger.debug(this.getClass(), Logger.isDebug, "Organizing the " + (i + 1) + " print data");
							addCell(PrintCellList.get(i), bitmaps);
						}
						PrintCellList.clear();
						jpgIndex = 0;
						Logger.debug(this.getClass(), Logger.isDebug, "-------onStart()------");
						printerListener.onStart();

						Logger.debug(this.getClass(), Logger.isDebug, "-------Print()------");
						printer.print();
					} catch (JSONException e) {
						e.printStackTrace();
						PrintCellList.clear();
						setStepByKey(true);
						printerListener.onError(-40005, "Print content error: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * 设置打印文本
	 */
	@JavascriptInterface
	@Deprecated
	public void printText(String strValue) {
		// Sends the text straight to the SDK's printText, outside the three typesetting modes.
		printer.printText(strValue);
	}

	/**
	 * 查询是否有纸
	 */
	@JavascriptInterface
	public boolean queryIfHavePaper() {
		// Queries printer 0's info on every call; any positive mHavePaper counts as paper present.
		PosPrinterInfo printerInfo = new PosPrinterInfo();
		PosPrinter.getPrinterInfo(0, printerInfo);

		if (printerInfo.mHavePaper > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 刷新回调
	 */
	@JavascriptInterface
	public void refreshCallBack(PrintCallback printCallback) {
		// Replaces the callback for later events without starting or changing any job.
		this.printCallback = printCallback;
	}

	/**
	 * 设置打印尾部空行
	 */
	@JavascriptInterface
	@Deprecated
	public void setBottomFeedLine(int feedlines) {
		// Writes the same field as printBottomFeedLine; only print reads it.
		this.bottomFeedLines = feedlines;
	}

	/**
	 * 设置字体大小
	 */
	@JavascriptInterface
	@Deprecated
	public void setFontSize(int textsize) {
		// Writes the size straight to the printer in every mode, so in mode 1 typesetConfig does
		// not pick it up.
		checkNotNull(printer, "mPosPrinter");

		PosPrinter.Parameters param = printer.getParameters();
		param.setFontSize(textsize);
		printer.setParameters(param);
	}

	/**
	 * 设置打印两行文字间的空行数。
	 *
	 * @param line 空行数
	 */
	@JavascriptInterface
	public void setLineSpace(int line) {
		Logger.info(this.getClass(), "setLineSpace printType:" + printTypesettingType);
		Logger.info(this.getClass(), "setLineSpace line:" + line);
		// Line space goes where the active mode reads it: printer parameters in mode 0,
		// typesetConfig in mode 1, and the LayoutPrinter (created if missing) in mode 2.
		if (printTypesettingType == 0) {
			PosPrinter.Parameters parameters = printer.getParameters();
			parameters.setLineSpace(line);
			printer.setParameters(parameters);
		} else if (printTypesettingType == 1) {
			typesetConfig.setLinespace(line);
		} else {
			if (layoutPrinter == null) {
				layoutPrinter = new LayoutPrinter(context);
			}
			layoutPrinter.setLineSpace(line);
		}
	}

	/**
	 * 设置Parameters打印参数，（重写Cpp排版方式）
	 */
	@JavascriptInterface
	@Deprecated
	public void setParameters(PosPrinter.Parameters parameters) {
		// Modes 0 and 2 pass the parameters to the printer unchanged. Mode 1 translates them into
		// typesetConfig: the size picks the format band as in addPrintLine, effect 1 or 3 counts
		// as bold, alignment 0 to 2 is copied while any other value keeps the old one, and line
		// space is copied. Example: size 20 with effect 3 becomes format 11.
		if (printTypesettingType != 0 &&
				printTypesettingType != 2) {
			if (parameters.getFontSize() >= 24) { // 大号字体
				if (parameters.getFontEffet() == 3 ||
						parameters.getFontEffet() == 1) { // 开启了加粗模式
					typesetConfig.setFormat(12);
				} else {
					typesetConfig.setFormat(2);
				}
			} else if (parameters.getFontSize() >= 18) { // 中号字体
				if (parameters.getFontEffet() == 3 ||
						parameters.getFontEffet() == 1) { // 开启了加粗模式
					typesetConfig.setFormat(11);
				} else {
					typesetConfig.setFormat(1);
				}
			} else { // 小号字体
				if (parameters.getFontEffet() == 3 ||
						parameters.getFontEffet() == 1) { // 开启了加粗模式
					typesetConfig.setFormat(10);
				} else {
					typesetConfig.setFormat(0);
				}
			}
			switch (parameters.getPrintAlign()) {
				case 1:
					typesetConfig.setAlign(1);
					break;
				case 2:
					typesetConfig.setAlign(2);
					break;
				case 0:
					typesetConfig.setAlign(0);
			}
			typesetConfig.setLinespace(parameters.getLineSpace());
		} else {
			printer.setParameters(parameters);
		}
	}

	/**
	 * 设置打印字体
	 */
	@JavascriptInterface
	public void setPrintFont(String fontPath) {
		// Sets a font file from /system/fonts/ on the printer in mode 0 or on the LayoutPrinter in
		// mode 2. Any exception from the checks, including checkInFolder rejecting a name outside
		// the folder, is caught and printed, and the font stays unchanged.
		Logger.info(this.getClass(), "print typesetting type:" + printTypesettingType);
		Logger.info(this.getClass(), "fontname:" + fontPath);
		checkNotNull(printer, "mPosPrinter");
		try {
			checkIn(printTypesettingType, "print typesetting type", 0, 2);
			checkInFolder("/system/fonts/", fontPath);
			if (printTypesettingType == 0) {
				PosPrinter.Parameters param = printer.getParameters();
				param.setFontName("/system/fonts/" + fontPath);
				printer.setParameters(param);
			} else if (printTypesettingType == 2) {
				if (layoutPrinter != null) {
					layoutPrinter.setFontPath("/system/fonts/" + fontPath);
				} else {
					layoutPrinter = new LayoutPrinter(context);
					layoutPrinter.setFontPath("/system/fonts/" + fontPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置字体（从assets目录中复制拷贝字库到设备中并设置）
	 */
	@JavascriptInterface
	public void setPrintFontByAsserts(String fontPath) {
		// Unlike setPrintFont, exceptions from these checks reach the caller. The asset of the
		// same name is copied into /sdcard/fonts/ before the font is pointed at the copy: on the
		// printer in mode 0, on the LayoutPrinter in mode 2. Mode 1 does nothing after the checks.
		checkNotNull(printer, "mPosPrinter");
		checkIn(printTypesettingType, "print typesetting type", 0, 2);
		checkInFolder("/sdcard/fonts/", fontPath);
		if (printTypesettingType == 0) {
			FontAssetCopier.copyAsset(context, fontPath, "/sdcard/fonts/", fontPath);
			PosPrinter.Parameters parameters = printer.getParameters();
			parameters.setFontName("/sdcard/fonts/" + fontPath);
			printer.setParameters(parameters);
		} else if (printTypesettingType == 2) {
			FontAssetCopier.copyAsset(context, fontPath, "/sdcard/fonts/", fontPath);
			if (layoutPrinter == null) {
				layoutPrinter = new LayoutPrinter(context);
			}
			layoutPrinter.setFontPath("/sdcard/fonts/" + fontPath);
		}

	}

	/**
	 * Cpp排版选择字体
	 */
	@Deprecated
	@JavascriptInterface
	public void setPrintFontForCppTypesetting(int fontType) {
		checkEquals(printTypesettingType, "print typesetting type", 1);
		checkIn(fontType, "font type", 0, 1, 2);
		// The mode test repeats the check, so the font type only ever reaches typesetConfig in
		// mode 1.
		if(printTypesettingType == 1){
			typesetConfig.setFontType(fontType);
		}
	}

	/**
	 * 设置打印浓度
	 */
	@JavascriptInterface
	public void setPrintGray(int printGray) {
		Logger.info(this.getClass(), "setPrintGray printType:" + printTypesettingType);
		Logger.info(this.getClass(), "setLineSpace gray:" + printGray);
		checkNotNull(printer, "mPosPrinter");
		// Modes 0 and 2 set print gray on the printer; mode 1 passes the same number to
		// PrintManager.setSpeed.
		if (printTypesettingType == 0 || printTypesettingType == 2) {
			PosPrinter.Parameters parameters = printer.getParameters();
			parameters.setPrintGray(printGray);
			printer.setParameters(parameters);
		} else {
			PrintManager.getInstance().setSpeed(printGray);
		}
	}

	/**
	 * 设置打印排版类型
	 */
	@JavascriptInterface
	public void setPrintTypesettingType(int typesettingType) {
		Logger.info(this.getClass(), "setPrintTypesettingType printType:" + typesettingType);
		// A request for 1 only takes effect when PosCapabilities reports the print library
		// present; otherwise any non-zero request falls back to 2. Example: 1 without the library
		// gives 2, while 0 always gives 0.
		checkIn(typesettingType, "print type", 0, 1, 2);
		if (typesettingType == 1 &&
				PosCapabilities.getInstance().getPrintLibExist()) {
			this.printTypesettingType = 1;
		} else if (typesettingType != 0) {
			this.printTypesettingType = 2;
		} else {
			this.printTypesettingType = 0;
		}
	}
}
