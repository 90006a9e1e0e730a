/*
 * Single shared sender that posts two form fields to the registration endpoint. The one instance
 * is created when the class loads and holds one OkHttpClient, so every request reuses that client.
 */
package kr.co.soldador.sulorder;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpConnection {
    private static HttpConnection instance = new HttpConnection();
    public static HttpConnection getInstance() {
        return instance;
    }
    private HttpConnection(){
    }

    private OkHttpClient client = new OkHttpClient();

    // 서버로 비동기 전송
    public void requestWebServer(String sParameter1, String sParameter2, Callback callback) {
        RequestBody body = new FormBody.Builder()
                .add("parameter", sParameter1)
                .add("parameter2", sParameter2)
                .build();
        Request request = new Request.Builder()
                .url("https://server.example/register_token.asp")
                .post(body)
                .build();

        // Returns at once, and the callback runs later on an OkHttp worker thread, not the UI
        // thread.
        client.newCall(request).enqueue(callback);
    }
}
