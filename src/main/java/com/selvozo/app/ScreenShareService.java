/*
 * Runs screen capture as a foreground service and passes sampled frames to a static FrameSink as
 * JPEG data URLs. The static start hands the user's projection consent to onStartCommand, which
 * enters the foreground, obtains a MediaProjection and mirrors the screen into a downscaled
 * ImageReader. onImage then throttles, encodes and forwards images on the main thread. The
 * reported flag lets onDestroy send onStopped only when neither fail nor a projection stop has
 * already told the sink how the capture ended.
 */
package com.selvozo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;

/**
 * 前台服务：屏幕共享。
 *
 * <p>用 MediaProjection 把屏幕投到 VirtualDisplay → ImageReader（缩小尺寸），每帧压成
 * JPEG data URL 交给 FrameSink（MainActivity 再转给 WebView），每秒最多几帧。</p>
 */
public class ScreenShareService extends Service {

  /** 帧和状态的接收方；所有回调都在主线程。 */
  public interface FrameSink {
    void onFrame(String dataUrl);
    /**
     * onStopped comes from onDestroy, onUserStopped when the projection stops while the service
     * still holds it, and onFailed from fail or a refused launch, with a reason to show.
     */
    void onStopped();
    void onUserStopped();
    void onFailed(String reason);
  }

  /**
   * Carry the consent result code and data Intent from start to onStartCommand.
   */
  private static final String EXTRA_RESULT_CODE = "result_code";
  private static final String EXTRA_RESULT_DATA = "result_data";

  private static final String CHANNEL_ID = "selvozo_screen";
  private static final String CHANNEL_NAME = "屏幕共享";
  private static final int NOTIFICATION_ID = 20252;

  private static final int MAX_SIDE = 720;            // 长边最多 720 像素
  private static final long FRAME_INTERVAL_MS = 250;  // 每秒最多 4 帧
  private static final int JPEG_QUALITY = 60;

  /**
   * Static so start can report a launch failure before any instance exists; each use copies it to
   * a local first because it may be replaced between calls.
   */
  private static volatile FrameSink sSink = null;
  /**
   * True only from a fully set-up capture until release; onImage drops images while it is false.
   */
  private static volatile boolean sCapturing = false;

  public static void setFrameSink(FrameSink sink) { sSink = sink; }
  public static boolean isCapturing() { return sCapturing; }

  /** 带着 MediaProjection 的同意结果启动服务。 */
  public static void start(Context ctx, int resultCode, Intent data) {
    Intent i = new Intent(ctx, ScreenShareService.class);
    i.putExtra(EXTRA_RESULT_CODE, resultCode);
    i.putExtra(EXTRA_RESULT_DATA, data);
    try {
      // If the system refuses the launch, no service runs to report it, so the failure goes to the
      // sink from here.
      ctx.startForegroundService(i);
    } catch (Exception e) {
      FrameSink s = sSink;
      if (s != null) s.onFailed("无法启动屏幕共享服务");
    }
  }

  /** 结束采集和服务；sink 在服务销毁时收到 onStopped。 */
  public static void stop(Context ctx) {
    try {
      ctx.stopService(new Intent(ctx, ScreenShareService.class));
    } catch (Exception ignore) {}
  }

  /**
   * The projection callback and image listener post to the main looper, the same thread as the
   * service lifecycle, so the fields below need no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private MediaProjection projection;
  VirtualDisplay display;  // package-private: tests draw on its surface
  private ImageReader reader;
  // Set once the sink has heard how the capture ended, so onDestroy does not report it again.
  private boolean reported = false;
  /**
   * Uptime before which images are dropped; starting at 0 lets the first one through.
   */
  private long nextFrameAt = 0L;

  private final MediaProjection.Callback callback = new MediaProjection.Callback() {
    @Override public void onStop() {
      // After release() the projection is gone: only an onStop while it runs comes from the user.
      if (projection == null) return;
      // 用户从系统通知或状态栏结束了投屏
      end();
      FrameSink s = sSink;
      if (s != null) s.onUserStopped();
      stopSelf();
    }
  };

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A new consent replaces a capture that is still running in this service.
    release();
    reported = false;
    // The service must be in the foreground before getMediaProjection, which from API 29 needs a
    // running foreground service of the media projection type.
    if (!startAsForeground()) {
      fail("无法启动前台服务");
      // Not sticky, so the system does not restart the service without a consent Intent.
      return START_NOT_STICKY;
    }
    try {
      MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      int code = intent != null ? intent.getIntExtra(EXTRA_RESULT_CODE, 0) : 0;
      Intent data = intent != null ? (Intent) intent.getParcelableExtra(EXTRA_RESULT_DATA) : null;
      projection = m != null && data != null ? m.getMediaProjection(code, data) : null;
      if (projection == null) {
        fail("无法获取屏幕共享授权");
        return START_NOT_STICKY;
      }
      // From API 34 a callback must be registered before the virtual display is created.
      projection.registerCallback(callback, main);

      DisplayMetrics dm = getResources().getDisplayMetrics();
      // Never upscales and caps the long side at 720: a 1080x2400 screen gives scale 0.3, so
      // 324x720; & ~1 clears the low bit so both sides are even, and each is at least 2.
      float scale = Math.min(1f, (float) MAX_SIDE / Math.max(dm.widthPixels, dm.heightPixels));
      int w = Math.max(2, Math.round(dm.widthPixels * scale) & ~1);
      int h = Math.max(2, Math.round(dm.heightPixels * scale) & ~1);
      // Two buffers, since acquireLatestImage needs at least two to drop a stale image in favour
      // of the newest.
      reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(this::onImage, main);
      // AUTO_MIRROR makes the virtual display show the default display's content, drawn into the
      // reader's surface.
      display = projection.createVirtualDisplay("selvozo-screen", w, h, dm.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
      if (display == null) {
        fail("无法开始屏幕采集");
        return START_NOT_STICKY;
      }
      sCapturing = true;
    } catch (Exception e) {
      fail("无法开始屏幕采集");
    }
    return START_NOT_STICKY;
  }

