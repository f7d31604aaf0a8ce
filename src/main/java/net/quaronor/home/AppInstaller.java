/*
 * Downloads an APK and installs it through the platform package installer, reporting each stage to
 * the page callback. start checks the address, sets busy and runs install on its own thread.
 * install gets a checked connection from open, copies the body into a new installer session while
 * reporting percent, then calls listen and commits the session. The receiver from listen turns the
 * installer's status broadcasts into page reports. stop unregisters that receiver.
 */
package net.quaronor.home;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an APK from an approved https address and streams it into
 * a system package installer session, reporting each stage to the page. */
class AppInstaller {

  interface Callback {
    /** Named stages: downloading (percent 0..100), confirm (the
     * platform install dialog is up), installed, cancelled, failed. */
    void report(String stage, int percent);
  }

  private static final String TAG = "HomeBoxInstall";
  /**
   * Private action of the status broadcast; the commit's PendingIntent and the receiver's filter
   * both use it, so they must stay equal.
   */
  private static final String ACTION = "net.quaronor.home.APP_INSTALL_STATUS";

  /**
   * allowed accepts an exact match or a subdomain, so cdn.od.lk passes but xod.lk fails, since the
   * suffix check includes the dot.
   */
  private static final String[] HOSTS = { "homebox.example", "od.lk" };

  private final Activity activity;
  private final Callback page;
  /**
   * Volatile because start sets it on the caller's thread and the worker's finally clears it.
   */
  private volatile boolean busy;

  AppInstaller(Activity activity, Callback page) {
    this.activity = activity;
    this.page = page;
  }

  /** True for https addresses on an approved host or one of its subdomains. */
  static boolean allowed(String url) {
    if (url == null) return false;
    try {
      Uri uri = Uri.parse(url);
      // Plain http or a missing scheme is refused.
      if (!"https".equals(uri.getScheme())) return false;
      String host = uri.getHost();
      if (host == null) return false;
      for (String approved : HOSTS)
        if (host.equalsIgnoreCase(approved)
            || host.toLowerCase().endsWith("." + approved)) return true;
      return false;
    } catch (Exception e) { return false; }
  }

  /** Starts one install; false if one is already under way or the
   * address is not allowed. */
  boolean start(final String url) {
    // A second start while a download is running returns false and starts nothing.
    if (busy || !allowed(url)) return false;
    busy = true;
    new Thread(new Runnable() {
        @Override public void run() {
          // Any exception from download or session work becomes a "failed" report, and busy clears
          // in every case.
          try { install(url); }
          catch (Exception e) { Log.w(TAG, "install failed", e); page.report("failed", 0); }
          finally { busy = false; }
        }
      }, "homebox-app-installer").start();
    return true;
  }

  private void install(String url) throws Exception {
    page.report("downloading", 0);
    HttpURLConnection connection = open(url, 0);
    // This is -1 when the server sends no length; percent then stays 0 and openWrite is told the
    // size is unknown.
    long length = connection.getContentLengthLong();
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    int id; PackageInstaller.Session session;
    try {
      id = installer.createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      session = installer.openSession(id);
    } catch (Exception e) { connection.disconnect(); throw e; }
    try {
      InputStream in = connection.getInputStream();
      OutputStream out = session.openWrite("base.apk", 0,
        length > 0 ? length : -1);
      try {
        byte[] buffer = new byte[65536];
        long done = 0; int last = -1, read;
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read); done += read;
          // For a length of 2,000,000 and 655,360 bytes done this gives 32; a report goes out only
          // when the whole percent changes.
          int percent = length > 0 ? (int) (done * 100 / length) : 0;
          if (percent != last) { last = percent; page.report("downloading", percent); }
        }
        // Flushes the written bytes into the session before the stream is closed.
        session.fsync(out);
      } finally {
        in.close(); out.close(); connection.disconnect();
      }
      // The receiver is registered before commit, so the status broadcast has a listener when it
      // arrives.
      listen();
      page.report("confirm", 100);
      // setPackage limits delivery of the status broadcast to this app.
      Intent status = new Intent(ACTION).setPackage(activity.getPackageName());
      // Android 12 and later need FLAG_MUTABLE so the installer can add status extras. The session
      // id serves as request code, so each session gets its own PendingIntent.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      session.commit(PendingIntent.getBroadcast(activity, id, status, flags).getIntentSender());
    } catch (Exception e) {
      // Abandoning discards the partly written session, also when commit itself throws.
      session.abandon(); throw e;
    } finally {
      session.close(); connection.disconnect();
    }
  }

  /** Follows redirects by hand, at most five hops, and only to allowed addresses. */
  private HttpURLConnection open(String url, int hop) throws Exception {
    // hop 0 is the first address, so at most five redirects are followed, and each target passes
    // allowed again.
    if (hop > 5 || !allowed(url)) throw new IllegalStateException("download address not allowed");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are handled by hand so each Location can be checked.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000); connection.setReadTimeout(30000);
    int code = connection.getResponseCode();
    if (code >= 300 && code < 400) {
      String to = connection.getHeaderField("Location");
      connection.disconnect();
      // Resolving against the current address lets relative Location values work.
      return open(new URL(new URL(url), to).toString(), hop + 1);
    }
    if (code != 200) throw new IllegalStateException("download answered " + code);
    return connection;
  }

  /**
   * One receiver serves all installs and stays registered until stop.
   */
  private BroadcastReceiver receiver;

  private void listen() {
    if (receiver != null) return;
    receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
          // The system sends its confirmation screen as EXTRA_INTENT; launching it is what brings
          // the install dialog up.
          if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (ask != null) { ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try { activity.startActivity(ask); }
              catch (Exception e) { page.report("failed", 0); }
            }
          } else if (status == PackageInstaller.STATUS_SUCCESS)
            page.report("installed", 100);
          else if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
            page.report("cancelled", 0);
          else {
            // Other statuses are logged with the installer's message and reported as "failed".
            Log.w(TAG, "install status " + status + ": "
              + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            page.report("failed", 0);
          }
        }
      };
    IntentFilter filter = new IntentFilter(ACTION);
    // Android 13 and later require an export flag; not exported stops other apps from sending this
    // action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else activity.registerReceiver(receiver, filter);
  }

  /**
   * Clearing receiver lets a later listen register a new one; errors from unregistering are
   * ignored.
   */
  void stop() {
    if (receiver != null) {
      try { activity.unregisterReceiver(receiver); } catch (Exception e) {}
      receiver = null;
    }
  }
}
