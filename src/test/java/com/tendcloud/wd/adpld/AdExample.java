/*
 * Runs the whole ad flow once against real servers whose addresses come from the ad and apk system
 * properties, printing each step instead of asserting. HttpUtils fetches the ad JSON, Gson turns
 * it into a ResultBean of AdBean, and an AdWebView on an Activity loads its landing URL. The
 * page's download bridge is then called with the apk URL, and a completion broadcast is faked for
 * that request. It borrows its helpers from HttpUtilsTest and AdWebViewTest, so changes to those
 * helpers change this run too.
 */
package com.tendcloud.wd.adpld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tendcloud.wd.adpld.bean.AdBean;
import com.tendcloud.wd.adpld.bean.ResultBean;
import com.tendcloud.wd.adpld.utils.HttpUtils;
import com.tendcloud.wd.adpld.utils.HttpUtilsTest;
import com.tendcloud.wd.adpld.web.AdWebView;
import com.tendcloud.wd.adpld.web.AdWebViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric: mvn -q test -Dtest=AdExample -Dad=URL -Dapk=URL
 * (see README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void run() throws Exception {
        // 1. The ad, from the ad server
        final BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        // The callback runs on OkHttp's thread and puts either the body text or the IOException
        // into the one-slot queue, and this thread waits for it below.
        HttpUtils.getInstance().sendGETRequest(System.getProperty("ad"),
                HttpUtilsTest.queueingCallback(answer));
        // This is null after 10 seconds with no answer, or an IOException on failure, and both
        // make the check below print them and end the run.
        Object body = answer.poll(10, TimeUnit.SECONDS);
        if (!(body instanceof String)) {
            System.out.println("ad not fetched: " + body);
            return;
        }
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an AdBean
        // for data rather than a generic map.
        ResultBean<AdBean> result = new Gson().fromJson((String) body,
                new TypeToken<ResultBean<AdBean>>() {}.getType());
        System.out.println("ad: " + result);
        AdBean ad = result.getData();

        // 2. Its landing page, in an AdWebView on an Activity
        Application application = RuntimeEnvironment.getApplication();
        // The view must be attached: AdWebViewTest shows that a detached view ignores the
        // completion broadcast, so no install would start.
        AdWebView view = AdWebViewTest.attachedView();
        // Robolectric's WebView has no engine: have it report the page's start and progress
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.initData(ad.getLandingUrl(), new AdWebView.WebViewListener() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                System.out.println("progress: " + newProgress);
            }
        });
        // Runs the tasks queued on the main looper, so the load and its callbacks have happened
        // before the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + shadowOf(view).getLastLoadedUrl());

        // 3. The page's part: its JavaScript calls pldLandingPage.startDownload
        AdWebViewTest.startDownload(view, ad.getTitle(), System.getProperty("apk"));
        ShadowDownloadManager downloads = AdWebViewTest.downloadManager();
        // The request just enqueued is the last one, and its index serves as the download id, just
        // as AdWebViewTest completes its first request with id 0.
        int id = downloads.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        System.out.println("download: " + request.getUri() + ", title " + request.getTitle()
                + ", " + request.getMimeType() + ", to " + request.getDestination());

        // The system's part: DownloadManager downloads nothing here, so say the download is done
        AdWebViewTest.sendDownloadComplete(application, id);
        // This is null if the view started no install, for example when the id did not match its
        // download, and the print below allows for that.
        Intent install = shadowOf(application).getNextStartedActivity();
        System.out.println("install: " + install + ", " + (install == null ? "" : install.getData()));
    }
}
