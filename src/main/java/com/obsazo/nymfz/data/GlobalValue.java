package com.obsazo.nymfz.data;

/**
 * 全局变量
 */
public class GlobalValue {

    // 是否正在下载apk
    public static boolean sIsDownLoadding = false;
    // DownloadManager中下载任务的ID
    public static long sDownApkId;
}
