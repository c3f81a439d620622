/*
 * Works as a pass-through entry screen: it opens MainActivity with the start address in the "url"
 * extra, then finishes itself.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", Contants.url);
        startActivity(intent);
        finish();
    }
}
