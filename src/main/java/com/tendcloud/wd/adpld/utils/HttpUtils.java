/*
 * Sends asynchronous GET and POST requests through one shared OkHttpClient. Each response or
 * failure goes to the caller's OkHttp Callback, which runs on an OkHttp dispatcher thread and not
 * on the caller's thread.
 */
package com.tendcloud.wd.adpld.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * http操作帮助类
 */
public class HttpUtils {
    private static final int CONNECT_TIME_OUT = 3;
    private static final int READ_TIME_OUT = 3;
    /**
     * Created on the first request and reused by both methods, so every call shares the same
     * connection pool and timeouts.
     */
    private static OkHttpClient mOkHttpClient;

    /**
     * 将构造方法私有化
     */
    private HttpUtils() {
    }

    /**
     * 获取HttpUtils单例类
     *
     * @return instance
     */
    public static HttpUtils getInstance() {
        return HttpUtilsHolder.INSTANCE;
    }

    private static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            // Three-second connect and read limits, with no automatic retry, make a slow or
            // unreachable server fail fast into Callback.onFailure.
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * The holder class loads on the first getInstance call, so INSTANCE is created lazily and only
     * once.
     */
    private static class HttpUtilsHolder {
        private static final HttpUtils INSTANCE = new HttpUtils();
    }

    /**
     * Get 请求
     */
    public void sendGETRequest(String url, Callback callback) {
        Request request = new Request.Builder().url(url).get().build();
        Call call = getOkHttpClient().newCall(request);
        //执行Call
        call.enqueue(callback);
    }

    /**
     * Post 请求
     */
    public void sendPOSTRequest(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = getOkHttpClient().newCall(request);
        //执行Call
        call.enqueue(callback);
    }
}
