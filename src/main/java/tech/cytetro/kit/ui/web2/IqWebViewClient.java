/*
 * Forwards WebView page events to registered PageListeners and lets any one of them block a
 * navigation. It can clear the back history after the next completed load, and it asks the user
 * through a dialog how to handle SSL errors. Listeners live in a copy-on-write list, so adding or
 * removing one from inside a callback does not disturb the loop that is running.
 */
package tech.cytetro.kit.ui.web2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.cytetro.kit.R;

public class IqWebViewClient extends WebViewClient {
  @NonNull
  private Collection<PageListener> listeners = new CopyOnWriteArrayList<>();
  private Context context;
  /**
   * One-shot flag, consumed by the next onPageFinished.
   */
  private boolean clearHistoryOnFinish;

  public IqWebViewClient(Context context) {
    this.context = context;
  }

  public void addListener(@NonNull PageListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NonNull PageListener listener) {
    listeners.remove(listener);
  }

  /**
   * Requests that the history be cleared as soon as the next page load completed event is
   * reached.
   */
  public void requestHistoryClear() {
    clearHistoryOnFinish = true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Log.d("IqWebViewClient", "should override url loading? " + url);
    // The first listener that returns true blocks the load, and later listeners are not asked. If
    // none blocks it, the default WebViewClient decision applies.
    for (PageListener listener : listeners) {
      if (listener.shouldOverrideUrl(url)) {
        return true;
      }
    }
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    for (PageListener listener : listeners) {
      listener.onPageStarted(view, url);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // Listeners run before any pending history clear.
    for (PageListener listener : listeners) {
      listener.onPageFinished(view, url);
    }
    // Resetting the flag first means a single request clears history once only.
    if (clearHistoryOnFinish) {
      clearHistoryOnFinish = false;
      view.clearHistory();
    }
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    Log.w("IqWebViewClient", "onReceivedSslError " + view.getUrl());
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.dialog_title_ssl);
      builder.setMessage(R.string.dialog_message_ssl);
      builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          handler.cancel();
                }
              });

      builder.setPositiveButton(R.string.continue_text,  new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          handler.proceed();
                }
              });

      builder.show();
  }

  public interface PageListener {

    /**
     * Called when a web page begins loading.
     */
    void onPageStarted(@NonNull WebView view, @NonNull String url);

    /**
     * Called when a web page finishes loading.
     */
    void onPageFinished(WebView view, String url);

    /**
     * Called when the webview host is getting ready to load a new URL. Can be used to block
     * users from navigating elsewhere.
     *
     * @return True if the URL load should be blocked, false if it may proceed.
     */
    boolean shouldOverrideUrl(String url);
  }

  /**
   * Empty implementation, so subclasses override only the callbacks they need. Its
   * shouldOverrideUrl returns false, so it never blocks a load.
   */
  public static class NoOpPageListener implements PageListener {

    @Override
    public void onPageStarted(@NonNull WebView view, @NonNull String url) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public boolean shouldOverrideUrl(String url) {
      return false;
    }
  }
}
