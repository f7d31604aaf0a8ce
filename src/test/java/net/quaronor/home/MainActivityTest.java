/*
 * Exercises MainActivity in Robolectric. The page's HomeBox interface is taken from the WebView
 * shadow, and its install and pause calls are checked. Every https URL is rerouted to a local HTTP
 * server, so approval can be tested on any host name. Install progress is read back as the
 * onAppInstall calls the activity evaluates, one per main-looper task.
 */
package net.quaronor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static HttpServer server;

  /** Serves an APK and a redirect on this machine; every https address goes there. */
  @BeforeClass public static void serve() throws IOException {
    // Port 0 picks a free loopback port, read back later through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app.apk", exchange -> {
      byte[] apk = new byte[200000];
      // The bytes are sent with their exact length as Content-Length.
      exchange.sendResponseHeaders(200, apk.length);
      exchange.getResponseBody().write(apk);
      exchange.close();
    });
    server.createContext("/away", exchange -> {
      exchange.getResponseHeaders().add("Location", "https://elsewhere.example/app.apk");
      // A length of -1 sends the 302 with no body.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    // The factory can be set only once per JVM, hence the static setup. Other protocols get null
    // and keep their default handlers, while https drops the host and keeps the path and query.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
      : new URLStreamHandler() {
          @Override protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile())
              .openConnection();
          }
        });
  }

  @Test public void homeIntentShowsTheBoxPage() throws Exception {
    Activity home = Start.open();
    assertTrue(home instanceof MainActivity);
    assertEquals(BuildConfig.BOX_URL, shadowOf(Start.web(home)).getLastLoadedUrl());
  }

  @Test public void pageInstallsAnApp() throws Exception {
    Activity home = Start.open();
    WebView web = Start.web(home);
    MainActivity page = (MainActivity) shadowOf(web).getJavascriptInterface("HomeBox");
    assertTrue(page.installApp("https://cdn.homebox.example/app.apk"));
    List<String> seen = reports(web);
    // Reports before confirm are download progress, running from 0 to 100.
    int confirm = seen.indexOf(js("confirm', 100"));
    assertEquals(js("downloading', 0"), seen.get(0));
    assertEquals(js("downloading', 100"), seen.get(confirm - 1));
    /* The system answers the committed session with its status. */
    home.sendBroadcast(new Intent("net.quaronor.home.APP_INSTALL_STATUS")
      .setPackage(home.getPackageName())
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Delivers the status broadcast, which the page is expected to see as installed at 100.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(js("installed', 100"), shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void refusesWhatIsNotApproved() throws Exception {
    WebView web = Start.web(Start.open());
    MainActivity page = (MainActivity) shadowOf(web).getJavascriptInterface("HomeBox");
    // Plain http, a foreign host, and a host merely ending in the approved name are each refused.
    assertFalse(page.installApp("http://homebox.example/app.apk"));
    assertFalse(page.installApp("https://example.com/app.apk"));
    assertFalse(page.installApp("https://evilhomebox.example/app.apk"));
    // The redirect address is accepted, and its download, sent on to another host, is expected to
    // end in a failed report; a second start right after is refused.
    assertTrue(page.installApp("https://od.lk/away"));
    assertFalse(page.installApp("https://od.lk/away"));
    List<String> seen = reports(web);
    assertEquals(js("failed', 0"), seen.get(seen.size() - 1));
  }

  @Test public void pagePausesTheKeeper() throws Exception {
    Activity home = Start.open();
    MainActivity page = (MainActivity) shadowOf(Start.web(home)).getJavascriptInterface("HomeBox");
    page.pauseKeeper(5);
    assertTrue(HomeKeeper.paused(home));
    page.pauseKeeper(0);
    assertFalse(HomeKeeper.paused(home));
  }

  private static String js(String call) {
    return "window.onAppInstall && onAppInstall('" + call + ")";
  }

  /** Waits for the install thread, then lets the page take each report in turn. */
  private static List<String> reports(WebView web) throws Exception {
    // Joins the installer thread by name, with a 20-second limit, so that all reports are posted
    // before the looper is drained.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if ("homebox-app-installer".equals(thread.getName())) thread.join(20000);
    List<String> seen = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Each report is its own posted task, so reading the last evaluated script after every task
    // collects the reports in order.
    while (!looper.isIdle()) {
      looper.runOneTask();
      seen.add(shadowOf(web).getLastEvaluatedJavascript());
    }
    return seen;
  }
}
