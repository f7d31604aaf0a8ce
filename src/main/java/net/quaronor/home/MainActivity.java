package net.quaronor.home;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The home screen: shows the box's page, which may install apps and
 * pause the home keeper through the HomeBox interface. */
public class MainActivity extends Activity implements AppInstaller.Callback {

  private WebView web;
  private AppInstaller installer;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    installer = new AppInstaller(this, this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(this, "HomeBox");
    setContentView(web);
    web.loadUrl(BuildConfig.BOX_URL);
  }

  @JavascriptInterface public boolean installApp(String url) {
    return installer.start(url);
  }

  @JavascriptInterface public void pauseKeeper(int minutes) {
    HomeKeeper.pause(this, minutes);
  }

  /** Hands each install stage to the page's onAppInstall, if it has one. */
  @Override public void report(final String stage, final int percent) {
    runOnUiThread(new Runnable() {
        @Override public void run() {
          web.evaluateJavascript("window.onAppInstall && onAppInstall('"
            + stage + "', " + percent + ")", null);
        }
      });
  }

  @Override protected void onDestroy() {
    installer.stop();
    web.destroy();
    super.onDestroy();
  }
}
