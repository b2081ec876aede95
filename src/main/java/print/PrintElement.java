/*
 * Reads one print element from JSON and converts its raw codes into values PrintBuilder uses: a
 * content-type code, an alignment code, a display size in dots and a bar code height. The same
 * size key means font size for txt, bar code width for one-dimension and QR side length for
 * two-dimension.
 */
package print;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印元素
 */
public class PrintElement {

	/**
	 * Raw size code; the default 2 gives 24 for text, 256 for a bar code and 156 for a QR code.
	 */
	private Integer              size = 2;      // 打印大小
	private String               contentType = "";   // 打印内容类型
	private String               content;       // 打印内容
	private String               position = "";      // 位置
	private int                  offset;       
	private int                  bold;          // 是否加粗
	private int                  italic;        // 是否斜体
	private int                  height;        // 一维码打印高度

	/**
	 * Each key is read on its own, so a missing or mistyped key only leaves that field at its
	 * default: size 2 (24-dot text), an empty content-type (printed as nothing) or position (left),
	 * null content, and 0.
	 */
	public PrintElement(JSONObject jsonObject) {
		
		try {
			contentType = jsonObject.getString("content-type");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			size = jsonObject.getInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			content = jsonObject.getString("content");
			Logger.log(getClass(), Logger.enabled, "获取的content为 = " + content);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			position = jsonObject.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			offset = jsonObject.getInt("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			bold = jsonObject.getInt("bold");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			italic = jsonObject.getInt("italic");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// content-type is read earlier, so for one-dimension a height code 1, 2 or 3 becomes 70,
		// 90 or 110 here; other codes give 70.
		try {
			height = jsonObject.getInt("height");
			if(contentType.equals("one-dimension")){
				height=barcodeHeight(height);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.log(getClass(), Logger.enabled, "content_type:" + contentType);
		Logger.log(getClass(), Logger.enabled, "size:" + size);
		Logger.log(getClass(), Logger.enabled, "content:" + content);
		Logger.log(getClass(), Logger.enabled, "position:" + position);
		Logger.log(getClass(), Logger.enabled, "offset:" + offset);
		Logger.log(getClass(), Logger.enabled, "bold:" + bold);
		Logger.log(getClass(), Logger.enabled, "height:" + height);
	}
	public int barcodeHeight(int barcodeSizeType){
		switch (barcodeSizeType) {
		case 1:
			return 70;
		case 2:
			return 90;
		case 3:
			return 110;
		}
		return 70;
	}
	/**
	 * Widths step by 128: 128, 256 and 384 for codes 1 to 3; other codes give 128.
	 */
	public int barcodeWidth(int barcodeSizeType){
		switch (barcodeSizeType) {
		case 1:
			return 128;
		case 2:
			return 256;
		case 3:
			return 384;
		}
		return 128;
	}
	
		/**
		 * Sides grow by 38, from 118 at code 1 to 384 at code 8; other codes give 118.
		 */
		public int qrCodeWidth(int codeSizeType) {
			switch (codeSizeType) {
			case 1:
				return 118;
			case 2:
				return 156;
			case 3:
				return 194;
			case 4:
				return 232;
			case 5:
				return 270;
			case 6:
				return 308;
			case 7:
				return 346;
			case 8:
				return 384;
			default:
				return 118;
			}
		}

	public boolean isBold() {
		if (bold == 1)
			return true;
		else
			return false;
	}
	
	public boolean isItalic() {
		return italic == 1;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Matches exactly and case-sensitively; anything else, including the empty default, gives 0.
	 */
	public int getContentTypeCode() {

		if (contentType.equals("txt")) {
			return 1;
		} else if (contentType.equals("jpg")) {
			return 2;
		}else if (contentType.equals("one-dimension")) {
			return 3;
		}else if (contentType.equals("two-dimension")) {
			return 4;
		}
		return 0;
	}

	/**
	 * A height of -1 becomes 50 only for types other than one-dimension, whose -1 was already
	 * mapped to 70.
	 */
	public int getHeight() {
		return height == -1 ? 50 : height;
	}

	/**
	 * Matches the end of position, so an empty position or any other value means left.
	 */
	public int getAlignCode() {
		if (position.endsWith("left"))
			return 5;
		else if (position.endsWith("center"))
			return 6;
		else if (position.endsWith("right"))
			return 7;
		return 5;
	}

	public int getDisplaySize() {
		
		// Text size codes 1 to 3 become 16, 24 and 36; other values pass through, so 16 stays 16
		// while 5 stays 5 and PrintBuilder handles it like 24.
		if(contentType.equals("txt")){
			if (size == 1)
				return 16;
			else if (size == 2)
				return 24;
			else if (size == 3)
				return 36;
			return size;
		}else if(contentType.equals("one-dimension")){
			return barcodeWidth(size);
		}else if (contentType.equals("two-dimension")) {
			return qrCodeWidth(size);
		}else {
			return size;
		}
		
	}
}
