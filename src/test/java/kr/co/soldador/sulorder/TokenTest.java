package kr.co.soldador.sulorder;

import static kr.co.soldador.sulorder.MainActivityTest.RETAIL;
import static kr.co.soldador.sulorder.MainActivityTest.load;
import static kr.co.soldador.sulorder.MainActivityTest.page;
import static kr.co.soldador.sulorder.MainActivityTest.startMain;
import static kr.co.soldador.sulorder.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// register_token.asp is played by a local server that the JVM's HTTP proxy settings point at
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void proxy() throws IOException {
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stop() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private RecordedRequest posted() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST http://server.example/register_token.asp HTTP/1.1", request.getRequestLine());
        return request;
    }

    @Test
    public void refreshedTokenIsPostedAndReachesThePageOnce() throws Exception {
        server.enqueue(new MockResponse());
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("Token=" + token, posted().getBody().readUtf8());

        startMain();
        page("login", "01012345678", "1234567890", "pw", "Y");
        load(RETAIL + "main.asp");
        assertEquals("javascript:regToken(\"" + token + "\")", web().getLastLoadedUrl());

        page("succRegToken", token);
        load(RETAIL + "order.asp");
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:setAppInfo("));
    }

    @Test
    public void requestWebServerPostsBothParametersAndHandsOnTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("OK"));
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answers.add("failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answers.add(response.body().string());
            }
        };
        HttpConnection.getInstance().requestWebServer("a b", "c", callback);
        assertEquals("parameter=a%20b&parameter2=c", posted().getBody().readUtf8());
        assertEquals("OK", answers.poll(10, TimeUnit.SECONDS));

        server.shutdown();
        HttpConnection.getInstance().requestWebServer("a", "b", callback);
        assertEquals("failed", answers.poll(10, TimeUnit.SECONDS));
    }
}
