package com.tendcloud.wd.adpld.download;

import android.support.v4.content.FileProvider;

/**
 * 安装APK时提供文件Uri的FileProvider
 */
public class ApkProvider extends FileProvider {
}
