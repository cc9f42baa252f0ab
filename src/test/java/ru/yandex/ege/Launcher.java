/*
 * Launches the activity, idles the main Looper 60 times with 50 ms sleeps, about 3 seconds, so the
 * page load and the posted startup tasks can run, then prints the loaded URL and the provider's
 * rows to standard output. Nothing is asserted.
 */
package ru.yandex.ege;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a tap on its icon does, under Robolectric, its host here: the application,
 * then the launcher activity. Not part of the tests; the README's start command runs it with
 * the stand-in analytics server.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void launch() throws Exception {
    // Create, start and resume, as a real launch does.
    MyPhoneGapActivity activity = Robolectric.buildActivity(MyPhoneGapActivity.class).create().start().resume().get();
    // If no server answers in time, the startup rows may be missing and only the URL is printed.
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    System.out.println("loaded: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    // try-with-resources closes the cursor.
    try (Cursor rows = activity.getContentResolver()
        .query(Uri.parse("content://ru.yandex.ege.analytics.metrica"), null, null, null, null)) {
      while (rows.moveToNext()) {
        System.out.println("startup value: " + rows.getString(0) + " = " + rows.getString(1));
      }
    }
  }
}
