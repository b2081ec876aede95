/*
 * Holds the text, size and style of one type 0 print line. setContent and setFontSize fill the
 * text and size, while bold and italic are only read here and keep their default false.
 */
package printmodel;

/**
 * 文本打印行: text with its size in dots and its style.
 */
public class TextPrintData extends PrintItem {

    private String text;
    private int textSize;
    private boolean bold;
    private boolean italic;

    public String getText() {
        return text;
    }

    public void setContent(String text) {
        this.text = text;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setFontSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }
}
