/*
 * Only inflates a fixed layout and has no logic; the tests reach it through the page's JavaScript
 * bridge.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * 服务条款和用户协议
 */
public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
