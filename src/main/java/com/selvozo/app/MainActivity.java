/*
 * Hosts the meeting web app in one WebView and connects it to native services. The page loads from
 * the home URL, plus any filtered room query from the launching intent, and falls back to the
 * bundled asset page on the first main-frame error. Camera and microphone requests from app
 * origins are granted directly; if runtime permissions are missing, they are queued until
 * onRequestPermissionsResult. The AndroidBridge interface lets the page drive MediaProjection
 * consent, ScreenShareService and CallAudioService. Captured frames come back through the
 * FrameSink into latestFrame and latestSeq and into window callbacks. appPage, refreshed on every
 * page start, limits capture and frame reading to app origins.
 */
package com.selvozo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 单 Activity WebView：
 *  - 拉云端 URL（优先）；主框架加载失败兜底 assets/index.html
 *  - WebChromeClient.onPermissionRequest 授权麦/摄像头（缺运行时权限时先申请）
 *  - 分屏共享：WebView 调 AndroidBridge.requestScreenCapture() → 系统弹 MediaProjection
 *    用户同意后，原生起 ScreenShareService，每帧经 JS 回填到 WebView。
 */
public class MainActivity extends AppCompatActivity {

  /**
   * The host of this URL defines which hosts isAppHost accepts, and the deep-link query is
   * appended to it after "?".
   */
  private static final String HOME_URL = "https://meet.example/";
  private static final String LOCAL_URL = "file:///android_asset/index.html";
  private static final int REQ_PERMS = 1001;
  private static final int REQ_SCREEN = 2002;

  private WebView web;
  private ProgressBar bar;

