/*
 * Runs the whole app under Robolectric against an AnalyticsServer and checks what that server
 * prints, captured in a buffer. Each test gets a new server on the port that the app's manifest
 * names. The main Looper is idled by hand, so Counter's posted tasks reach the sender thread.
 * Startup is awaited through the app's content provider before events are checked.
 */
package ru.yandex.ege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import analytics.AnalyticsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The analytics jobs, through the app's own classes, with the stand-in server on the manifest's
 * port.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /**
   * Filled by an autoflushing PrintStream and read back as UTF-8.
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private AnalyticsServer server;

  @Before
  public void startServer() throws Exception {
    // The port must match the server URL in the manifest, which is where ReportConfig reads it.
    server = new AnalyticsServer(AnalyticsServer.DEFAULT_PORT, new PrintStream(printed, true, "UTF-8"));
  }

  @After
  public void stopServer() {
    // Frees the port for the next test's server.
    server.stop();
  }

  @Test
  public void startupStoresTheIdsThatTheServerGave() throws Exception {
    Map<String, String> values = awaitStartup();
    // The provider's uuid and device id must be the ones this server printed, which proves they
    // came from this run.
    assertTrue(printed(), printed().contains("startup uuid=" + values.get("yandex_mobile_metrica_uuid")
        + " deviceid=" + values.get("yandex_mobile_metrica_device_id")));
    // The ad URLs are the server's own address with /ad/get and /ad/report.
    assertEquals("http://127.0.0.1:38117/ad/get", values.get("yandex_mobile_metrica_get_ad_host"));
    assertEquals("http://127.0.0.1:38117/ad/report", values.get("yandex_mobile_metrica_report_ad_host"));
  }

  @Test
  public void customEventsFromThePageReachTheServer() throws Exception {
    awaitStartup();
    MyPhoneGapActivity activity = Robolectric.buildActivity(MyPhoneGapActivity.class).create().get();
    MyPhoneGapActivity metrica =
        (MyPhoneGapActivity) shadowOf((WebView) activity.findViewById(100)).getJavascriptInterface("Metrica");

    // The empty name must never reach the server, because Counter.reportEvent drops it.
    metrica.sendCustomEvent("");
    metrica.sendCustomEvent("first");
    metrica.sendCustomEvent("second");

    List<String> events = new ArrayList<>();
    // Polls for up to 10 seconds; the list is rebuilt each round because the buffer keeps
    // everything printed so far.
    for (long end = System.currentTimeMillis() + 10000; events.size() < 2 && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
      events.clear();
      for (String line : printed().split("\n")) {
        if (line.startsWith("report event ")) {
          // For example, "report event first 123 from abc" split on spaces gives "first" at index
          // 2.
          events.add(line.split(" ")[2]);
        }
      }
    }
    // List equality also checks the order and that no empty or extra event arrived.
    assertEquals(List.of("first", "second"), events);
  }

  private String printed() throws Exception {
    return printed.toString("UTF-8");
  }

  /** Lets the application's startup run, then returns what its MetricaContentProvider gives. */
  private Map<String, String> awaitStartup() throws Exception {
    Map<String, String> values = new HashMap<>();
    // Loops until four rows arrive or 10 seconds pass; the assertion after it shows the rows in
    // its message.
    for (long end = System.currentTimeMillis() + 10000; values.size() < 4 && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
      values.clear();
      try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
          .query(Uri.parse("content://ru.yandex.ege.analytics.metrica"), null, null, null, null)) {
        while (rows.moveToNext()) {
          values.put(rows.getString(0), rows.getString(1));
        }
      }
    }
    assertEquals(values.toString(), 4, values.size());
    return values;
  }
}
