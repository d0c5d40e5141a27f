/*
 * Downloads an APK through the system DownloadManager into a PLD_DOWNLOAD folder under the public
 * Downloads directory, then opens the package installer when that download finishes. downloadApk
 * enqueues the request and stores its id and target file in fields. The receiver from
 * registerReceiver compares each completion broadcast's id with the stored id and passes the
 * stored file to installApk. The receiver must be registered before the download completes, and
 * only the latest download is tracked, because each downloadApk call overwrites mDownloadId and
 * mApkFile.
 */
package com.tendcloud.wd.adpld.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.tendcloud.wd.adpld.utils.LogUtils;

import java.io.File;

/**
 * 通过系统下载APK并安装
 */
public class ApkDownload {
    private static final String TAG = "ApkDownload";

    private DownloadManager mDownloadManager;
    private BroadcastReceiver mDownloadReceiver;
    private Context mContext;

    /**
     * Used both as the folder joined to the Downloads directory and as the prefix of the
     * DownloadManager subpath, so mApkFile points at the downloaded file only while the two uses
     * agree.
     */
    private String mDownloadPath = "PLD_DOWNLOAD";// 下载目录，在系统Download目录下

    private long mDownloadId;// 现在的一次下载id
    private File mApkFolder;
    private File mApkFile;

    public ApkDownload(Context context) {
        this.mContext = context;
    }

    /**
     * 删除文件夹以及目录下的文件
     *
     * @param filePath 被删除目录的文件路径
     */
    private boolean deleteDirectory(String filePath) {
        boolean flag;
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            LogUtils.e(TAG, "删除目录失败：" + filePath + "不存在！");
            return false;
        }
        flag = true;
        // Works depth first: every file and subdirectory is deleted before the directory itself,
        // and the first failure stops the loop and leaves the remaining entries in place.
        File[] files = dirFile.listFiles();
        // 遍历删除文件夹下的所有文件(包括子目录)
        for (File file : files) {
            if (file.isFile()) {
                // 删除子文件
                flag = deleteSingleFile(file);
                if (!flag) {
                    break;
                }
            } else if (file.isDirectory()) {
                // 删除子目录
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            LogUtils.e(TAG, "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            LogUtils.e(TAG, "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        }
        LogUtils.e(TAG, "删除目录：" + filePath + "失败！");
        return false;
    }

    /**
     * 删除单个文件
     *
     * @param file 被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    private boolean deleteSingleFile(File file) {
        // Returns false without deleting anything when the path is missing or is a directory, so
        // callers may pass a file that does not exist yet.
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 去安装应用
     *
     * @param file apk文件
     */
    private void installApk(File file) {
        LogUtils.e(TAG, "installApk---开始安装");
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // From Android 7.0 a file URI handed to another app throws FileUriExposedException, so the
        // APK is exposed as a content URI from ApkProvider under the package name plus
        // .FileProvider, which has to match the provider's declared authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LogUtils.e(TAG, "installApk---7.0及以上");
            Uri apkUri = ApkProvider
                    .getUriForFile(mContext, mContext.getPackageName() + ".FileProvider",
                            file);
            // 授予Uri读写权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent
                    .setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            LogUtils.e(TAG, "installApk---7.0以下");
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");// File  转换 Uri 安装
        }
        // If no activity handles the APK type, startActivity throws; the exception is caught so
        // the failure only shows a toast and a log line.
        try {
            mContext.startActivity(intent);
            LogUtils.e(TAG, "installApk---启动安装Intent");
        } catch (Exception e) {
            Toast.makeText(mContext, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "installApk---安装失败，Error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * 系统下载
     *
     * @param appName 应用名
     * @param url     下载链接
     */
    public void downloadApk(String appName, String url) {
        String title = appName + System.currentTimeMillis();
        // Keeps the leading slash: for a url ending in /a/b.apk, fileName is /b.apk, which File
        // resolves inside mApkFolder and which turns the destination into PLD_DOWNLOAD/b.apk. A
        // url without any slash makes lastIndexOf return -1, and substring then throws.
        String fileName = url.substring(url.lastIndexOf("/"));
        mApkFolder = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                mDownloadPath);
        if (!mApkFolder.exists()) {
            // mkdir creates only the last level, so the public Downloads directory must already
            // exist.
            if (!mApkFolder.mkdir()) {
                Toast.makeText(mContext, "目录创建失败：", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        mApkFile = new File(mApkFolder, fileName);
        // 删除同名旧文件，否则系统下载会另存为新文件名，安装的却是旧文件
        deleteSingleFile(mApkFile);


        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mDownloadPath + fileName)
                .setVisibleInDownloadsUi(true);


        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // If the service is unavailable, nothing is enqueued and mDownloadId keeps its previous
        // value.
        if (mDownloadManager != null) {
            mDownloadId = mDownloadManager.enqueue(request);
            Toast.makeText(mContext, "开始下载", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 注册广播接收器
     */
    public void registerReceiver() {
        // Makes repeated calls harmless: one receiver stays registered per instance until
        // unregisterReceiver clears the field.
        if (mDownloadReceiver != null) {// 已注册
            return;
        }
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtils.e(TAG, "ApkDownload---mDownloadReceiver---onReceive");
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if (TextUtils.equals(action, DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    LogUtils.e(TAG, "mDownloadReceiver---ACTION_DOWNLOAD_COMPLETE");
                    // 获取下载任务的id
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    LogUtils.e(TAG,
                            "mDownloadReceiver---id:" + id + "---mDownloadId:" +
                                    mDownloadId);
                    if (mDownloadId == id) {
                        // 安装apk文件
                        installApk(mApkFile);
                    }
                } else if (TextUtils.equals(action, DownloadManager
                        .ACTION_NOTIFICATION_CLICKED)) {
                    LogUtils.e(TAG, "mDownloadReceiver---ACTION_NOTIFICATION_CLICKED");
                }
            }
        };
        // 添加下载完成action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mContext.registerReceiver(mDownloadReceiver, intentFilter);
    }

    /**
     * 反注册广播接收器
     */
    public void unregisterReceiver() {
        // Clearing the field lets registerReceiver register afresh later, as happens when
        // AdWebView is attached again.
        mContext.unregisterReceiver(mDownloadReceiver);
        mDownloadReceiver = null;
    }
}
