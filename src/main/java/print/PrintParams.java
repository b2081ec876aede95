/*
 * Holds the settings for one print entry: format, alignment, line space, zoom, font type and a
 * no-feed flag. PrintBuilder changes one instance through the setters, and PrintManager stores a
 * copy per entry so each entry keeps the values it had when added.
 */
package print;

/**
 * 打印参数
 */
public class PrintParams {
	private int      format;
	private int      align;
	private int      linespace;
	private int      zoom;
	private int      fontType;
	private boolean  noFeed;

	/**
	 * Zoom and font type start at 0 and noFeed at false.
	 */
	public PrintParams(int format, int align, int linespace) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;

		this.zoom = 0;
		this.fontType = 0;
		this.noFeed = false;
	}

	/**
	 * Sets every field, so a copy made through it keeps them all.
	 */
	public PrintParams(int format, int align, int linespace, int zoom,
			int fontType, boolean noFeed) {
		super();
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = zoom;
		this.fontType = fontType;
		this.noFeed = noFeed;
	}

	/**
	 * All fields are primitives, so the copy shares nothing with this instance and later setter
	 * calls on either leave the other unchanged.
	 */
	public PrintParams copy() {
		return new PrintParams(this.format, this.align, this.linespace,
				this.zoom, this.fontType, this.noFeed);
	}

	public int getAlign() {
		return align;
	}

	public int getFontType() {
		return fontType;
	}

	public int getFormat() {
		return format;
	}

	public int getLinespace() {
		return linespace;
	}

	public int getZoom() {
		return zoom;
	}

	public boolean isNoFeed() {
		return noFeed;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	public void setFontType(int fontType) {
		this.fontType = fontType;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setLinespace(int linespace) {
		this.linespace = linespace;
	}

	@Override
	public String toString() {
		return "PrintParams [format=" + format + ", align=" + align
				+ ", linespace=" + linespace + ", zoom=" + zoom + ", fontType="
				+ fontType + ", NoFeed=" + noFeed + "]";
	}
}
