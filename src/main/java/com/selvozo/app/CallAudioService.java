/*
 * Keeps a microphone-type foreground service running during a call so the microphone stays usable
 * while the app is in the background; the service itself holds no capture resources. Callers use
 * the static start, stop and restartIfWanted methods. sWanted records whether the call wants the
 * service, and sRunning records whether onStartCommand actually reached the foreground state.
 * onStartCommand checks the permission and then calls startAsForeground, which creates the channel
 * and posts an ongoing notification that reopens MainActivity. restartIfWanted retries when the
 * two flags disagree.
 */
package com.selvozo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * 前台服务：会议通话期间以麦克风类型的前台服务保持麦克风可用。
 *
 * <p>本 Service 不持有任何采集资源，只负责维持前台状态和通知。</p>
 */
public class CallAudioService extends Service {

  public static final String ACTION_START = "com.selvozo.app.START_CALL_AUDIO";
  public static final String ACTION_STOP = "com.selvozo.app.STOP_CALL_AUDIO";

  private static final String CHANNEL_ID = "selvozo_call";
  private static final String CHANNEL_NAME = "通话中";
  private static final int NOTIFICATION_ID = 20251;

  /**
   * This becomes true only after startForeground succeeds in onStartCommand. stop, every failing
   * branch of onStartCommand and onDestroy clear it.
   */
  private static volatile boolean sRunning = false;
  private static volatile boolean sWanted = false; // 用户意图：是否应保持前台

  public static boolean isRunning() { return sRunning; }
  public static boolean isWanted() { return sWanted; }

  public static void start(Context ctx) {
    // The wish is recorded before the permission check. A start attempted without RECORD_AUDIO
    // still leaves sWanted true, so restartIfWanted can start the service once the permission
    // arrives.
    sWanted = true;
    try {
      if (!canRecord(ctx)) return;
      Intent i = new Intent(ctx, CallAudioService.class);
      i.setAction(ACTION_START);
      // On API 26 and above, startForegroundService must be used to start the service. It then has
      // to call startForeground, which startAsForeground does.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception ignore) {}
  }

  public static void stop(Context ctx) {
    sWanted = false;
    // This is cleared at once rather than waiting for onDestroy, so isRunning reports false as
    // soon as a stop is requested.
    sRunning = false;
    try {
      Intent i = new Intent(ctx, CallAudioService.class);
      ctx.stopService(i);
    } catch (Exception ignore) {}
  }

  public static void restartIfWanted(Context ctx) {
    // For example, start is called before RECORD_AUDIO is granted, leaving sWanted true and
    // sRunning false. After the grant, MainActivity calls this method and the service starts.
    if (sWanted && !sRunning) start(ctx);
  }

  private static boolean canRecord(Context ctx) {
    try {
      return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) { return false; }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    // A null intent or an intent with no action counts as a start. Only an explicit ACTION_STOP
    // takes this branch.
    if (ACTION_STOP.equals(action != null ? action : ACTION_START)) {
      sRunning = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    // The permission is checked again here because it may have changed between start() and the
    // service receiving the command.
    if (!canRecord(this)) {
      sRunning = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!startAsForeground()) {
      sRunning = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    sRunning = true;
    return START_NOT_STICKY;
  }

  private boolean startAsForeground() {
    createChannel();
    Notification n = buildNotification();
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        // API 30 and above pass the microphone type explicitly. API 29 uses the types declared in
        // the manifest.
        int type = Build.VERSION.SDK_INT >= 30
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          : ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST;
        startForeground(NOTIFICATION_ID, n, type);
      } else {
        startForeground(NOTIFICATION_ID, n);
      }
      return true;
    } catch (Exception e) {
      // 不能起前台（例如后台启动）
      return false;
    }
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // The channel is created only once, so an existing channel and its user-changed settings are
      // left alone.
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
        NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("会议通话期间保持麦克风可用");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    } catch (Exception ignore) {}
  }

  private Notification buildNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds, and FLAG_IMMUTABLE stops
    // other apps from changing the wrapped intent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("正在通话中")
      .setContentText("保持在会议里，切到其他应用也能继续说话")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(pi);
    return b.build();
  }

  @Override public void onDestroy() {
    // sRunning is cleared when the service is torn down by any route, so a later restartIfWanted
    // can bring it back.
    sRunning = false;
    super.onDestroy();
  }
}
