/*
 * Drives continuous decoding for the scan screen, split between the main thread and a private
 * decode thread. The constructor starts the preview and asks the camera for one frame addressed to
 * the decode thread. decode rotates that frame, decodes it inside the screen's crop rectangle, and
 * posts success or failure back to this handler on the main thread. handleMessage passes a success
 * on to the screen and in every case requests the next frame, so only one frame is in flight at a
 * time. The camera must already be open when this is constructed.
 */
package capture;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.scan.BarcodeScanActivity;
import camera.CameraManager2;
import result.ScanResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan screen's decoding: starts the preview, decodes one frame at a time inside the
 * screen's crop rectangle on a worker thread, and hands each code found to the screen
 * (handleDecodeResult), decoding on until quit. Decode mode bits: 0x100 one-dimensional codes,
 * 0x200 QR codes.
 */
public final class CaptureHandler extends Handler {

    /**
     * The mode bits are ORed together, so 0x300 enables both kinds of code.
     */
    private static final int BARCODE_MODE = 0x100;
    private static final int QRCODE_MODE = 0x200;
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final BarcodeScanActivity activity;
    private final CameraManager2 cameraManager;
    /**
     * Used only on the decode thread, one frame at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Read by handleMessage on the main thread and cleared by quit.
     */
    private boolean running = true;

    public CaptureHandler(BarcodeScanActivity activity, CameraManager2 cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // A mode with neither bit set, such as 0, leaves this format set empty.
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        // The thread must be started before getLooper, which waits for the thread's looper to
        // exist.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), msg -> {
            decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            return true;
        });
        // startPreview has no effect unless the camera is open, and in that case no frame is ever
        // requested.
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED) {
            // msg.getData() gives an empty Bundle here, because decode attaches none.
            activity.handleDecodeResult((ScanResult) msg.obj, msg.getData());
        }
        // Failures also reach this line, so the loop continues until quit.
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    /** Decodes a landscape frame turned upright, as the screen (and its crop rectangle) shows it. */
    private void decode(byte[] data, int width, int height) {
        // The rotated frame is height wide and width tall; only the first width*height bytes, the
        // luminance plane, are read.
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates 90 degrees clockwise: source pixel (x, y) lands in column height-1-y of
                // row x. In a 4x2 frame, (0, 0) goes to index 1 and (3, 1) to index 6.
                upright[x * height + height - y - 1] = data[x + y * width];
            }
        }
        Rect crop = activity.getCropRect();
        Result result = null;
        if (crop != null) {
            try {
                // Width and height are swapped because the data is now upright; the crop is taken
                // in the coordinates of this rotated frame.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                        upright, height, width, crop.left, crop.top, crop.width(), crop.height(), false))));
            } catch (ReaderException | IllegalArgumentException e) {
                // no code in this frame, or the crop lies outside it
            } finally {
                // Resetting clears the reader's state from this attempt, so the next frame starts
                // afresh.
                reader.reset();
            }
        }
        if (result != null) {
            // Posted to this handler, so the result reaches the screen on the main thread.
            obtainMessage(DECODE_SUCCEEDED, new ScanResult(result)).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    /** Stops the preview and the decoding; no result is handed on after this. */
    public void quit() {
        // Cleared first, so any message already queued is ignored even before it is removed.
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a frame that is being decoded to finish.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops outcomes posted by the decode thread before or during the join.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
