/*
 * Hosts the Cordova web app and exposes itself to the page's JavaScript, so the page can read
 * build details and send Metrica events. On each creation it stores the installed version name in
 * default preferences. It then copies every file in the bundled image asset folder into a fixed
 * internal directory and loads the bundled index page behind a splash screen. init runs the base
 * WebView setup, then registers this object under two script names and turns off WebView caching.
 */
package ru.yandex.ege;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.yandex.metrica.Counter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.DroidGap;

public class MyPhoneGapActivity extends DroidGap {
  private static final String ASSETS_IMAGES_DIRECTORY = "imgforcopy";
  /**
   * Ends with a slash because asset names are appended to it as they are.
   */
  private static final String INTERNAL_IMAGES_PATH = "/data/data/ru.yandex.ege/images/";
  private static final String METRICA_JS_INTERFACE = "Metrica";
  private static final String BUILD_INFO_JS_INTERFACE = "BuildInfo";

  /**
   * Set in onCreate from the package info; it stays null if that lookup fails, and getVersionName
   * then returns null.
   */
  private String versionName;

  @SuppressWarnings({
          "unused"   // Используется в js для получения информации о сборке
  })
  public int getBuildNumber() {
    return 85;
  }

  @SuppressWarnings({
          "unused"   // Используется в js для получения информации о сборке
  })
  public String getBuildDate() {
    return "02.06.2014";
  }

  @SuppressWarnings({
          "unused"   // Используется в js для получения информации о сборке
  })
  public String getVersionName() {
    return versionName;
  }

  @SuppressWarnings({
          "unused"   // Используется в js для получения информации о сборке
  })
  public String getAppName() {
    return getString(R.string.app_name);
  }

  @SuppressWarnings({
          "unused"   // Используется в js для отправки событий в метрику
  })
  public void sendOnPauseEvent() {
    // Called from the page's script, so Metrica's pause and resume tracking follows whatever the
    // page reports.
    Counter.sharedInstance().onPauseActivity(this);
  }

  @SuppressWarnings({
          "unused"   // Используется в js для отправки событий в метрику
  })
  public void sendOnResumeEvent() {
    Counter.sharedInstance().onResumeActivity(this);
  }

  @SuppressWarnings({
          "unused"   // Используется в js для отправки событий в метрику
  })
  public void sendCustomEvent(String eventName) {
    Counter.sharedInstance().reportEvent(eventName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Defaults to false, so the first launch takes the copy branch and then stores true.
    boolean isTestsUpdated = prefs.getBoolean("isTestsUpdated", false);
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      // Written on every launch, so the stored value follows app updates.
      prefs.edit().putString("app_version", versionName).commit();
      if (!isTestsUpdated) {
        copyAllFromAssetsToStorage();
        prefs.edit().putBoolean("isTestsUpdated", true).commit();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the copy still runs but the flag is left unset.
      copyAllFromAssetsToStorage();
    }

    copyAllFromAssetsToStorage();

    // Cordova reads this in milliseconds, so the page may take up to 60 seconds before its load
    // times out.
    super.setIntegerProperty("loadUrlTimeoutValue", 60000);

    super.setIntegerProperty("splashscreen", R.drawable.splash);
    // The second argument is how long the splash screen is shown, in milliseconds.
    super.loadUrl("file:///android_asset/www/index.html", 3000);
  }

  private void copyAllFromAssetsToStorage() {
    File imgDir = new File(INTERNAL_IMAGES_PATH);
    if (!imgDir.exists()) {
      // The mkdirs result is not checked; if the directory is absent, each output open in doCopy
      // throws and that file is skipped.
      imgDir.mkdirs();
    }

    doCopy();
  }

  private void doCopy() {
    Context appContext = getApplicationContext();
    AssetManager am = getAssets();
    try {
      // Every file in the asset folder is copied; a file that fails with an IOException is
      // skipped without notice, and the rest are still copied.
      String[] list = am.list(ASSETS_IMAGES_DIRECTORY);

      // Only the top level of the folder is listed, and each entry keeps its name in the internal
      // directory.
      for (String s : list) {
        String sourceFile = ASSETS_IMAGES_DIRECTORY + "/" + s;
        String destinationFile = INTERNAL_IMAGES_PATH + s;
        try {
          copyFromAssetsToStorage(appContext, sourceFile, destinationFile);
        } catch (IOException x) {
        }
      }
    } catch (IOException x) {
    }
  }

  private void copyFromAssetsToStorage(Context mContext, String SourceFile, String DestinationFile) throws IOException {
    // The input closes in the outer finally, so it is released even when the output file cannot be
    // opened.
    InputStream IS = mContext.getAssets().open(SourceFile);
    try {
      // FileOutputStream truncates an existing file, so each run overwrites earlier copies.
      OutputStream OS = new FileOutputStream(DestinationFile);
      try {
        copyStream(IS, OS);
        OS.flush();
      } finally {
        // Close the streams
        OS.close();
      }
    } finally {
      IS.close();
    }
  }

  private void copyStream(InputStream Input, OutputStream Output)
          throws IOException {
    byte[] buffer = new byte[5120];
    int length = Input.read(buffer);
    // read returns -1 at end of stream, which ends the loop; a 12000-byte asset is written as
    // 5120, 5120 and 1760 bytes.
    while (length > 0) {
      Output.write(buffer, 0, length);
      length = Input.read(buffer);
    }
  }

  @Override
  public void init() {
    // appView is used right after, so the base setup must run first.
    super.init();

    appView.addJavascriptInterface(this, METRICA_JS_INTERFACE);
    // The same object is registered twice, so scripts reach its public methods under either name.
    appView.addJavascriptInterface(this, BUILD_INFO_JS_INTERFACE);
    // The WebView skips its cache and loads each resource from its source.
    appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
  }
}
