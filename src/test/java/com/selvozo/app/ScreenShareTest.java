/*
 * Tests the whole screen-share path: the page asks through the bridge, the consent result arrives,
 * ScreenShareService runs, and frames are pushed back to the page as JavaScript. Each test starts
 * from launch(), which sets up the activity and page. consent() then answers the capture request,
 * and startedService() builds the service from the start intent the app recorded. draw() paints
 * the virtual display, and lastJs() reads what was sent to the page. The projection proxy stores
 * the system callback in a shared field, so a test can later end the projection as the system
 * would.
 */
package com.selvozo.app;

import static com.selvozo.app.MainActivityTest.bridge;
import static com.selvozo.app.MainActivityTest.webOf;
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * Screen share from the page's request to the frames it gets. The system's side is played here:
 * the consent result carries a projection token as the system's does, the token records the
 * callback the framework registers (so the test can end the projection as the user would), and
 * ShadowPlanes gives captured images the pixel planes Robolectric's image has not got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShareTest.ShadowPlanes.class)
public class ScreenShareTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private WebView web;
  /**
   * Set by the projection proxy when the framework registers its callback;
   * userStopFailureAndCancel invokes onStop on it.
   */
  private Object systemCallback;

  @Before public void launch() {
    // Granted before the activity is built, so the launch finds them already held.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = webOf(activity);
    // The meeting page starts loading, as the WebView reports it.
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
  }

  /** The page asks to share; the consent dialog answers with resultCode and data. */
  private void consent(int resultCode, Intent data) throws Exception {
    bridge(web, "requestScreenCapture");
    // The consent dialog is started for a result; receiveResult delivers the answer to the
    // activity's result handler.
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(dialog, resultCode, data);
  }

  /** The consent result the system gives: a projection token in the intent's extras. */
  private Intent granted() throws Exception {
    // The interface is hidden from the SDK, so it is loaded by name.
    Class<?> type = Class.forName("android.media.projection.IMediaProjection");
    Binder token = new Binder();
    Object impl = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
      if (args != null && args.length == 1 && args[0] != null
        && args[0].getClass().getName().contains("MediaProjectionCallback")) systemCallback = args[0];
      if (m.getName().equals("asBinder")) return token;
      Class<?> r = m.getReturnType();
      // Default return values stop the framework failing when it unboxes a primitive result; null
      // would throw on unboxing.
      return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
    });
    // Attaching the proxy lets the framework's local interface lookup on this binder return the
    // proxy directly in-process.
    token.attachInterface((IInterface) impl, type.getName());
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    return new Intent().putExtras(extras);
  }

  private ServiceController<ScreenShareService> startedService() {
    Intent start = shadowOf(app).getNextStartedService();
    // Robolectric never runs a started service by itself, so the test builds it from the recorded
    // start intent.
    return Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
  }

  private String lastJs() {
    // Idling the main looper first runs any queued JavaScript evaluation before the last one is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Something is drawn on the shared screen. */
  private void draw(ScreenShareService service) {
    // Drawing to the surface of the service's display produces an image for the capture reader,
    // which gets its pixels from ShadowPlanes.
    Surface surface = service.display.getSurface();
    Canvas c = surface.lockCanvas(null);
    c.drawColor(Color.WHITE);
    surface.unlockCanvasAndPost(c);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void framesReachThePageUntilStopped() throws Exception {
    consent(Activity.RESULT_OK, granted());
    assertTrue(lastJs().contains("__onScreenGranted"));
    ServiceController<ScreenShareService> service = startedService();
    assertTrue(ScreenShareService.isCapturing());
    assertEquals(R.mipmap.ic_launcher,
      shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

    draw(service.get());
    long seq = (Long) bridge(web, "pollFrameSeq");
    String frame = (String) bridge(web, "pollFrame");
    assertEquals("window.__onScreenFrame&&window.__onScreenFrame(\"" + frame + "\"," + seq + ");", lastJs());
    byte[] jpeg = Base64.decode(frame.substring("data:image/jpeg;base64,".length()), Base64.NO_WRAP);
    // A JPEG starts with the bytes FF D8, so this checks that the frame was really encoded as
    // JPEG.
    assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));

    // At most four frames a second: a frame drawn sooner is dropped.
    draw(service.get());
    // The second draw came within 250 ms, so the sequence number is unchanged; after the clock
    // moves 250 ms the next draw makes it seq + 1.
    assertEquals(seq, bridge(web, "pollFrameSeq"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(250));
    draw(service.get());
    assertEquals(seq + 1, bridge(web, "pollFrameSeq"));

    // A page from another host gets no frames and can't ask for a capture.
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/", null);
    String pushed = lastJs();
    ShadowSystemClock.advanceBy(Duration.ofMillis(250));
    draw(service.get());
    // The pushed JavaScript is unchanged and polling returns 0 and null, yet the capture itself
    // keeps running.
    assertEquals(pushed, lastJs());
    assertEquals(0L, bridge(web, "pollFrameSeq"));
    assertNull(bridge(web, "pollFrame"));
    bridge(web, "requestScreenCapture");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertTrue(ScreenShareService.isCapturing());

    bridge(web, "stopScreenCapture");
    assertNotNull(shadowOf(app).getNextStoppedService());
    // Robolectric does not destroy a service on stopService, so destroy() is called here; that is
    // what sends __onScreenStopped to the page.
    service.destroy();
    assertEquals("window.__onScreenStopped&&window.__onScreenStopped();", lastJs());
    assertFalse(ScreenShareService.isCapturing());
  }

  @Test public void userStopFailureAndCancel() throws Exception {
    consent(Activity.RESULT_OK, granted());
    ServiceController<ScreenShareService> service = startedService();
    // Acts as the system ending the projection: the service stops itself and tells the page the
    // user stopped.
    Class.forName("android.media.projection.IMediaProjectionCallback").getMethod("onStop").invoke(systemCallback);
    assertEquals("window.__onScreenUserStopped&&window.__onScreenUserStopped();", lastJs());
    assertFalse(ScreenShareService.isCapturing());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    // A result without a projection token makes the service report failure to the page instead of
    // capturing.
    consent(Activity.RESULT_OK, new Intent());
    startedService();
    assertEquals("window.__onScreenFail&&window.__onScreenFail(\"无法获取屏幕共享授权\");", lastJs());

    // A cancelled dialog reports a stop to the page and starts no service.
    consent(Activity.RESULT_CANCELED, null);
    assertTrue(lastJs().contains("__onScreenStopped"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  /** Gives a captured image one RGBA plane of mid-grey pixels. */
  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class ShadowPlanes extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation protected Image.Plane[] getPlanes() {
      int w = getWidth();
      // Four bytes per pixel with no row padding, so the row stride is w * 4.
      ByteBuffer pixels = ByteBuffer.allocateDirect(w * getHeight() * 4);
      while (pixels.hasRemaining()) pixels.put((byte) 0x80);
      // Filling leaves the position at the limit; rewinding lets the reader see every byte.
      pixels.rewind();
      return new Image.Plane[] {new Image.Plane() {
        @Override public int getRowStride() { return w * 4; }
        @Override public int getPixelStride() { return 4; }
        @Override public ByteBuffer getBuffer() { return pixels; }
      }};
    }
  }
}
