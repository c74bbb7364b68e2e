/*
 * Shows a web page whose address comes in the WEBVIEW_URL intent extra, with a close button that
 * ends the screen. The page runs with JavaScript on, can call onDataReceived through the Android
 * object and has its cookies accepted. An intent without the extra gets a toast and the screen
 * closes.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import kr.welvilin.kyauth.R;

/**
 * 웹뷰 액티비티
 */
public class activity_Webview extends Activity {

    public WebView webView;
    public ImageButton closeButton;  // 닫기 버튼

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview); // XML 레이아웃 설정

        // 버튼 초기화
        closeButton = findViewById(R.id.fab);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 현재 Activity 종료
                finish();
            }
        });

        // 전달된 URL이 있는지 확인
        if (getIntent().hasExtra("WEBVIEW_URL")) {
            webView = findViewById(R.id.kyauth_webview);  // 레이아웃에 정의된 WebView
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true); // JavaScript 활성화
            // Page scripts reach this activity as window.Android, and only methods marked
            // @JavascriptInterface, here onDataReceived, can be called from them.
            webView.addJavascriptInterface(this, "Android");

            // 쿠키 설정 및 관리
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAcceptThirdPartyCookies exists from Lollipop on; older versions get only the
                // global cookie switch.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            } else {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            String webViewUrl = getIntent().getStringExtra("WEBVIEW_URL");

            // The extra can be present yet null; the WebView then stays blank and the screen stays
            // open.
            if (webViewUrl != null) {
                webView.loadUrl(webViewUrl);
            }
        } else {
            Toast.makeText(this, "잘못된 접근 방식 입니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @JavascriptInterface
    public void onDataReceived(String data) {
        Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
    }
}
