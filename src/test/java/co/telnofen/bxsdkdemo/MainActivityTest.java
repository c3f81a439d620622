/*
 * Runs the launcher-to-MainActivity flow under Robolectric and checks how the app reacts to page
 * events by calling its registered WebView clients directly rather than loading real pages. Each
 * test first calls launch, which sets the shared activity, page and client fields; a second launch
 * replaces all three. The app's X5 WebView wraps a system WebView, so the tests read loads,
 * history, back steps and the JavaScript interface through that inner view's shadow. Dialog clicks
 * and delayed work are flushed by idling the main looper before results are read.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    /**
     * Inner system view from the X5 view's getView(); its shadow records loadUrl, clearHistory and
     * goBack calls.
     */
    private android.webkit.WebView page;
    /**
     * The client the app registered on the inner view; the tests invoke its callbacks to simulate
     * a page's lifecycle.
     */
    private android.webkit.WebViewClient client;

    /** Starts the app from its launcher; the system WebView inside X5's is what calls the app's clients. */
    private void launch() {
        // setupActivity runs onCreate, which starts MainActivity and finishes, so the assertion
        // below checks that the launcher only passes control on.
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertTrue(launcher.isFinishing());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Reusing the launcher's recorded intent carries the url extra, so MainActivity starts as
        // it does in the app.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The cast throws ClassCastException unless getView() returns a system WebView.
        page = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        client = shadowOf(page).getWebViewClient();
    }

    private ShadowWebView web() {
        return shadowOf(page);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launcherOpensStartPageWithSpinner() {
        launch();
        // The load issued during onCreate is already recorded, so the start URL is checked without
        // simulating any callback.
        assertEquals(Contants.url, web().getLastLoadedUrl());
        // onPageStarted must show the spinner and keep the error panel hidden; onPageFinished then
        // hides both.
        client.onPageStarted(page, Contants.url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client.onPageFinished(page, Contants.url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void httpLinksLoadInPlaceAndOtherSchemesGoOut() {
        launch();
        // Returning true means the app took the link itself; for https it loads it into the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://m.zujuan.com/paper/index"));
        assertEquals("https://m.zujuan.com/paper/index", web().getLastLoadedUrl());

        // Any other scheme goes to the system as a browsable VIEW intent, and the view stays on
        // the start URL.
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://dl/business"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), out.getData());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Contants.url, web().getLastLoadedUrl());
        // The history clear runs as delayed main-thread work, so the looper is advanced 500 ms
        // before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web().wasClearHistoryCalled());
    }

    @Test
    public void loadErrorShowsPanelAndTapRetries() {
        launch();
        String url = "https://m.zujuan.com/question/1";
        client.onPageStarted(page, url, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error must hide the spinner and show the
        // panel.
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // A finish callback after the error must leave the panel showing.
        client.onPageFinished(page, url);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // Tapping the panel reloads the URL that failed, not the start page.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(url, web().getLastLoadedUrl());

        client.onPageStarted(page, url, null);
        // With no error callback, receiving this particular title alone must also show the panel
        // and hide the spinner.
        web().getWebChromeClient().onReceivedTitle(page, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
    }

    @Test
    public void jsDialogsAreNativeAndAnswerThePage() {
        launch();
        android.webkit.WebChromeClient chrome = web().getWebChromeClient();
        // One slot per dialog kind: index 0 alert, 1 confirm, 2 prompt.
        boolean[] answers = new boolean[3];
        // Kept outside the loop so its text answer can still be read after the loop.
        JsPromptResult prompt = new JsPromptResult(r -> { });
        for (int i = 0; i < 3; i++) {
            JsPromptResult result = i == 2 ? prompt : new JsPromptResult(r -> { });
            boolean handled = i == 0 ? chrome.onJsAlert(page, Contants.url, "页面消息", result)
                    : i == 1 ? chrome.onJsConfirm(page, Contants.url, "页面消息", result)
                    : chrome.onJsPrompt(page, Contants.url, "页面消息", "默认值", result);
            assertTrue(handled);
            // Each callback must build a native AlertDialog with a fixed title and the page's
            // message.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
            assertEquals("页面消息", shadowOf(dialog).getMessage().toString());
            if (i == 2) {
                // For a prompt the dialog's custom view is an EditText prefilled with the page's
                // default value.
                EditText input = (EditText) shadowOf(dialog).getView();
                assertEquals("默认值", input.getText().toString());
                input.setText("回答");
            }
            // Confirm is answered with the negative button and the others with the positive one,
            // so the expected results are true, false, true.
            dialog.getButton(i == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            // The dialog delivers button clicks through a handler message, so the looper must run
            // before the result is read.
            shadowOf(Looper.getMainLooper()).idle();
            answers[i] = result.getResult();
        }
        assertArrayEquals(new boolean[]{true, false, true}, answers);
        assertEquals("回答", prompt.getStringResult());
    }

    @Test
    public void finishedPagesGetTheirScriptsAndIconsAreBlocked() {
        launch();
        List<String> loaded = new ArrayList<>();
        // Its loadUrl only records the argument, so the scripts injected when a page finishes can
        // be compared in order.
        WebView recorder = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // The app's own X5 client is called here, bypassing the inner system view.
        com.tencent.smtt.sdk.WebViewClient appClient = ((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
        // Each row pairs a page URL with the page-specific script expected for it.
        String[][] pages = {
                {"https://www.tzhlgx.com/m/reg/", activity.hideNodeByJs()},
                {"https://www.tzhlgx.com/m/reg/reg.php", activity.addAgreementLinkByJs()},
                {"https://passport.zujuan.com/login?device=mobile&jump_url=https://m.zujuan.com/", activity.customizeLoginPageByJs()},
        };
        for (String[] p : pages) {
            loaded.clear();
            appClient.onPageFinished(recorder, p[0]);
            // Expected order is the page-specific script first, then the three scripts injected on
            // every page.
            assertEquals(Arrays.asList(p[1], activity.linkAboutToAgreementByJs(), activity.hideFooterByJs(), activity.hidePullLeftImageByJs()), loaded);
        }
        loaded.clear();
        // The start page matches no row, so only the three common scripts are expected.
        appClient.onPageFinished(recorder, Contants.url);
        assertEquals(Arrays.asList(activity.linkAboutToAgreementByJs(), activity.hideFooterByJs(), activity.hidePullLeftImageByJs()), loaded);

        // Image and icon requests must get a non-null replacement response, blocking them; the
        // script request returns null so the engine fetches it itself.
        assertNotNull(appClient.shouldInterceptRequest(recorder, request("https://m.zujuan.com/static/logo.png")));
        assertNotNull(appClient.shouldInterceptRequest(recorder, request("https://m.zujuan.com/apple-icon.png")));
        assertNull(appClient.shouldInterceptRequest(recorder, request("https://m.zujuan.com/static/app.js")));
    }

    /**
     * Every proxied method returns the parsed URI, so only getUrl is usable; a method with another
     * return type would throw ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backClosesOnHomePagesAndGoesBackElsewhere() {
        // A single back key-down event is reused for both launches.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        launch();
        client.onPageFinished(page, "https://m.zujuan.com/ucenter");
        web().setCanGoBack(true);
        // On this page back must finish the activity even though history exists, without calling
        // goBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
        assertEquals(0, web().getGoBackInvocations());

        // Relaunching gives a fresh activity and shadow, so the goBack count starts again from
        // zero.
        launch();
        client.onPageFinished(page, "https://m.zujuan.com/question/1");
        web().setCanGoBack(true);
        // On other pages back steps through history first; once goBack is no longer possible, back
        // finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web().setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementLinkOpensTermsScreen() {
        launch();
        ((MainActivity.WebAppInterface) web().getJavascriptInterface("android")).next("ssssssssssssss");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is fed to a real XieyiActivity to check that the agreement text
        // appears once and is visible.
        Activity terms = Robolectric.buildActivity(XieyiActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        terms.getWindow().getDecorView().findViewsWithText(found, terms.getString(R.string.xieyi_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
    }
}