  // —— 帧序列：供 JS 轮询读取 —— //
  private static volatile long latestSeq = 0L;
  /**
   * These fields are static and volatile because the sink may write them on another thread while
   * JavaScript bridge threads read them. They also outlive a single activity instance.
   */
  private static volatile String latestFrame = null;
  // Whether the main frame holds an app page (isAppOrigin); only such a page gets screen capture.
  private volatile boolean appPage = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout root = new FrameLayout(this);
    root.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));

    web = new WebView(this);
    web.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(web);

    // The horizontal bar is 6 pixels tall across the top of the screen. onPageFinished hides it,
    // and it is never made visible again.
    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, 6));
    root.addView(bar);
    setContentView(root);

    // ---------- WebView 设置 ----------
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Lets page audio and video start without a tap, so call media can begin playing on its own.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setDatabaseEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    web.setWebViewClient(new WebViewClient() {
      // This flag is set on the first main-frame error, so the local fallback loads at most once
      // per activity. A failing fallback therefore cannot reload itself in a loop.
      private boolean triedRemote = false;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        // A link to a host outside the app hosts opens in another app. If no app handles it, the
        // exception is ignored and the WebView loads the link. Links without a host stay in the
        // WebView.
        if (u != null && u.getHost() != null && !isAppHost(u.getHost())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); return true; } catch (Exception ignore) {}
        }
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // This is recomputed at each main-frame start, so the bridge gates below always refer to
        // the page currently loading.
        appPage = url != null && isAppOrigin(Uri.parse(url));
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Only main-frame errors trigger the fallback. Failed images or scripts are ignored.
        if (!triedRemote && req.isForMainFrame()) {
          triedRemote = true;
          view.loadUrl(LOCAL_URL);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        bar.setVisibility(View.GONE);
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Requests from any origin that isAppOrigin rejects are denied outright, whatever
            // resources they ask for.
            if (!isAppOrigin(request.getOrigin())) {
              request.deny();
              return;
            }
            String[] res = request.getResources();
            boolean needRuntime = false;
            for (String r : res) {
              if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                && !has(Manifest.permission.CAMERA)) needRuntime = true;
              if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                && !has(Manifest.permission.RECORD_AUDIO)) needRuntime = true;
            }
            if (needRuntime) {
              // The request is kept until the permission dialog returns. askRuntime asks for every
              // missing permission at once, not only the ones this request needs.
              pendingWebPermissions.add(request);
              askRuntime();
            } else {
              // Every requested resource is granted here, including ones other than camera and
              // microphone.
              request.grant(request.getResources());
            }
          }
        });
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage m) {
        // Returning true marks console messages as handled, so the WebView does not log them
        // itself.
        return true;
      }
    });

    // ---------- JS Bridge：给 WebView 里的 web 端调用 ----------
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void requestScreenCapture() {
        // This is checked on the bridge thread before posting, so a non-app page never triggers
        // the consent dialog.
        if (!appPage) return;
        // 由 UI 线程发起，触发系统同意弹窗
        runOnUiThread(new Runnable() {
          @Override public void run() { MainActivity.this.requestScreenCapture(); }
        });
      }

      @JavascriptInterface
      public void stopScreenCapture() {
        runOnUiThread(new Runnable() {
          @Override public void run() { stopNativeCapture(); }
        });
      }

      @JavascriptInterface
      public void startCallAudio() {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            try { CallAudioService.start(MainActivity.this); } catch (Exception ignore) {}
          }
        });
      }

      @JavascriptInterface
      public void stopCallAudio() {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            try { CallAudioService.stop(MainActivity.this); } catch (Exception ignore) {}
          }
        });
      }

      /** 帧序号：JS 轮询，比上次大就拉一次 pollFrame。 */
      @JavascriptInterface
      public long pollFrameSeq() {
        // Returns 0 until the first frame arrives, and to a page that is not the app's.
        return appPage ? latestSeq : 0L;
      }

      /** 当前最新帧。*/
      @JavascriptInterface
      public String pollFrame() {
        // Returns null before the first frame, and to a page that is not the app's.
        return appPage ? latestFrame : null;
      }

      // Lets the page detect that it is running inside this app rather than in a browser.
      @JavascriptInterface
      public boolean isNativeApp() { return true; }

      @JavascriptInterface
      public String platform() { return "android"; }
    }, "AndroidBridge");

    // 把 ScreenShareService 的帧和状态转给 WebView（附带序列号，JS 也可自行轮询）
    ScreenShareService.setFrameSink(new ScreenShareService.FrameSink() {
      @Override
      public void onFrame(final String dataUrl) {
        // Each frame gets a number one higher than the last. JS compares pollFrameSeq with the
        // last number it saw to tell that a new frame is there, and the same number is passed to
        // __onScreenFrame.
        // The frame is stored before its number, so a page that sees the new number gets it.
        latestFrame = dataUrl;
        final long seq = ++latestSeq;
        // The frame is pushed to the page only while an app page is loaded. Otherwise it is just
        // stored, and the polling methods also hide it.
        if (appPage) notifyWeb("window.__onScreenFrame&&window.__onScreenFrame(\"" + dataUrl + "\"," + seq + ");");
      }
      @Override
      public void onStopped() {
        notifyWeb("window.__onScreenStopped&&window.__onScreenStopped();");
      }
      @Override
      public void onUserStopped() {
        notifyWeb("window.__onScreenUserStopped&&window.__onScreenUserStopped();");
      }
      @Override
      public void onFailed(final String reason) {
        // A null or empty reason becomes "unknown". JSONObject.quote wraps the text in quotes and
        // escapes it, producing a valid JavaScript string literal.
        String r = reason == null || reason.isEmpty() ? "unknown" : reason;
        notifyWeb("window.__onScreenFail&&window.__onScreenFail(" + JSONObject.quote(r) + ");");
      }
    });

    // Permissions are requested before the first load, so an early page request may already find
    // them granted.
    askRuntime();
    deepQuery = queryFromIntent(getIntent());
    // For example, a launch query of "room=123&x=1" loads the home URL with "?room=123". With no
    // valid room, the plain home URL loads.
    web.loadUrl(deepQuery == null ? HOME_URL : HOME_URL + "?" + deepQuery);
  }

  // —— origin helpers ——
  private static boolean isAppHost(String host) {
    // Matches the home host itself or any subdomain of it. The leading "." means a different host
    // that merely ends with the same characters does not match. Only the argument is lowercased.
    String home = Uri.parse(HOME_URL).getHost();
    if (host == null || home == null) return false;
    String h = host.toLowerCase(java.util.Locale.ROOT);
    return h.equals(home) || h.endsWith("." + home);
  }
  private static boolean isAppOrigin(Uri origin) {
    if (origin == null) return false;
    String scheme = origin.getScheme();
    // Any file URL counts as an app origin, which covers the bundled fallback page. Remote pages
    // must use https on an app host, so http on the same host is rejected.
    if ("file".equalsIgnoreCase(scheme)) return true;
    return "https".equalsIgnoreCase(scheme) && isAppHost(origin.getHost());
  }

  // —— runtime permissions ——
  private final List<PermissionRequest> pendingWebPermissions = new ArrayList<PermissionRequest>();
  private boolean has(String perm) {
    return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * This requests every missing permission in a single dialog. When nothing is missing, no dialog
   * appears and onRequestPermissionsResult is not called.
   */
  private void askRuntime() {
    List<String> need = new ArrayList<String>();
    if (!has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
    if (!has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
    // 蓝牙连接（Android 12+）
    if (Build.VERSION.SDK_INT >= 31 && !has(Manifest.permission.BLUETOOTH_CONNECT)) {
      need.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    // 通知权限（Android 13+）
    if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS)) {
      need.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    if (!need.isEmpty()) {
      ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
    }
  }
  @Override
  public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
    super.onRequestPermissionsResult(rc, p, g);
    // Results for other request codes are ignored, including the battery prompt and any follow-on
    // work.
    if (rc != REQ_PERMS) return;
    // 把刚获得授权的资源回填给 WebView
    if (!pendingWebPermissions.isEmpty()) {
      // The loop iterates over a copy, and the queue is cleared only after every request has been
      // answered.
      List<PermissionRequest> copy = new ArrayList<PermissionRequest>(pendingWebPermissions);
      for (PermissionRequest req : copy) {
        List<String> canGrant = new ArrayList<String>();
        // Each request is granted only the resources that now have permission. For example, if a
        // request asks for audio and video but only the microphone was granted, it gets audio
        // alone. If nothing is left to grant, it is denied. Other resource types pass through
        // unchanged.
        for (String res : req.getResources()) {
          if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
            if (has(Manifest.permission.RECORD_AUDIO)) canGrant.add(res);
          } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
            if (has(Manifest.permission.CAMERA)) canGrant.add(res);
          } else {
            canGrant.add(res);
          }
        }
        try {
          if (canGrant.isEmpty()) req.deny();
          else req.grant(canGrant.toArray(new String[0]));
        } catch (Exception ignore) {}
      }
      pendingWebPermissions.clear();
    }
    // 请求忽略电池优化，并按需重新拉起前台麦克服务
    askIgnoreBatteryOptimization();
    try {
      // An earlier call-audio start may have been skipped for lack of RECORD_AUDIO, so it is
      // retried here.
      CallAudioService.restartIfWanted(this);
    } catch (Exception ignore) {}
  }

  // —— MediaProjection 分屏共享 ——
  private boolean projectionConsumed = false;

  /** 由 UI 线程调用；弹系统同意弹窗。 */
  public void requestScreenCapture() {
    try {
      // Any running capture is stopped before asking for new consent, so at most one capture runs
      // from here.
      if (ScreenShareService.isCapturing()) {
        stopNativeCapture();
      }
      MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      if (m == null) { Toast.makeText(this, "无法发起屏幕共享", Toast.LENGTH_SHORT).show(); return; }
      startActivityForResult(m.createScreenCaptureIntent(), REQ_SCREEN);
    } catch (Exception e) {
      Toast.makeText(this, "无法发起屏幕共享", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onActivityResult(int req, int resultCode, Intent data) {
    super.onActivityResult(req, resultCode, data);
    if (req == REQ_SCREEN) {
      if (resultCode == RESULT_OK && data != null) {
        projectionConsumed = true;
        Toast.makeText(this, "屏幕共享已开始", Toast.LENGTH_SHORT).show();
        // The page hears about the grant before the service starts, and frames arrive later
        // through the sink.
        notifyWeb("window.__onScreenGranted && window.__onScreenGranted();");
        ScreenShareService.start(this, resultCode, data);
      } else {
        Toast.makeText(this, "已取消屏幕共享", Toast.LENGTH_SHORT).show();
        // A cancelled or failed consent is reported to the page as a stop, using the same callback
        // as a normal end.
        notifyWeb("window.__onScreenStopped && window.__onScreenStopped();");
      }
    }
  }

  public void stopNativeCapture() { ScreenShareService.stop(this); }

  /** 回到前台时：屏幕共享已结束则清掉 projectionConsumed，
   *  并在需要时重新拉起通话音频服务。 */
  @Override
  protected void onResume() {
    super.onResume();
    // The flag is reset once the capture service reports that it is no longer capturing.
    if (projectionConsumed && !ScreenShareService.isCapturing()) projectionConsumed = false;
    try {
      CallAudioService.restartIfWanted(this);
    } catch (Exception ignore) {}
  }

  // —— WebView 工具 ——
  private void notifyWeb(final String js) {
    // A local copy is taken because onDestroy sets web to null. post moves the evaluation onto the
    // UI thread, since sink callbacks may arrive from other threads.
    final WebView w = web;
    if (w == null) return;
    try {
      w.post(new Runnable() { @Override public void run() {
        try {
          w.evaluateJavascript(js, null);
        } catch (Exception ignore) {}
      }});
    } catch (Exception ignore) {}
  }
  /** 引导用户把 App 加入「电池优化白名单」。
   *  <p>尚未加入白名单时弹设置页；已在白名单直接 return。 */
  private void askIgnoreBatteryOptimization() {
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm == null) return;
      if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI targets this app's own exemption entry.
        i.setData(Uri.parse("package:" + getPackageName()));
        startActivity(i);
      }
    } catch (Exception ignore) {}
  }
  @Override
  public void onBackPressed() {
    // Back first walks the WebView history and leaves the activity only when no page is left.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  // —— deep link ——
  // 只接受 room=<digits>；其他参数/字段一律丢弃
  private String deepQuery = null;
  /**
   * Keeps only room=digits pairs, with 1 to 12 ASCII digits each, joined by "&". For example,
   * "room=42&token=x&room=ab" gives "room=42". It returns null if nothing is valid or any step
   * throws.
   */
  private static String queryFromIntent(Intent it) {
    if (it == null) return null;
    try {
      Uri data = it.getData();
      if (data == null) return null;
      String q = data.getQuery();
      if (q == null || q.isEmpty()) return null;
      // 只保留 room=数字（最多 12 位）
      StringBuilder sb = new StringBuilder();
      for (String p : q.split("&")) {
        if (!p.startsWith("room=")) continue;
        String v = p.substring(5);
        if (v.length() == 0 || v.length() > 12) continue;
        boolean ok = true;
        for (int i = 0; i < v.length(); i++) {
          char c = v.charAt(i);
          if (c < '0' || c > '9') { ok = false; break; }
        }
        if (!ok) continue;
        if (sb.length() > 0) sb.append('&');
        sb.append("room=").append(v);
      }
      return sb.length() == 0 ? null : sb.toString();
    } catch (Exception e) { return null; }
  }
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent.
    setIntent(intent);
    String q = queryFromIntent(intent);
    final WebView w = web;
    if (w == null) return;
    try {
      deepQuery = q;
      // The page reloads even when the new intent has no valid room, returning to the plain home
      // URL.
      w.loadUrl(q == null ? HOME_URL : HOME_URL + "?" + q);
    } catch (Exception ignore) {}
  }

  @Override
  protected void onDestroy() {
    // The sink is a static field of ScreenShareService, so it is cleared to stop frames from
    // reaching this destroyed activity.
    try { ScreenShareService.setFrameSink(null); } catch (Exception ignore) {}
    // 先载入 about:blank 再销毁 WebView
    if (web != null) {
      // Loading a blank page first unloads the current page before the WebView is destroyed.
      web.loadUrl("about:blank");
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