  private void onImage(ImageReader r) {
    String url;
    // try-with-resources closes the image, skipping a null one, before the sink runs, so its
    // buffer goes back to the reader even when the image is dropped.
    try (Image img = r.acquireLatestImage()) {
      if (img == null || !sCapturing) return;
      long now = SystemClock.uptimeMillis();
      // An image at uptime 1000 moves the next slot to 1250, so one at 1100 is dropped and one at
      // 1260 is sent.
      if (now < nextFrameAt) return;
      nextFrameAt = now + FRAME_INTERVAL_MS;
      url = toDataUrl(img);
    } catch (Exception e) {
      fail("屏幕画面采集失败");
      return;
    }
    FrameSink s = sSink;
    if (s != null) s.onFrame(url);
  }

  private static String toDataUrl(Image img) {
    Image.Plane p = img.getPlanes()[0];
    int w = img.getWidth();
    int h = img.getHeight();
    // Rows may be padded past the image width; the bitmap takes the padded width, then is cut.
    int rowPixels = p.getRowStride() / p.getPixelStride();
    // Say a 324-pixel-wide image has a 1344-byte row stride with 4-byte pixels: rowPixels is 336,
    // the bitmap is built 336 wide, then cut to 324.
    Bitmap bmp = Bitmap.createBitmap(rowPixels, h, Bitmap.Config.ARGB_8888);
    bmp.copyPixelsFromBuffer(p.getBuffer());
    if (rowPixels != w) bmp = Bitmap.createBitmap(bmp, 0, 0, w, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
    // NO_WRAP: MainActivity puts the URL inside a JS string literal.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  /**
   * Releases first, so later images are ignored and reported is set, then tells the sink and
   * stops; the following onDestroy sends no onStopped.
   */
  private void fail(String reason) {
    end();
    FrameSink s = sSink;
    if (s != null) s.onFailed(reason);
    stopSelf();
  }

  /** 释放采集并记下结局已告知 sink。 */
  private void end() {
    reported = true;
    release();
  }

  private void release() {
    // Cleared first so images still queued on the main looper are dropped.
    sCapturing = false;
    // The display goes before the reader whose surface it draws into, and the projection goes
    // last; each step runs even if an earlier one threw, and the nulls let repeated calls skip
    // finished parts.
    if (display != null) { try { display.release(); } catch (Exception ignore) {} display = null; }
    if (reader != null) { try { reader.close(); } catch (Exception ignore) {} reader = null; }
    if (projection != null) {
      try {
        // Unregistering before stop keeps this release from running the user-stop path; the null
        // check in onStop covers a call that is already queued.
        projection.unregisterCallback(callback);
        projection.stop();
      } catch (Exception ignore) {}
      projection = null;
    }
  }

  private boolean startAsForeground() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
          NotificationManager.IMPORTANCE_LOW));
      }
      Intent open = new Intent(this, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // From API 31 a PendingIntent must state its mutability; tapping the notification brings
      // back MainActivity, reusing it if it is on top.
      PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("正在共享屏幕")
        .setContentText("会议里的其他人能看到你的屏幕")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setContentIntent(pi)
        .build();
      // From API 29 the foreground type is passed so that the service may hold a media projection.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        startForeground(NOTIFICATION_ID, n);
      }
      return true;
    } catch (Exception e) {
      // 不能起前台（例如后台启动）
      return false;
    }
  }

  @Override public void onDestroy() {
    // reported is read first; onStopped goes out only after a plain stop, never after fail or a
    // user stop has already reported this capture.
    boolean wasReported = reported;
    release();
    if (!wasReported) {
      FrameSink s = sSink;
      if (s != null) s.onStopped();
    }
    super.onDestroy();
  }
}
