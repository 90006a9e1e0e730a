/*
 * Splash screen shown at launch. It initializes the application data, then opens MainActivity
 * after two seconds or as soon as the button is tapped, whichever comes first. It also receives
 * the answer to the phone-state permission request raised through CommonData while this screen is
 * current, and reads the number once access is granted.
 */
package kr.co.soldador.sulorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import kr.co.soldador.sulorder.common.CommonData;
import kr.co.soldador.sulorder.common.CommonDefine;

public class IntroActivity extends BaseActivity {
    Button btnA;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d("IntroActivity, onCreate");
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because that call assigns tApp.
        tApp.initialize();

        setContentView(R.layout.activity_intro);

        btnA = findViewById(R.id.btnA);
        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending timer so MainActivity is not started a second time.
                handler.removeCallbacks(finishRunnable);
                finishIntro();
            }
        });

        // Assigned before onCreate returns, so it exists before any click can reach the listener
        // that uses it.
        handler = new Handler();
        handler.postDelayed(finishRunnable, 2000);
    }

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finishIntro();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // READ_PHONE_STATE 권한이 허용됨

                String sPhone = CommonData.GetStrPhoneNumber();
                // An empty string means the number could not be read, so the user sees a message
                // instead.
                if (sPhone.length() > 0) {
                    Log.d("--------------", sPhone);
                } else {
                    if (grantResults.length > 0) {
                        Toast.makeText(this, CommonData.GetStrRes(R.string.str_msg_02), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    private void finishIntro() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        AppLog.d("IntroActivity, onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Stops the timer so finishIntro cannot open MainActivity after the user has already
        // backed out.
        handler.removeCallbacks(finishRunnable);
        super.onBackPressed();
    }
}
