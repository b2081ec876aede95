/*
 * Holds one print frame. status is package-private, so within the print package only PrintQueue
 * sets it.
 */
package print;

/**
 * 打印队列项: raster rows (48 bytes each) for one block frame. The status is given by
 * {@link PrintQueue#next()}: 0 nothing ready yet, 1 a data frame, 2 the last frame of the job
 * (its data is null when the job had none).
 */
public class QueueItem {
	private byte[] data;
	private int lines;
	int status;

	public QueueItem(byte[] data, int lines) {
		this.data = data;
		this.lines = lines;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}
}
