/*
 * Checks when BootReceiver opens MainActivity. The receiver is called directly with each broadcast
 * action, and the next activity the application was asked to start is read back. Another package's
 * launcher is registered as default home to make the receiver act. Enabling HomeKeeper in secure
 * settings is expected to stop it again, while an update broadcast opens home regardless.
 */
package net.quaronor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Returns null when the receiver started nothing; each call takes one entry off the shadow's
   * queue of started activities.
   */
  private Intent opened(String action) {
    new BootReceiver().onReceive(app, new Intent(action));
    return shadowOf(app).getNextStartedActivity();
  }

  /** Makes another package's launcher the default home. */
  private void otherHome() {
    ComponentName other = new ComponentName("com.google.android.tvlauncher", "Launcher");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_HOME);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Priority 1 and the DEFAULT category make this filter a candidate for the default home.
    filter.setPriority(1);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
  }

  @Test public void opensHomeAfterBootUnlessHomeIsKeptOtherwise() throws Exception {
    // With no other home installed, this app is the default home, and the boot broadcast is
    // expected to start nothing.
    assertNull(opened(Intent.ACTION_BOOT_COMPLETED));
    otherHome();
    for (String boot : new String[] { Intent.ACTION_BOOT_COMPLETED,
        "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON" }) {
      Intent open = opened(boot);
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      // The receiver starts from a non-activity context, where Android requires
      // FLAG_ACTIVITY_NEW_TASK.
      assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
    // The keeper is enabled by its short name while the other home stays default; both boot and
    // screen-on are then expected to open nothing.
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    Settings.Secure.putString(app.getContentResolver(),
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, app.getPackageName() + "/.HomeKeeper");
    assertNull(opened(Intent.ACTION_BOOT_COMPLETED));
    assertNull(opened(Intent.ACTION_SCREEN_ON));
  }

  @Test public void opensHomeAfterAnUpdateEvenAsDefaultHome() {
    Intent open = opened(Intent.ACTION_MY_PACKAGE_REPLACED);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  /**
   * queryBroadcastReceivers reads the manifest, so this checks the declared boot filter rather
   * than the receiver's code.
   */
  @Test public void manifestRegistersTheReceiverForBoot() {
    assertEquals(BootReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
      new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0)
      .get(0).activityInfo.name);
  }
}
