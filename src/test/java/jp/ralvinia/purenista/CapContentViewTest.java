/*
 * Opens the CAP content view against the base class's server and plays the page's part by passing
 * capclient: URLs to the WebView client's shouldOverrideUrlLoading. It then reads back the
 * JavaScript the dialog evaluates in reply. open() must run before answer(), which reads the
 * WebView that open stores. The promise given to showContentView is checked in three cases:
 * resolved at once before the SDK starts, on close, and when a link leaves for an outside browser.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.support.JsonUtil;
import cap.client.CapClient;
import cap.client.CapDeviceUtil;
import cap.client.PrefStore;
import jp.elbeza.cap.CapSDK;
import webview.CapWebViewDialog;
import webview.WebViewHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CapContentViewTest extends CapSdkTestCase {
  WebView webView;
  WebViewClient page;

  /**
   * The dialog appears asynchronously, hence the wait. The returned promise is the one that
   * settles when the content view closes.
   */
  TestPromise open() throws Exception {
    startService(SECRET);
    waitFor(CapSDK::isInitialized);
    sdk.setUserID("u1");
    TestPromise closed = new TestPromise();
    sdk.showContentView(closed);
    waitFor(() -> CapClient.getInstance().getContentView() != null);
    CapWebViewDialog dialog = CapClient.getInstance().getContentView();
    webView = dialog.getWebView();
    page = shadowOf(webView).getWebViewClient();
    return closed;
  }

  /** What the dialog handed to the page's function, decoded. */
  @SuppressWarnings("unchecked")
  Map<String, Object> answer(String function, long requestId) throws Exception {
    // Polls until the last evaluated script holds e.g. "onSetInitValue(1,", then takes the first
    // single-quoted argument after it, URL-decodes it and parses it as JSON.
    waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(function + "(" + requestId + ","));
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    String json = script.substring(script.indexOf(function + "(" + requestId + ",")).split("'")[1];
    return JsonUtil.parseMap(URLDecoder.decode(json, "UTF-8"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void contentViewLoadsTheWallAndAnswersThePageUntilItCloses() throws Exception {
    TestPromise closed = open();
    String url = shadowOf(webView).getLastLoadedUrl();
    // The wall URL carries the appid, the device width and height, the density to two decimals and
    // a trailing number after "&".
    assertTrue(url, url.matches("https://localhost:" + port + "/cap/web/wall\\?appid=1234&devwidth=\\d+&devheight=\\d+&density=\\d+\\.\\d\\d&\\d+"));

    // A true result means the client took the capclient URL itself rather than let the WebView
    // load it.
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient://func/initvalue?reqid=1"));
    Map<String, Object> init = answer("onSetInitValue", 1);
    assertEquals("1.1.0", init.get("sdkvername"));
    assertEquals(1234, init.get("appid"));
    assertEquals("ja", init.get("lang"));
    assertEquals("u1", init.get("userid"));
    assertEquals("sandbox", init.get("environment"));
    // The app's own entry in appinfos is reported installed.
    assertEquals(true, ((List<Map<String, Object>>) init.get("appinfos")).get(0).get("installed"));

    // The fingerprint is kept in memory and in prefs, and exactly one registration carrying it
    // reaches the server.
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient://func/fingerprint?fprint=fp-1"));
    assertEquals("fp-1", CapDeviceUtil.getInstance().getFingerprint());
    assertEquals("fp-1", PrefStore.getSavedFingerprint());
    waitFor(() -> count(server.registrations(), "fprint", "fp-1") == 1);
    assertEquals("SUCCESS", call(sdk::isInitialized));

    // One sent action gives the history call something to list, so the test waits until the server
    // has it.
    sdk.sendAction("tutorial", "T", 1, "");
    waitFor(() -> server.actions().size() == 1);
    String objects = URLEncoder.encode("{\"parameter\":{},\"order\":[\"user\"],\"option\":{}}", "UTF-8");
    // ruri is a path, answered by the base class's server, and rparam is the URL-encoded JSON
    // request.
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient:///call?reqid=2&ruri=/rpc/web/history&rparam=" + objects));
    Map<String, Object> rpc = (Map<String, Object>) answer("onWebRpcCompleted", 2).get("response");
    assertEquals("tutorial", ((List<Map<String, Object>>) rpc.get("actions")).get(0).get("action"));
    // A page may name a full plain-http url; this server also labels its reply with a content coding.
    HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    plain.createContext("/", exchange -> {
      byte[] body = "{\"response\":{\"plain\":true}}".getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Encoding", "identity");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    plain.start();
    // A full URL in ruri replaces the path, here under reqid 4.
    String plainUrl = "http://localhost:" + plain.getAddress().getPort() + "/rpc";
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient:///call?reqid=4&ruri=" + plainUrl + "&rparam=" + objects));
    assertEquals(true, ((Map<String, Object>) answer("onWebRpcCompleted", 4).get("response")).get("plain"));
    // stop(0) closes the server without waiting.
    plain.stop(0);

    // The app's own package counts as installed and not.installed does not.
    String apps = URLEncoder.encode("{\"appinfos\":[{\"pkgname\":\"" + activity.getPackageName() + "\",\"urlscheme\":\"a\"},"
        + "{\"pkgname\":\"not.installed\",\"urlscheme\":\"b\"}]}", "UTF-8");
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient://util/appinstallcheck?reqid=3&rparam=" + apps));
    Map<String, Object> check = (Map<String, Object>) answer("onAppInstallChecked", 3);
    List<Map<String, Object>> results = (List<Map<String, Object>>) check.get("appcheckresults");
    assertEquals(true, check.get("success"));
    assertEquals(true, results.get(0).get("installed"));
    assertEquals(false, results.get(1).get("installed"));

    // The close URL resolves the promise from open() with SUCCESS.
    assertTrue(page.shouldOverrideUrlLoading(webView, "capclient://close"));
    assertEquals("SUCCESS", closed.value);
  }

  @Test
  public void beforeTheStartTheContentViewAnswersAtOnce() {
    TestPromise promise = new TestPromise();
    // Without startService the SDK is not initialised, and the promise resolves with SUCCESS at
    // once.
    sdk.showContentView(promise);
    assertEquals("SUCCESS", promise.value);
  }

  @Test
  public void outsideLinksOpenOutsideAndReportTheStatus() throws Exception {
    TestPromise status = open();
    // A non-web link is passed to an outside activity with the URL as its data, and the promise
    // stays unsettled.
    assertTrue(page.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
    assertEquals("mailto:someone@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals(null, status.value);
    // openInNewBrowser=true opens the link with ACTION_VIEW and resolves the promise.
    page.shouldOverrideUrlLoading(webView, "https://example.com/?openInNewBrowser=true");
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("SUCCESS", status.value);
    // The given URL already has a query ("?x=1"), and the device params start with "&appid=".
    assertTrue(WebViewHelper.buildDeviceParams(activity, 1234, "https://h/w?x=1").startsWith("&appid=1234&devwidth="));
  }
}
