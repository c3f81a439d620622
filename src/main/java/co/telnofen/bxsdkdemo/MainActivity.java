/*
 * Hosts one WebView that loads the URL passed in the launching intent and adapts the loaded site
 * to the app. A chrome client turns page alert, confirm and prompt calls into native dialogs. A
 * view client sends non-http links to other apps, blocks two icon requests, and after each page
 * load injects javascript: snippets that hide or rewrite page elements. Two fields link the
 * callbacks. net_err is cleared on page start, set on a load error, and read in onPageFinished to
 * decide whether the error layout and its retry click stay shown. url records the last finished
 * page, which onKeyDown checks to choose between leaving and going back. Injected links call the
 * "android" JavaScript bridge, whose next method opens XieyiActivity.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {


    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private SpinKitView spin_kit;
    private RelativeLayout net_error;
    /**
     * Read from the "gotoqq" intent extra in onCreate; when true, onResume removes the WebView's
     * top and bottom margins.
     */
    private boolean   gotoqq=false;
    /**
     * Last URL reported by onPageFinished; it starts empty, so until a page finishes, the back key
     * never matches the fixed exit pages and falls through to history navigation.
     */
    private String url="";
    /**
     * Load-error flag for the current page: cleared by onPageStarted, set by onReceivedError, read
     * by onPageFinished.
     */
    private boolean net_err=false;
    /**
     * Views are looked up after setContentView so they exist; the intent's "url" extra becomes
     * both the first page and the page reloaded after a link is handed to another app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gotoqq=getIntent().getBooleanExtra("gotoqq",false);
        webView=findViewById(R.id.webview);
        net_error=findViewById(R.id.net_error);
        spin_kit=findViewById(R.id.spin_kit);
        initWebView(getIntent().getStringExtra("url"));
    }

    /**
     * Runs on every resume, not only the first; the cast throws if the WebView's layout params are
     * not RelativeLayout.LayoutParams, and that exception is only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq){
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin=0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin=0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private void initWebView(final String url_top){

        webChromeClient=new WebChromeClient(){
            // Shows the prompt message with an EditText prefilled from defaultValue; OK returns
            // the typed text and Cancel cancels, and returning true tells the WebView the app
            // handles the prompt.
            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, final JsPromptResult jsPromptResult) {
                final EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                // Non-cancelable, so the dialog can only close through a button, and each button
                // settles the JsPromptResult the page is waiting on.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("温馨提示").setMessage(message).setView(input).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsPromptResult.confirm(input.getText().toString());
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsPromptResult.cancel();
                    }
                }).setCancelable(false).show();

                return true;
            }

            // Same dialog as the prompt but without input; both buttons settle the result, and
            // returning true replaces the WebView's own alert.
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("温馨提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsResult.confirm();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsResult.cancel();
                    }
                }).setCancelable(false).show();
                return true;
            }

            // OK maps to confirm() and Cancel to cancel(), so the page's confirm() call sees true
            // or false respectively.
            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("温馨提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsResult.confirm();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsResult.cancel();
                    }
                }).setCancelable(false).show();

                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                //标题为“网页无法打开”时显示错误页

                Log.e("title",title);
                // Only an exact title match swaps the spinner for the error layout; net_err is not
                // set here, so onPageFinished can hide the error layout again when no load error
                // was reported.
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // Several settings below are set more than once and the last call wins; for example,
        // overview mode is first set false and later true, leaving it true.
        webSettings=webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        // The mixed-content mode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            //始终允许混合内容
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setLoadWithOverviewMode(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //编码
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.getSettings().setUseWideViewPort(true);
        // Exposes WebAppInterface to page scripts as the global object "android"; the injected
        // snippets call android.next(...).
        webView.addJavascriptInterface(new WebAppInterface(this), "android");


        // 设置绘图缓存
        webView.setDrawingCacheEnabled(true);

        // Runs on every layout change of the window's decor view, so the text search repeats each
        // time the view tree is laid out.
        getWindow().getDecorView().addOnLayoutChangeListener( new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                //在监听中获取Decorview
                ArrayList<View> outView = new ArrayList<View>();

                // Collects the views whose displayed text contains the fixed string.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);



                // Only the first match is hidden; any further matches stay visible.
                if (outView.size() > 0) {
                    //如果存在QQ浏览器文字的view，隐藏它，下面这句代码为隐藏操作
                    outView.get(0).setVisibility(View.GONE);

                }}});


        webView.setWebViewClient(new WebViewClient(){
            // Always returns true, so the default navigation is replaced: http(s) URLs are loaded
            // with loadUrl in this WebView, and anything else goes to an external app.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Starting with "http" also covers "https"; anything else, for example "tel:123"
                // or a custom app scheme, is sent out as an ACTION_VIEW intent.
                if(!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Component and selector are cleared, so resolution goes only by action,
                        // BROWSABLE category and data.
                        in.setComponent(null);
                        in.setSelector(null);
                        // If no app handles the scheme, startActivity throws; the catch prints the
                        // error, and the reload and history clear below are skipped.
                        startActivity(in);
                        // Returns the WebView to the start page, then clears its history half a
                        // second later so Back cannot return to pages from before the handoff.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        },500);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }
            // Each new page starts with the spinner shown and the error state reset, so an error
            // from the previous page does not carry over.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
            }

            // Hides the spinner, shows the error layout and sets net_err, which onPageFinished
            // reads to keep the error layout up and attach the retry click.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err=true;
            }
            // Requests whose URL contains either icon path anywhere, query included, get a new
            // WebResourceResponse built with no data in place of the default lookup; all other
            // requests go to the superclass.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                // 拦截
                if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                }
                if (url.contains("/apple-icon.png")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("onPageFinished",url );
                // Records the finished URL for onKeyDown before any script is injected.
                MainActivity.this.url=url;
                super.onPageFinished(webView, url);
                // These three scripts run only on matching pages; equals needs the exact string,
                // so a trailing query or fragment skips the first two, while the login check uses
                // contains.
                if (url.equals("https://www.tzhlgx.com/m/reg/")) {
                    webView.loadUrl(hideNodeByJs());
                }
                if (url.equals("https://www.tzhlgx.com/m/reg/reg.php")) {
                    webView.loadUrl(addAgreementLinkByJs());
                }
                if (url.contains("https://passport.zujuan.com/login?device=mobile&jump_url=")){
                    webView.loadUrl(customizeLoginPageByJs());
                }
                // These three run after every page; if the selected element is missing,
                // querySelector yields null and the script throws inside the page, leaving the
                // Java side unaffected.
                webView.loadUrl(linkAboutToAgreementByJs());
                webView.loadUrl(hideFooterByJs());
                webView.loadUrl(hidePullLeftImageByJs());
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Retry reloads the URL that just finished; the listener is replaced on each
                    // failed load, so it targets the latest failing page.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }
        });






        //加载需要显示的网页
        webView.loadUrl(url_top);

    }


    /**
     * Hides the first anchor inside the first .qh element; visibility:hidden keeps the space it
     * takes in the layout.
     */
    public String hideNodeByJs() {
        return "javascript:(function() { " +
                "var lis = document.querySelector('.qh').getElementsByTagName('a')" +
                "[0];" +
                "lis.style.visibility=\"hidden\";" +
                "})()";
    }

    /**
     * Appends a centered block link to the .reg element; clicking it calls the native bridge, and
     * next ignores the argument.
     */
    public String addAgreementLinkByJs() {
        return "javascript:(function() { " +
                "var lis = document.querySelector('.reg');" +
                "var a = document.createElement(\"a\"); \n" +
                "a.href = \" \"; \n" +
                "a.innerText = \"《服务条款和用户协议》\"; \n" +
                "a.style.textAlign = \"center\"; \n" +
                "a.style.display = \"block\"; \n" +
                "a.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis.appendChild(a); " +
                "})()";
    }


    /**
     * Declaring temp again with var is legal in JavaScript, and the second query replaces the
     * first; the script sets the .title text and hides the .third-api-box element.
     */
    public String customizeLoginPageByJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.title');" +
                "temp.innerText=\"登录小泡在线学习\";" +
                "var temp = document.querySelector('.third-api-box');" +
                "temp.style.display=\"none\";" +
                "})()";

    }

    /**
     * Blanks the href of the .open-about link and makes a click on it open the native screen
     * through the bridge.
     */
    public String linkAboutToAgreementByJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.open-about');" +
                "temp.href=\"    \";" +
                "temp.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "})()";
    }



    /**
     * Takes the .footer element out of the layout with display:none.
     */
    public String hideFooterByJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.footer');" +
                "temp.style.display=\"none\";" +
                "})()";
    }

    /**
     * Hides the first image inside the first .pull-left element.
     */
    public String hidePullLeftImageByJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.pull-left').getElementsByTagName('img')" +
                "[0];" +
                "temp.style.display=\"none\";" +
                "})()";
    }
    /**
     * 设置回退
     * 覆盖Activity类的onKeyDown(int keyCode, KeyEvent event)方法
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported as consumed, whether it finishes the activity or moves back in
        // history; other keys get the default handling.
        boolean back=true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // On the listed top-level pages, Back leaves the activity even when history exists;
            // matching is exact, so the same page with a query string steps back through history
            // instead.
            if (url.equals("https://m.zujuan.com/")
                    ||url.equals("https://m.zujuan.com/paper/index")
                    ||url.equals("https://m.zujuan.com/ucenter")
                    ||url.equals("https://m.zujuan.com/wap/paper/edit")){
                finish();
            }
            else
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else{
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }

    private String changeTarget() {
        return  "javascript: var allLinks = document.querySelector('.voice_box').getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');}}}";

    }

    /**
     * An inner, non-static class, so it holds the enclosing activity and next can start activities
     * from it.
     */
    public class WebAppInterface {
        public Context mContext;

        /** 保持对 Activity的引用 */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The annotation makes the method callable from page scripts through the "android" object;
         * each call opens XieyiActivity and ignores the string argument.
         */
        @JavascriptInterface
        public void next(String toast) {
            Log.e("eeeeeeeeeeeeeee","跳转本地原生界面");
            Intent intent = new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);
        }

    }



}
