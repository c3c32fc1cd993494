/*
 * Runnable that loads the bundled asset page index.html into the host's web view, then gives it
 * focus.
 */
package app.update;

public class PageLoader implements Runnable {
    public final WebViewHost host;

    @Override
    public void run()
    {
        host.webView.loadUrl("file:///android_asset/www/index.html");
        host.webView.requestFocus();
    }

    public PageLoader(WebViewHost host)
    {
        this.host = host;
      }
}
