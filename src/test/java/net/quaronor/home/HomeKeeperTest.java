/*
 * Drives HomeKeeper through Robolectric. The service is set up and connected, then fed
 * window-state events from chosen packages, and the next started activity shows whether it
 * reopened MainActivity as home. The simulated clock is advanced before connecting, so a
 * connection falls inside or outside the window after boot. It is also advanced between events to
 * test the spacing of reopenings, and the static pause and enabled helpers are driven against the
 * application's secure settings.
 */
package net.quaronor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class HomeKeeperTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Connects the service as Android does, later than the boot window. */
  private HomeKeeper connect() {
    // Four minutes is past the boot window: bringsHomeBackOverALauncher reads the first started
    // activity and expects the launcher extra, so no boot opening may come first.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    HomeKeeper keeper = Robolectric.setupService(HomeKeeper.class);
    keeper.onServiceConnected();
    return keeper;
  }

  private Intent opened(HomeKeeper keeper, String from) {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName(from);
    keeper.onAccessibilityEvent(event);
    return shadowOf(app).getNextStartedActivity();
  }

  @Test public void bringsHomeBackOverALauncher() {
    Intent open = opened(connect(), "com.google.android.tvlauncher");
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(Intent.ACTION_MAIN, open.getAction());
    assertTrue(open.hasCategory(Intent.CATEGORY_HOME));
    // The keeper extra names why home was reopened: launcher here, boot in
    // opensHomeWhenConnectedSoonAfterBoot.
    assertEquals("launcher", open.getStringExtra("keeper"));
  }

  @Test public void leavesOtherWindowsAlone() {
    HomeKeeper keeper = connect();
    assertNull(opened(keeper, "com.example.player"));
    // The app's own package and the settings screen are expected to be left alone like any
    // ordinary app.
    assertNull(opened(keeper, app.getPackageName()));
    assertNull(opened(keeper, "com.android.settings"));
    // A one-minute pause suppresses reopening, and a pause of zero minutes ends it.
    HomeKeeper.pause(app, 1);
    assertNull(opened(keeper, "com.android.launcher3"));
    HomeKeeper.pause(app, 0);
    // This result is discarded, but it drains the reopening, so the null below shows that 1000 ms
    // later the keeper does not reopen home again.
    opened(keeper, "com.android.launcher3");
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    assertNull(opened(keeper, "com.android.launcher3"));
  }

  @Test public void watchesInstalledHomeActivities() {
    ComponentName other = new ComponentName("com.example.home", "Home");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    // The filter lacks CATEGORY_DEFAULT, so any activity answering the HOME intent is expected to
    // count as a launcher.
    filter.addCategory(Intent.CATEGORY_HOME);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    assertNotNull(opened(connect(), "com.example.home"));
  }

  @Test public void opensHomeWhenConnectedSoonAfterBoot() {
    // Two minutes falls inside the boot window, so connecting alone is expected to open home.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    Robolectric.setupService(HomeKeeper.class).onServiceConnected();
    assertEquals("boot", shadowOf(app).getNextStartedActivity().getStringExtra("keeper"));
  }

  @Test public void isFoundAndEnabledUnderEitherName() {
    assertEquals(HomeKeeper.class.getName(), app.getPackageManager().queryIntentServices(
      new Intent("android.accessibilityservice.AccessibilityService")
        .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
    // enabled is expected to find the service in a colon-separated list, under its full class name
    // and under the short form with a leading dot.
    assertFalse(HomeKeeper.enabled(app));
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "com.example/.Other:" + app.getPackageName() + "/" + HomeKeeper.class.getName());
    assertTrue(HomeKeeper.enabled(app));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      app.getPackageName() + "/.HomeKeeper");
    assertTrue(HomeKeeper.enabled(app));
  }
}
