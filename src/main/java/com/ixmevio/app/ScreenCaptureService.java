/*
 * Captures a single screen frame and passes it to MainActivity. onStartCommand checks the action,
 * enters the foreground and turns the result code and data extras into a MediaProjection, then
 * posts captureOneFrame after a delay that depends on the device manufacturer. captureOneFrame
 * mirrors the screen into an ImageReader through a virtual display. The first image that arrives
 * is cropped into a Bitmap, the projection is released, and handFrame writes the frame as a PNG
 * and starts MainActivity with its path. The projection, display and reader are shared by these
 * steps and are cleared by release, which the projection's onStop callback, fail and onDestroy
 * also call.
 */
package com.ixmevio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Takes one frame of the current screen through MediaProjection and hands it to MainActivity. */
public final class ScreenCaptureService extends Service {
    static final String ACTION_CAPTURE = "com.ixmevio.app.SCREEN_CAPTURE";
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 2409;

    /**
     * The delayed capture, the image listener and the projection callback are all delivered on the
     * main looper, so these callbacks reach the three fields below from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the capture action ends at once; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        if (intent == null || !ACTION_CAPTURE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The foreground start comes before getMediaProjection because newer Android versions
        // require a running media projection foreground service before they hand out a projection.
        startInForeground();
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            projection = manager.getMediaProjection(intent.getIntExtra("result_code", 0), intent.getParcelableExtra("result_data"));
        } catch (RuntimeException refused) {
            projection = null;
        }
        if (projection == null) {
            fail("当前屏授权没打开，请再试一次。");
            return START_NOT_STICKY;
        }
        // If the projection is stopped before a frame arrives, onStop releases the display and
        // reader so nothing keeps mirroring the screen.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                release();
            }
        }, handler);
        // The capture waits this long after the projection is set up; onDestroy cancels it if the
        // service ends first.
        handler.postDelayed(this::captureOneFrame, ScreenCaptureRecoveryPolicy.startupDelayMs(Build.MANUFACTURER));
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "识别当前屏", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在读取当前屏幕")
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void captureOneFrame() {
        if (projection == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Room for two images lets acquireLatestImage skip an older buffered frame; the listener
        // captures width and height so the crop matches the size given to the virtual display.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(source -> {
            Image image = source.acquireLatestImage();
            // A null image means nothing new was ready; the listener waits for the next callback.
            if (image == null) return;
            // The bitmap is built before image.close because the plane buffer belongs to the
            // image; release then closes the reader, so no later frame reaches this listener.
            Bitmap frame = toBitmap(image, width, height);
            image.close();
            release();
            handFrame(frame);
        }, handler);
        display = projection.createVirtualDisplay("screen-capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    /** Rows may be padded past the width, so the buffer is copied at its stride and then cropped. */
    private static Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Example: with rowStride 4352 and pixelStride 4, rowWidth is 1088, so a bitmap 1088
        // pixels wide takes the whole buffer and is then cropped to a display 1080 pixels wide.
        int rowWidth = plane.getRowStride() / plane.getPixelStride();
        Bitmap padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        return Bitmap.createBitmap(padded, 0, 0, width, height);
    }

    /** Stores the frame as a PNG in the app's storage and opens MainActivity to read it. */
    void handFrame(Bitmap frame) {
        // The file name is fixed, so each capture overwrites the previous one in the cache
        // directory.
        File file = new File(getCacheDir(), "screen_capture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException error) {
            fail("当前屏识别没启动，请再试一次。");
            return;
        }
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP lets an instance
        // already on top receive the path instead of a new one being created.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_CAPTURE_PATH, file.getAbsolutePath())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * The fields are cleared before stop is called, so when the onStop callback that stop may
     * trigger calls release again, it finds nothing left and does nothing.
     */
    private void release() {
        if (display != null) display.release();
        if (reader != null) reader.close();
        MediaProjection stopping = projection;
        display = null;
        reader = null;
        projection = null;
        if (stopping != null) stopping.stop();
    }

    @Override
    public void onDestroy() {
        // Drops a pending captureOneFrame so it cannot run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
