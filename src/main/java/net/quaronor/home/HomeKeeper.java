package net.quaronor.home;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

/** Accessibility service that brings MainActivity back to the front
 * whenever another launcher's window comes up, unless it is paused. */
public class HomeKeeper extends AccessibilityService {

  /** Launcher packages watched in addition to the installed home activities. */
  private static final String[] KNOWN_LAUNCHERS = {
    "com.google.android.apps.tv.launcherx",
    "com.google.android.tvlauncher",
    "com.google.android.leanbacklauncher",
    "com.amazon.tv.launcher",
    "com.android.launcher3",
    "com.android.tv.launcher"
  };

  private static final String PREFS = "keeper";
  /** Minimum time between two openings of the home screen. */
  private static final long DEBOUNCE_MS = 1500;
  /** If the service connects this soon after boot, the home screen is opened at once. */
  private static final long BOOT_WINDOW_MS = 180000;

  private final Set<String> launchers = new HashSet<>();
  private long lastOpen = 0;

  @Override protected void onServiceConnected() {
    super.onServiceConnected();
    refreshLaunchers();
    if (SystemClock.elapsedRealtime() < BOOT_WINDOW_MS) openHome("boot");
  }

  private void refreshLaunchers() {
    launchers.clear();
    for (String known : KNOWN_LAUNCHERS) launchers.add(known);
    try {
      Intent home = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME);
      for (ResolveInfo info : getPackageManager()
          .queryIntentActivities(home, PackageManager.MATCH_ALL))
        if (info.activityInfo != null) launchers.add(info.activityInfo.packageName);
    } catch (Exception e) {}
    /* Never ourselves, and the settings screens must stay reachable. */
    launchers.remove(getPackageName());
    launchers.remove("com.android.settings");
    launchers.remove("com.android.tv.settings");
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    if (event == null) return;
    if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
    CharSequence source = event.getPackageName();
    if (source == null || !launchers.contains(source.toString())) return;
    if (paused(this)) return;
    openHome("launcher");
  }

  @Override public void onInterrupt() {}

  private void openHome(String why) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastOpen < DEBOUNCE_MS) return;
    lastOpen = now;
    try {
      startActivity(new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .putExtra("keeper", why)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    } catch (Exception e) {}
  }

  /** Stops bringing the home screen back for the given number of minutes. */
  static void pause(Context context, int minutes) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putLong("paused_until", System.currentTimeMillis() + minutes * 60000L).apply();
  }

  static boolean paused(Context context) {
    return System.currentTimeMillis()
      < context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong("paused_until", 0);
  }

  /** Whether this service is enabled in the accessibility settings. */
  static boolean enabled(Context context) {
    try {
      if (Settings.Secure.getInt(context.getContentResolver(),
          Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false;
      String list = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (list == null) return false;
      TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
      split.setString(list);
      while (split.hasNext()) {
        String component = split.next();
        if (component.equalsIgnoreCase(
              context.getPackageName() + "/" + HomeKeeper.class.getName())
            || component.equalsIgnoreCase(
              context.getPackageName() + "/.HomeKeeper")) return true;
      }
      return false;
    } catch (Exception e) { return false; }
  }
}
