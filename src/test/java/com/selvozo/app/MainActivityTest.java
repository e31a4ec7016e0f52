/*
 * Robolectric tests that run MainActivity and act as the WebView and the system by hand. They call
 * its WebViewClient, WebChromeClient and JavaScript bridge directly, then check the URLs it loads,
 * the activities and services it starts, and how page permission requests are answered. launch()
 * sets the controller, activity and WebView that each test then shares. answerDialog() plays the
 * runtime permission dialog, and FakeRequest records each grant or deny. webOf and bridge are
 * static so that Launch and ScreenShareTest can reuse them.
 */
package com.selvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept so a test can send onNewIntent to the same running activity instead of building a new
   * one.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  private void launch(Intent intent) {
    // setup() takes the activity through create, start and resume, so the WebView has already been
    // given its first URL when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = webOf(activity);
  }

  /** The WebView that MainActivity puts first in its layout. */
  static WebView webOf(Activity a) {
    // Relies on the layout shape: content root, then a ViewGroup, then the WebView at index 0,
    // with the progress view at index 1 (see navigation). Reordering the layout breaks every
    // caller, including the other two test classes.
    return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /**
   * Looks up the method with no parameter types, so only zero-argument bridge methods can be
   * called. The result comes back boxed (Boolean, String, Long), or null for void methods.
   */
  static Object bridge(WebView web, String method) throws Exception {
    Object b = shadowOf(web).getJavascriptInterface("AndroidBridge");
    return b.getClass().getMethod(method).invoke(b);
  }

  /**
   * isWanted and isRunning are static queries on CallAudioService, so stopping it here keeps one
   * test's call audio from carrying into the next.
   */
  @After public void stopAudio() {
    CallAudioService.stop(app);
  }

  @Test public void launchDeepLinkAndNewIntent() {
    // A repeated room and an extra parameter test the query filtering: only the first room value
    // survives and x is dropped, giving ?room=123.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/?room=123&x=1&room=ab"))
      .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
    PackageManager pm = app.getPackageManager();
    // Checks the manifest: the browsable VIEW link and the launcher intent must both resolve to
    // MainActivity.
    assertEquals(MainActivity.class.getName(), link.resolveActivity(pm).getClassName());
    assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    launch(link);
    assertEquals("https://meet.example/?room=123", shadowOf(web).getLastLoadedUrl());
    assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
      .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));

    // onNewIntent on the running activity must reload the same WebView. A 5-digit room is kept,
    // but a 13-digit one is rejected and the base URL is loaded instead.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/?room=98765")));
    assertEquals("https://meet.example/?room=98765", shadowOf(web).getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/?room=1234567890123")));
    assertEquals("https://meet.example/", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void navigation() {
    launch(new Intent(Intent.ACTION_MAIN));
    assertEquals("https://meet.example/", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();

    // A host other than the meeting host is handed to the system: the client returns true and
    // starts ACTION_VIEW with the same URL.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x", true)));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://other.example/x", out.getDataString());
    // A subdomain of the meeting host stays in the WebView: false is returned and nothing new is
    // loaded.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://a.meet.example/", true)));
    assertEquals("https://meet.example/", shadowOf(web).getLastLoadedUrl());

    // Errors on subresources such as scripts are ignored; only main-frame errors switch to the
    // bundled offline page.
    client.onReceivedError(web, request("https://meet.example/app.js", false), null);
    assertEquals("https://meet.example/", shadowOf(web).getLastLoadedUrl());
    client.onReceivedError(web, request("https://meet.example/", true), null);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    web.loadUrl("https://meet.example/");
    // After one fallback, a second main-frame error is expected to leave the page alone rather
    // than load the asset page again.
    client.onReceivedError(web, request("https://meet.example/", true), null);
    assertEquals("https://meet.example/", shadowOf(web).getLastLoadedUrl());

    View bar = ((ViewGroup) web.getParent()).getChildAt(1);
    bar.setVisibility(View.VISIBLE);
    client.onPageFinished(web, "https://meet.example/");
    assertEquals(View.GONE, bar.getVisibility());

    // With two history entries, Back must step back in the WebView once and leave the activity
    // running.
    shadowOf(web).pushEntryToHistory("https://meet.example/");
    shadowOf(web).pushEntryToHistory("https://meet.example/?room=1");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test public void webPermissionRequests() {
    launch(new Intent(Intent.ACTION_MAIN));
    // Nothing is granted yet, so this clears the dialog the launch itself opened and takes it out
    // of the started-activity queue.
    answerDialog();  // the launch's own dialog, answered with nothing granted
    // A request from a foreign origin is denied at once, whatever the app holds.
    FakeRequest other = new FakeRequest("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(other);
    assertEquals("denied", other.answer);

    // Without the runtime permissions the request waits for the dialog's answer.
    FakeRequest held = new FakeRequest("https://meet.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
      PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(held);
    assertNull(held.answer);
    // Only the microphone is granted before the dialog answers, so the held request gets the audio
    // resource alone and the video resource is dropped.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answerDialog();
    assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    // Once permissions are answered, the activity next opens the battery-optimisation exemption
    // screen.
    Intent battery = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());

    FakeRequest refused = new FakeRequest("https://meet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(refused);
    answerDialog();
    assertEquals("denied", refused.answer);

    // With CAMERA already held, the request is granted straight away with no dialog.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    FakeRequest app = new FakeRequest("https://meet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(app);
    assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, app.answer);
  }

  /** Answers the open runtime permission dialog as the system does, with what the app now holds. */
  private void answerDialog() {
    Intent dialog = shadowOf(activity).getNextStartedActivity();
    // Skips other started activities, such as the settings screen, until it reaches the permission
    // dialog intent.
    while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
      dialog = shadowOf(activity).getNextStartedActivity();
    }
    String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[asked.length];
    // Each result is what the app holds right now, so a test decides the outcome by granting
    // through the shadow before calling this.
    for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked[i]);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test public void bridgeAndCallAudio() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(true, bridge(web, "isNativeApp"));
    assertEquals("android", bridge(web, "platform"));

    // Without RECORD_AUDIO the service is only marked as wanted; no start is sent.
    bridge(web, "startCallAudio");
    assertTrue(CallAudioService.isWanted());
    assertNull(shadowOf(app).getNextStartedService());

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // After the grant, the pending wish turns into an ACTION_START service intent.
    CallAudioService.restartIfWanted(activity);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(CallAudioService.ACTION_START, start.getAction());
    // Robolectric does not run started services, so the service is built from the recorded intent
    // (flags 0, startId 1).
    CallAudioService service = Robolectric.buildService(CallAudioService.class, start).create().startCommand(0, 1).get();
    assertTrue(CallAudioService.isRunning());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertEquals(R.mipmap.ic_launcher, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());

    bridge(web, "stopCallAudio");
    // stopCallAudio must both stop the service and clear the wanted flag, so a later
    // restartIfWanted does nothing.
    assertEquals(CallAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(CallAudioService.isRunning());
    assertFalse(CallAudioService.isWanted());
  }

  /**
   * A minimal request: only the URL and the main-frame flag vary; headers are null.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /** A page's request for the mic or camera that records how it was answered. */
  static class FakeRequest extends PermissionRequest {
    private final Uri origin;
    private final String[] resources;
    /**
     * Stays null until the page is answered; otherwise "denied", or "granted " followed by the
     * granted resources joined with commas.
     */
    String answer;

    FakeRequest(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { answer = "granted " + String.join(",", granted); }
    @Override public void deny() { answer = "denied"; }
  }
}
