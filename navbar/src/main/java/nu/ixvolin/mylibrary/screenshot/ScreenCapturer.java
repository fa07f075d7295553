/*
 * Singleton that captures one screen frame; setSize must be called before start. start obtains a
 * media projection from the granted result and mirrors the screen into a virtual display backed by
 * an ImageReader, with this object as the listener. Frames whose bytes are all 0x00 or 0xFF are
 * dropped. The first frame with other content is copied into a bitmap, all resources are released,
 * and the callback receives the bitmap, or null if copying failed. The fields hold the state of
 * one capture at a time, and start releases any earlier capture first.
 */
package nu.ixvolin.mylibrary.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.nio.ByteBuffer;

import appsupport.CrashReporter;

// Captures one frame of the screen through a media projection.

public class ScreenCapturer implements ImageReader.OnImageAvailableListener {

    /**
     * Replaced on each start, so only the caller of the latest start receives the captured bitmap.
     */
    private CaptureCallback callback;
    private ImageReader imageReader;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Set by setSize and used both for the reader's buffers and for the size of the virtual
     * display.
     */
    private int screenWidth;
    private int screenHeight;
    private static ScreenCapturer instance;

    private ScreenCapturer(){

    }

    // Singleton method here to ensure that the instance is created only once
    public static ScreenCapturer getInstance() {

        if (instance == null) {
            instance = new ScreenCapturer();
        }

        return instance;

    }

    /**
     * Closes the reader, releases the display and stops the projection, nulling each one so a
     * repeated call does nothing. It runs before every new capture and again once a frame has been
     * delivered.
     */
    private void releaseResources(){

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }

        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }

    }

    public ScreenCapturer setSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        return this;
    }

    public ScreenCapturer start(Context context, int resultCode, Intent intent, CaptureCallback callback) {
        this.releaseResources();
        this.callback = callback;
        // RGBA_8888 uses 4 bytes per pixel, which matches the ARGB_8888 bitmap built in
        // onImageAvailable; the reader can hold up to 20 images at once.
        imageReader = ImageReader.newInstance(this.screenWidth, this.screenHeight, PixelFormat.RGBA_8888, 20);
        final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // The projection is always null here because releaseResources has just run, so a new
        // projection is fetched from resultCode and intent on every start.
        if (this.mediaProjection == null && mediaProjectionManager != null) {
            this.mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);
        }

        try {
            // If no projection was obtained, this call throws; the catch records the exception and
            // releases everything, and the callback is then never invoked.
            this.virtualDisplay = this.mediaProjection.createVirtualDisplay("Screenshotter", this.screenWidth, this.screenHeight, 50, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            // A null handler delivers onImageAvailable on the looper of the thread that called
            // start.
            this.imageReader.setOnImageAvailableListener(this, null);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            this.releaseResources();
        }

        return this;
    }

    // If an image is available on the image reader
    @Override
    public void onImageAvailable(ImageReader reader) {

        Image image = reader.acquireLatestImage();

        if (image == null) {
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        final Image.Plane stream = planes[0];
        boolean blankStream = true;

        ByteBuffer byteBuffer = stream.getBuffer();

        // Reads by absolute index, so the buffer position is not moved. A single byte other than 0
        // or 0xFF marks the frame as having content.
        for (int i = 0; i < byteBuffer.capacity(); i++) {
            final byte b = byteBuffer.get(i);
            if (b != 0 && b != -1) {
                blankStream = false;
                break;
            }
        }

        if (!blankStream) {

            // now we know the frame has real content

            // rewind the buffer before copying it
            byteBuffer.rewind();

            int pixelStride = stream.getPixelStride();
            int rowStride = stream.getRowStride();
            // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32. The
            // temporary bitmap is then 1080 + 32/4 = 1088 pixels wide so it can take whole padded
            // rows, and it is then cropped back to 1080.
            int rowPadding = rowStride - pixelStride * width;

            // Create bitmap
            Bitmap bitmap = null;

            try {
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(byteBuffer);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            } catch (Exception | Error e) {
                // record the failure and deliver null rather than a partial bitmap
                CrashReporter.recordException(new Exception(e));
                bitmap = null;
            }

            // Releasing here stops the projection and closes the reader before the callback runs,
            // so each start delivers at most one frame.
            this.releaseResources();

            image.close();

            if (this.callback != null) {
                this.callback.onCaptured(bitmap);
            }

        } else {
            // the frame is still blank
            image.close();
        }

    }

    public interface CaptureCallback {
        void onCaptured(Bitmap bitmap);
    }
}
