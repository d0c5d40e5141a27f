/*
 * Runs the HttpUtils singleton's GET and POST against a local MockWebServer and checks that a
 * refused connection reaches onFailure. Each call is asynchronous, so its result goes through a
 * one-slot queue that the test polls for up to 5 seconds. tearDown shuts the server down after
 * every test. queueingCallback is public because AdExample reuses it.
 */
package com.tendcloud.wd.adpld.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private final MockWebServer mServer = new MockWebServer();
    /**
     * Capacity one, because each test expects exactly one callback; a second add would throw on
     * the OkHttp thread.
     */
    private final BlockingQueue<Object> mResults = new ArrayBlockingQueue<>(1);
    private final Callback mCallback = queueingCallback(mResults);

    /** A callback that puts the response body, or the failure, on the queue. */
    public static Callback queueingCallback(final BlockingQueue<Object> results) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                results.add(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as a String, so the queue holds text rather than an open
                // Response.
                results.add(response.body().string());
            }
        };
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    @Test
    public void getDeliversResponse() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"code\":0}"));
        HttpUtils.getInstance().sendGETRequest(mServer.url("/ad").toString(), mCallback);

        // poll returns null on timeout, so a missing callback fails as a mismatch instead of
        // hanging the test.
        assertEquals("{\"code\":0}", mResults.poll(5, TimeUnit.SECONDS));
        // takeRequest blocks until the server has recorded the request, then shows exactly what
        // HttpUtils sent.
        assertEquals("GET /ad HTTP/1.1", mServer.takeRequest().getRequestLine());
    }

    @Test
    public void postSendsBody() throws Exception {
        mServer.enqueue(new MockResponse().setBody("ok"));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"id\":1}");
        HttpUtils.getInstance().sendPOSTRequest(mServer.url("/report").toString(), body, mCallback);

        assertEquals("ok", mResults.poll(5, TimeUnit.SECONDS));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"id\":1}", request.getBody().readUtf8());
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        // Starting and then stopping the server yields a URL on a port where nothing listens, so
        // the connection is refused with a ConnectException.
        mServer.start();
        String url = mServer.url("/ad").toString();
        mServer.shutdown();
        HttpUtils.getInstance().sendGETRequest(url, mCallback);

        assertTrue(mResults.poll(5, TimeUnit.SECONDS) instanceof ConnectException);
    }
}
