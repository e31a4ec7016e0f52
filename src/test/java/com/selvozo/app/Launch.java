package com.selvozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: launches the app in Robolectric as the system would, from its launcher intent
 * or, with -Durl=..., from a deep link, and prints what the WebView loaded and what it asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() {
    Application app = RuntimeEnvironment.getApplication();
    String url = System.getProperty("url", "");
    Intent intent = url.isEmpty()
      ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
      : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
    System.out.println("started: " + intent.resolveActivity(app.getPackageManager()).getClassName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    WebView web = MainActivityTest.webOf(a);
    System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("asked for: " + String.join(", ", shadowOf(a).getLastRequestedPermission().requestedPermissions));
  }
}
