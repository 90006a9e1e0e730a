/*
 * Base for the app's activities. On create it caches the application object and the private
 * "PrefSetting" preferences. On each resume it records itself as the current activity in
 * CommonData.
 */
package kr.co.soldador.sulorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import kr.co.soldador.sulorder.common.CommonData;

public class BaseActivity extends AppCompatActivity {
    ThisApplication tApp;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tApp = (ThisApplication) getApplication();
        prefs = getSharedPreferences("PrefSetting", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        CommonData.SetActivityCurrent(this);
        super.onResume();
    }
}
