package nu.taltatia.bar.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import nu.ixvolin.mylibrary.screenshot.ScreenCapturer;

/**
 * Captures one screen frame through a media projection for this package's
 * TakeScreenshotActivity. The capture itself is done by the library's ScreenCapturer.
 */
public class ScreenshotCapture {
    private static ScreenshotCapture instance;
    private int width;
    private int height;

    private ScreenshotCapture() {
    }

    public static ScreenshotCapture getInstance() {
        if (instance == null) {
            instance = new ScreenshotCapture();
        }
        return instance;
    }

    public ScreenshotCapture setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Starts the capture with the consent result (resultCode, data). callback receives the first
     * frame with content, or null if the bitmap could not be made.
     */
    public void capture(Activity activity, int resultCode, Intent data, final ScreenshotCallback callback) {
        ScreenCapturer.getInstance().setSize(width, height).start(activity, resultCode, data,
                new ScreenCapturer.CaptureCallback() {
                    @Override
                    public void onCaptured(Bitmap bitmap) {
                        callback.onCaptured(bitmap);
                    }
                });
    }

    public interface ScreenshotCallback {
        void onCaptured(Bitmap bitmap);
    }
}
