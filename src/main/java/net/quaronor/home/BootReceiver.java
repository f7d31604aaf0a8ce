package net.quaronor.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Opens the home screen after a boot or after this app was updated. */
public class BootReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    boolean boot = "android.intent.action.BOOT_COMPLETED".equals(action)
      || "android.intent.action.QUICKBOOT_POWERON".equals(action)
      || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    boolean updated = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    if (!boot && !updated) return;
    /* At boot, the system (as default home) or the home keeper already
     * brings the home screen up. */
    if (boot && (isDefaultHome(context) || HomeKeeper.enabled(context))) return;
    try {
      Intent open = new Intent(context, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      context.startActivity(open);
    } catch (Exception e) {}
  }

  /** Whether this app is the default home activity. */
  static boolean isDefaultHome(Context context) {
    try {
      Intent home = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME);
      ResolveInfo winner = context.getPackageManager()
        .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
      return winner != null && winner.activityInfo != null
        && context.getPackageName().equals(winner.activityInfo.packageName);
    } catch (Exception e) { return false; }
  }
}
