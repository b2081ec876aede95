/*
 * Turns a JSON job into print entries: the constructor parses the text, and buildAll resets
 * PrintManager, reads each object of the spos array into a PrintElement, then appendElement maps
 * each one onto the shared PrintParams, adds its height to DataVerify's running total and passes
 * text or a bitmap to PrintManager's buffer. One params object is reused for all elements;
 * PrintManager copies it on each add, so later changes do not reach entries already added. Sending
 * happens only when PrintManager.startPrint is called.
 */
package print;

import android.graphics.Bitmap;

import barcode.QrCodeEncoder;

import com.basewin.verify.DataVerify;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印构造器
 */
public class PrintBuilder {
	private JSONObject      json     = null;
	private Bitmap[]        bitmaps  = null;
	/**
	 * Index of the next unused bitmap; each jpg element takes one in order, so bitmaps must hold
	 * at least as many entries as the JSON has jpg elements.
	 */
	private int             picCount = 0;
	private List<PrintElement> elements = null;

	public PrintBuilder(String jsonStr, Bitmap[] bitmaps) throws JSONException {

		try {
			this.json = new JSONObject(jsonStr);
			this.bitmaps = bitmaps;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 将打印数据一起加入队列中
	 */
	private void appendElement(PrintElement item, PrintParams params) {
		// Code 0, an unrecognised content-type, only logs and adds nothing to the buffer.
		switch (item.getContentTypeCode()) {
		//文本
		case 1:
			Logger.log(getClass(), Logger.enabled, "-------增加文本打印数据------");
			Logger.log(getClass(), Logger.enabled, "-------Add text print data------");
			
			int size = item.getDisplaySize();
			// Text size picks a format, with bold choosing the 10-based value; for example size
			// 36, bold, line space 10 gives format 12 and adds 32 + 10 = 42 to the height.
			switch (size) {
			//小字体
			case 16:
				if (item.isBold()) {
					params.setFormat(10);
				} else {
					params.setFormat(0);
				}
				DataVerify.getInstance().addHeight(16+params.getLinespace());
				break;
				//中字体
			case 24:
				if (!item.isBold()) {
					params.setFormat(1);
				} else {
					params.setFormat(11);
				}
				DataVerify.getInstance().addHeight(24+params.getLinespace());
				break;
				//大字体
			case 36:
				if (item.isBold()) {
					params.setFormat(12);
				} else {
					params.setFormat(2);
				}
				DataVerify.getInstance().addHeight(32+params.getLinespace());
				break;
			// Any other display size is handled like 24.
			default:
				if (!item.isBold()) {
					params.setFormat(1);
				} else {
					params.setFormat(11);
				}
				DataVerify.getInstance().addHeight(24+params.getLinespace());
				break;
			}
			
			//打印数据对齐方式
			switch (item.getAlignCode()) {
			// Alignment codes 5, 6 and 7 map to align 0, 1 and 2; getAlignCode returns only these,
			// so align is set for every element.
			case 5:
				params.setAlign(0);
				break;
			case 6:
				params.setAlign(1);
				break;
			case 7:
				params.setAlign(2);
				break;
			}
			PrintManager.getInstance().printText(item.getContent(), params);
			break;
			
			//一维码
		case 3:
			Logger.log(getClass(), Logger.enabled, "-------增加一维码打印数据------");
			Logger.log(getClass(), Logger.enabled, "-------Adding one-dimensional print data------");
			//打印数据对齐方式
			switch (item.getAlignCode()) {
			case 5:
				params.setAlign(0);
				break;
			case 6:
				params.setAlign(1);
				break;
			case 7:
				params.setAlign(2);
				break;
			}
			// The height is already in dots, mapped by PrintElement, and the width comes from
			// getDisplaySize.
			DataVerify.getInstance().addHeight(item.getHeight());
			// Format is not set for bitmap elements, so the entry keeps the format left by the
			// last text element or by the caller.
			PrintManager.getInstance().printBitmap(
					QrCodeEncoder.createBarcode(item.getContent(), item.getDisplaySize(),item.getHeight()), 
					params);
			break;
			
			//二维码
		case 4:
			Logger.log(getClass(), Logger.enabled, "-------增加二维码打印数据------");
			Logger.log(getClass(), Logger.enabled, "-------Adding two-dimensional print data------");
			//打印数据对齐方式
			switch (item.getAlignCode()) {
			case 5:
				params.setAlign(0);
				break;
			case 6:
				params.setAlign(1);
				break;
			case 7:
				params.setAlign(2);
				break;
			}

			// A QR code is square, so its side length is also the height added.
			DataVerify.getInstance().addHeight(item.getDisplaySize());
			PrintManager.getInstance().printBitmap(
					QrCodeEncoder.createQrCode(item.getContent(), item.getDisplaySize()), 
					params);
			break;	
			
			//图片
		case 2:
			Logger.log(getClass(), Logger.enabled, "-------增加JPG打印数据------");
			Logger.log(getClass(), Logger.enabled, "-------Adding JPG to print data------");
			
			//打印数据对齐方式
			switch (item.getAlignCode()) {
			case 5:
				params.setAlign(0);
				break;
			case 6:
				params.setAlign(1);
				break;
			case 7:
				params.setAlign(2);
				break;
			}
			DataVerify.getInstance().addHeight(bitmaps[picCount].getHeight());
			PrintManager.getInstance().printBitmap(this.bitmaps[this.picCount++],
					params);

			break;
			
			//无法获取打印类型
		case 0:
			Logger.log(getClass(), Logger.enabled, "-------增加未知打印数据------");
			Logger.log(getClass(), Logger.enabled, "-------Adding unknown print data------");
			break;
			
		}
	}

	/**
	 * 构造完整打印数据手写后台数据（包括文字和图片等）
	 */
	public void buildAll(PrintParams param) throws JSONException {
		// Reset runs first, so a parse failure below still leaves the earlier buffer and queue
		// cleared.
		PrintManager.getInstance().reset();
		try {
			this.elements = new ArrayList<PrintElement>();
			// All elements are parsed before any is queued; a missing spos array or an element that
			// is no object throws, with nothing queued.
			JSONArray arr = json.getJSONArray("spos");
			
			//构建PrintElement
			for (int i = 0; i < arr.length(); i++) {
				Logger.log(getClass(), Logger.enabled, "获取第" + (i + 1) + "JSON数据");
				Logger.log(getClass(), Logger.enabled, "Get the " + (i + 1) + " JSON data");
				this.elements.add(new PrintElement(arr.getJSONObject(i)));
			}
			
			//添加打印元素
			this.picCount = 0;
			for (int i = 0; i < this.elements.size(); i++) {
				appendElement(this.elements.get(i), param);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

	}
}
