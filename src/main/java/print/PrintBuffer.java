/*
 * Collects text and bitmap entries in call order, then on a background thread turns each into
 * bytes with DataCollecter and hands them to PrintQueue for PrintManager's sender thread. Entries
 * that are neither a String nor a Bitmap are skipped.
 */
package print;

import android.graphics.Bitmap;

import com.basewin.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * 打印缓冲区
 */public class PrintBuffer {
	 private List<PrintItem> items = null;

	 public PrintBuffer() {
		 items = new ArrayList<PrintItem>();
	 }

	 public void addBitmap(Bitmap bitmap, PrintParams params) {

		 items.add(new PrintItem(bitmap, params));

	 }

	 public void addText(String content, PrintParams params) {
		 items.add(new PrintItem(content, params));

	 }

	 public void clear() {
		 items.clear();
	 }

	 public void startProcessing() {
		 new Thread(new Runnable() {
			 public void run() {

				 for (int i = 0; i < items.size(); i++) {
					 PrintItem item = items.get(i);
					 byte[] bytes;
					 if (item.getContent() instanceof String) {
						 Logger.log(getClass(), Logger.enabled, "文字数据 ");
						 bytes = DataCollecter.collectText((String)item.getContent(), item.getParams());
						 Logger.log(getClass(), Logger.enabled, "添加文字数据 ");
						 // The second argument is the count of whole 48-byte blocks, the same
						 // count CommandFrame writes into the block byte.
						 PrintQueue.getInstance().add(new QueueItem(bytes,  bytes.length / 48));	

					 } else if (item.getContent() instanceof Bitmap) {
						 Logger.log(getClass(), Logger.enabled, "bitmap数据 ");
						 bytes = DataCollecter.collectBitmap((Bitmap)item.getContent(), item.getParams());
						 Logger.log(getClass(), Logger.enabled, "添加bitmap数据 ");
						 PrintQueue.getInstance().add(new QueueItem(bytes,  bytes.length / 48));
					 }
				 }
				 Logger.log(getClass(), Logger.enabled, "处理完毕，添加null ");
				 // A null entry follows the last item of every run, even when the buffer was
				 // empty.
				 PrintQueue.getInstance().add(null);
			 }
		 }).start();
	 }
 }
