/*
 * One test that launches the activity and checks the loaded page, the two bound interfaces, the
 * WebView cache mode, the copied images, the saved preferences and the build information.
 */
package ru.yandex.ege;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyPhoneGapActivityTest {
  @Test
  public void launchLoadsThePageBindsBothInterfacesAndCopiesTheImages() throws Exception {
    // Old copies are deleted first, so a match proves this launch copied the images; listFiles
    // gives null when the folder is absent, and the loop is then skipped.
    File images = new File("/data/data/ru.yandex.ege/images/");
    File[] old = images.listFiles();
    for (int i = 0; old != null && i < old.length; i++) {
      old[i].delete();
    }

    MyPhoneGapActivity activity = Robolectric.buildActivity(MyPhoneGapActivity.class).create().start().resume().get();

    // The activity's WebView has id 100.
    WebView webView = (WebView) activity.findViewById(100);
    ShadowWebView shadow = shadowOf(webView);
    assertEquals("file:///android_asset/www/index.html", shadow.getLastLoadedUrl());
    // Each page load starts one timeout check on the activity's thread pool.
    assertEquals(1, ((ThreadPoolExecutor) activity.getThreadPool()).getTaskCount());
    // The same activity object is bound under both names, so the page calls the activity's methods
    // directly.
    assertSame(activity, shadow.getJavascriptInterface("Metrica"));
    assertSame(activity, shadow.getJavascriptInterface("BuildInfo"));
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

    // Every asset under imgforcopy must have a byte-identical file in the images folder.
    for (String name : activity.getAssets().list("imgforcopy")) {
      try (InputStream asset = activity.getAssets().open("imgforcopy/" + name)) {
        assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(images, name).toPath()));
      }
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // Both preferences must be written during the launch.
    assertEquals(true, prefs.getBoolean("isTestsUpdated", false));
    assertEquals("1.4.2", prefs.getString("app_version", null));

    // The build information getters must give these fixed values.
    assertEquals(85, activity.getBuildNumber());
    assertEquals("02.06.2014", activity.getBuildDate());
    assertEquals("1.4.2", activity.getVersionName());
    assertEquals("ЕГЭ", activity.getAppName());
  }
}
