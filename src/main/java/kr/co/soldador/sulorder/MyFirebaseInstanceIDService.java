/*
 * Runs when Firebase issues a new instance token. It stores the token under "FB_TOKEN" in the same
 * "PrefSetting" preferences the activities use, then posts it as the "Token" form field to the
 * registration endpoint. The upload blocks until the reply arrives, and its outcome is only
 * logged. The stored copy is kept whether or not the upload succeeds.
 */
package kr.co.soldador.sulorder;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// Firebase Token 갱신에 의한 이벤트가 발생하면 서버로 전송

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        AppLog.d("MyFirebaseInstanceIdService, onTokenRefresh, ----------------------START");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        AppLog.d("MyFirebaseInstanceIdService, onTokenRefresh, Refreshed token received");
        SharedPreferences.Editor edit = getSharedPreferences("PrefSetting", MODE_PRIVATE).edit();
        edit.putString("FB_TOKEN", refreshedToken);
        // commit writes synchronously, so the token is saved before the network call starts.
        edit.commit();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        AppLog.d("MyFirebaseInstanceIdService, sendRegistrationToServer, ----------------------START");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("Token",token)
                .build();

        Request request = new Request.Builder()
                .url("https://server.example/register_token.asp")
                .post(body)
                .build();

        try {
            // close releases the response. The status code is not inspected, so only an
            // IOException leads to the FAIL log.
            client.newCall(request).execute().close();
            AppLog.d("MyFirebaseInstanceIdService, sendRegistrationToServer, ----------------------END");
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.d("MyFirebaseInstanceIdService, sendRegistrationToServer, ----------------------FAIL");
        }
    }
}
