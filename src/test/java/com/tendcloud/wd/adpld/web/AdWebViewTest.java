/*
 * Tests AdWebView under Robolectric. initData should load the URL, enable JavaScript, keep links
 * inside the view and forward progress. The pldLandingPage bridge, called from the landing page's
 * site only, enqueues a DownloadManager request into public Download/PLD_DOWNLOAD and first
 * deletes a file of the same name. While the view is attached, the completion broadcast for that
 * request's id starts an install through a content URI. The public static helpers are shared with
 * AdExample.
 */
package com.tendcloud.wd.adpld.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {
    /**
     * Shares its host with LANDING_URL, and its last path segment, game.apk, becomes the saved
     * file's name.
     */
    private static final String APK_URL = "http://127.0.0.1:8000/files/game.apk";
    private static final String LANDING_URL = "http://127.0.0.1:8000/ad.html";

    @Test
    public void initDataLoadsUrlAndReportsProgress() {
        AdWebView view = new AdWebView(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener write the value, and -1 shows the
        // listener was never called.
        final int[] progress = {-1};
        view.initData(LANDING_URL, new AdWebView.WebViewListener() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progress[0] = newProgress;
            }
        });

        assertEquals(LANDING_URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // false means the view lets WebView load the link itself, so navigation stays inside this
        // view.
        assertFalse(shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, "http://127.0.0.1:8000/next.html"));
        // The shadow has no engine, so the chrome client is called directly, and 42 must reach the
        // listener unchanged.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 42);
        assertEquals(42, progress[0]);
    }

    @Test
    public void pageStartsDownloadIntoPldFolder() throws Exception {
        AdWebView view = new AdWebView(RuntimeEnvironment.getApplication());
        File stale = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "PLD_DOWNLOAD/game.apk");
        stale.getParentFile().mkdirs();
        // createNewFile returning true confirms that this test made the stale file and that it did
        // not already exist.
        assertTrue(stale.createNewFile());
        startDownload(view);

        // an earlier file of that name is gone, so the new one is saved under it
        assertFalse(stale.exists());
        // Index 0 is the first request of this test, because each Robolectric test starts with a
        // new application and DownloadManager.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager().getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        // Only the prefix is checked, so the title may carry more after the app name.
        assertTrue(request.getTitle().toString().startsWith("Game"));
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        // The destination is the public Download folder plus PLD_DOWNLOAD plus the last segment of
        // the URL.
        assertTrue(request.getDestination().getPath().endsWith("Download/PLD_DOWNLOAD/game.apk"));
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());

        // a page of another site, that the landing page led to, starts no download
        view.loadUrl("http://other.example/page.html");
        // Lets the load of the other site finish, so the bridge sees that site as the current page
        // before it is called.
        shadowOf(Looper.getMainLooper()).idle();
        startDownload(view, "Other", APK_URL);
        assertEquals(1, downloadManager().getRequestCount());
    }

    @Test
    public void completedDownloadIsInstalledWhileAttached() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AdWebView view = attachedView();
        startDownload(view);

        // Id 7 is not the id of the enqueued request, which is 0, so the view must start nothing.
        sendDownloadComplete(application, 7);
        assertNull(shadowOf(application).getNextStartedActivity());

        sendDownloadComplete(application, 0);
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is handed out as a content URI under the provider authority, with the
        // PLD_DOWNLOAD path kept, not as a file path.
        assertEquals("content://com.tendcloud.wd.adpld.FileProvider/PLD_DOWNLOAD/game.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant, the app receiving the intent could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, and the view must answer with this toast instead of crashing.
        shadowOf(application).checkActivities(true);
        sendDownloadComplete(application, 0);
        assertEquals("没有找到打开此类文件的程序", ShadowToast.getTextOfLatestToast());

        // Counts toasts before detaching, so an unchanged count afterwards shows that the detached
        // view ignored the broadcast.
        int toasts = ShadowToast.shownToastCount();
        ((ViewGroup) view.getParent()).removeView(view);
        sendDownloadComplete(application, 0);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** A device whose public Download folder lies in its external storage, and a view on an Activity. */
    public static AdWebView attachedView() {
        // Makes the parent of the public Download folder the storage root, so the download path
        // and the external storage directory agree.
        ShadowEnvironment.setExternalStorageDirectory(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // setupActivity takes the Activity through create, start and resume, so the view set as
        // its content is attached to a window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdWebView view = new AdWebView(activity);
        activity.setContentView(view);
        return view;
    }

    /** The system's part: the download with this id is done. */
    public static void sendDownloadComplete(Context context, long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Delivers the broadcast to receivers on the main looper before returning, so the caller's
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void startDownload(AdWebView view) throws Exception {
        // Set before initData, so the load runs the page-start and progress callbacks as an engine
        // would.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        // A null listener is accepted, since this path does not check progress.
        view.initData(LANDING_URL, null);
        shadowOf(Looper.getMainLooper()).idle();
        startDownload(view, "Game", APK_URL);
    }

    /** The page's part: its JavaScript calls pldLandingPage.startDownload. */
    public static void startDownload(AdWebView view, String appName, String url) throws Exception {
        // The object that AdWebView registered for JavaScript under this name. Reflection is used
        // because its class is not visible here.
        Object page = shadowOf(view).getJavascriptInterface("pldLandingPage");
        Method startDownload = page.getClass().getMethod("startDownload", String.class, String.class);
        // getMethod finds the public method, but invoking it on a class that is not public from
        // another package needs setAccessible, or it throws IllegalAccessException.
        startDownload.setAccessible(true);
        startDownload.invoke(page, appName, url);
    }

    /** The requests that the app enqueued, kept by Robolectric's DownloadManager. */
    public static ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
