/*
 * Process-wide producer/consumer buffer between the code that renders raster lines and the code
 * that sends print frames. All methods synchronize on the single instance, and add wakes a
 * consumer that is waiting in next. Entries are split into frames as they arrive, so next only
 * ever hands out whole frames. clear resets both the frames and the end mark before a new job.
 */
package print;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * 打印队列: PrintBuffer adds raster entries and then null for the end of the job; PrintManager
 * takes frames with next(). An entry is cut into frames of at most 127 lines, because the block
 * byte of a frame holds the line count in 7 bits.
 */
public class PrintQueue {
	private static final int MAX_LINES = 127;
	private static PrintQueue instance;

	private final LinkedList<QueueItem> items = new LinkedList<QueueItem>();
	private boolean ended = false;

	public static synchronized PrintQueue getInstance() {
		if (instance == null)
			instance = new PrintQueue();
		return instance;
	}

	public synchronized void add(QueueItem item) {
		if (item == null) {
			ended = true;
		} else {
			byte[] data = item.getData();
			// Each slice holds 127 rows of 48 bytes, 6096 bytes; e.g. 300 rows give slices of 127,
			// 127 and 46 rows, and a tail shorter than 48 bytes counts as 0 lines.
			for (int off = 0; off < data.length; off += MAX_LINES * 48) {
				byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + MAX_LINES * 48));
				items.add(new QueueItem(part, part.length / 48));
			}
		}
		// Wakes a waiting next, whether a frame or the end mark arrived.
		notifyAll();
	}

	public synchronized void clear() {
		items.clear();
		ended = false;
	}

	/**
	 * A frame is handed out once the next one (or the end) is known, so the last one can be marked
	 * with status 2. Waits up to 20 ms for that, else answers status 0.
	 */
	public synchronized QueueItem next() {
		if (items.size() < 2 && !ended) {
			try {
				// Waits at most 20 ms, only once; after a wake-up or a timeout, the check below
				// decides what is returned.
				wait(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		QueueItem item;
		if (items.size() > 1 || (ended && items.size() == 1)) {
			item = items.removeFirst();
			// Reaching here with one item requires ended, so status 2 marks only the true last
			// frame of a finished job.
			item.status = items.isEmpty() ? 2 : 1;
		} else {
			item = new QueueItem(null, 0);
			// Empty frame: status 2 ends a job whose frames are all sent, and status 0 tells the
			// caller to ask again.
			item.status = ended ? 2 : 0;
		}
		return item;
	}
}
