package net.quaronor.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does for the HOME intent, with Robolectric
 * standing in for the TV box, and prints what it opened. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test public void start() throws Exception {
    Activity home = open();
    System.out.println(home.getClass().getName());
    System.out.println(shadowOf(web(home)).getLastLoadedUrl());
  }

  /** Resolves the HOME intent through the manifest and launches what it names. */
  static Activity open() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
      .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return Robolectric.buildActivity(
      Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
  }

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
}
