/*
 * Checks the two HTTPS posts the app makes against a local OkHttp MockWebServer: the token post
 * started through MyFirebaseInstanceIDService and HttpConnection.requestWebServer. Before each
 * test, JVM-wide proxy properties route HTTPS to the server and a temporary PKCS12 trust store
 * trusts its generated certificate; after each test both are cleared and the server stops. Because
 * requests go through a proxy, each exchange is a CONNECT and then the real request inside TLS,
 * which answer() queues and posted() reads in that order.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

// register_token.asp is played by a local HTTPS server that the JVM's proxy settings and trust store point at
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void proxy() throws Exception {
        // The certificate names server.example, the host that posted() expects in the CONNECT
        // line.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("server.example").build();
        // Passing true makes the server act as a tunnel proxy, so it expects a CONNECT before the
        // TLS handshake.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty key store to hold the one certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert.certificate());
        File file = File.createTempFile("trusted", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "test".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void stop() throws IOException {
        // System properties are JVM-wide, so clearing them keeps later tests from being proxied or
        // using this trust store.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        server.shutdown();
    }

    private void answer(MockResponse response) {
        // The first response answers CONNECT and then switches the socket to TLS, and the second
        // answers the POST inside the tunnel.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(response);
    }

    private RecordedRequest posted() throws InterruptedException {
        // takeRequest returns null after 10 seconds, which makes getRequestLine throw, so a
        // missing request fails the test.
        assertEquals("CONNECT server.example:443 HTTP/1.1", server.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /register_token.asp HTTP/1.1", request.getRequestLine());
        return request;
    }

    @Test
    public void refreshedTokenIsPostedAndReachesThePageOnce() throws Exception {
        answer(new MockResponse());
        // The service's base class calls onTokenRefresh on a new thread, so posted() waiting up to
        // 10 seconds is what waits for the post.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("Token=" + token, posted().getBody().readUtf8());

        startMain();
        // After login the page does not yet have the token, so the retail main page gets regToken;
        // once succRegToken stores it, the next retail page gets setAppInfo.
        page("login", "01012345678", "1234567890", "pw", "Y");
        load(RETAIL + "main.asp");
        assertEquals("javascript:regToken(\"" + token + "\")", web().getLastLoadedUrl());

        page("succRegToken", token);
        load(RETAIL + "order.asp");
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:setAppInfo("));
    }

    @Test
    public void requestWebServerPostsBothParametersAndHandsOnTheAnswer() throws Exception {
        answer(new MockResponse().setBody("OK"));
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
        // Both values are form-encoded, and the space in "a b" becomes %20.
        assertEquals("parameter=a%20b&parameter2=c", posted().getBody().readUtf8());
        assertEquals("OK", answers.poll(10, TimeUnit.SECONDS));

        // Once the server is shut down the next request cannot connect, and the callback's
        // onFailure reports "failed".
        server.shutdown();
        HttpConnection.getInstance().requestWebServer("a", "b", callback);
        assertEquals("failed", answers.poll(10, TimeUnit.SECONDS));
    }
}
