/*
 * Static helpers for an Android app: converting between dp and px, reading the screen size, saving
 * a Bitmap to external storage under a time-based name, and building a device identifier JSON.
 * downloadApk ties several of them together: it checks whether a package is installed and launches
 * it if so; otherwise it checks for external storage and the shared download flag in GlobalValue,
 * then queues a download with DownloadManager. None of these helpers keeps state of its own; the
 * only shared state is the two GlobalValue fields written by downloadApk.
 */
package com.obsazo.nymfz.tool;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.obsazo.nymfz.data.GlobalValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 顶层API,提供各种Api体现Utils性质
 */
public class SeeMovieTool {

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest value for positive input. At density
        // 2.0, 45px gives 22.5+0.5 = 23.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 10dp gives 15+0.5 = 15.5, which truncates to 15.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 获取 手机屏幕的高,宽
     */
    public static List<Integer> getScreenHW(Context context) {

        List<Integer> hw = new ArrayList<>();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // The order is fixed: index 0 is the height and index 1 is the width.
        hw.add(dm.heightPixels); //高
        hw.add(dm.widthPixels); //宽

        return hw;
    }

    /**
     * 使用系统时间 给图片命名
     */
    public static String getPicName() {
        Calendar cal = Calendar.getInstance();
        StringBuffer buf = new StringBuffer();
        // Calendar.MONTH is zero-based, hence the +1. The fields are appended as plain numbers
        // with no separators or padding.
        buf.append(cal.get(Calendar.YEAR))
                .append(cal.get(Calendar.MONTH) + 1)
                .append(cal.get(Calendar.DATE))
                .append(cal.get(Calendar.HOUR_OF_DAY))
                .append(cal.get(Calendar.MINUTE))
                .append(cal.get(Calendar.SECOND));
        return buf.toString();
    }

    /**
     * 保存图片到SD卡的"/seeMovie/picture/"目录下面
     * @param pic 要保存的图片
     * @return 保存图片的路径
     */
    public static String savePic(Bitmap pic) {

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        // Stays null when external storage is not mounted, which is how callers can tell that
        // nothing was saved.
        String picPath = null;
        File f = null;
        if (sdCardExist) {
            String filename = getPicName() + ".jpg";

            String path = Environment.getExternalStorageDirectory()
                    + "/seeMovie/picture/";
            File filepath = new File(path);
            if (!filepath.exists()) {
                filepath.mkdirs();
            }
            // picPath is set before the write, so it is returned even if creating or writing the
            // file throws IOException.
            picPath = path + filename;
            f = new File(picPath);

            try {
                if (!f.exists()) {
                    f.createNewFile();

                }

                FileOutputStream fOut = new FileOutputStream(f);
                if (fOut != null) {
                    // Writes JPEG at quality 90 into the stream, which is closed right after.
                    pic.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                }
                fOut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        return picPath;
    }

    /**
     * 获得设备的唯一标识码(不绝对)
     */
    public static String getDeviceInfo(Context context) {
        try{
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The identifier falls back in order: telephony device id, then the Wi-Fi MAC address,
            // then Settings.Secure.ANDROID_ID, each used only if the one before it is empty.
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi =(android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            // The MAC is always stored under mac, even when it is also chosen as device_id.
            json.put("mac", mac);
            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }
            if( TextUtils.isEmpty(device_id) ){
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached after any exception, for example a SecurityException when the caller lacks the
        // needed permission.
        return null;
    }

    /**
     * 判断是否安装某一软件
     */
    public static boolean isInstalled(String packageName, Context context) {
        boolean ret = false;
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves packageInfo null and the result false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * 根据包名打开APP
     */
    public static void runAppByPackageName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // This flag is needed because the context may not be an Activity, and starting an activity
        // from another context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 下载apk
     * @param url 地址
     */
    @SuppressLint("InlinedApi")
    public static void downloadApk(String url,Context context) {

        // The checks below run in a fixed order: an installed app is launched, then missing
        // storage stops the call, then an ongoing download stops it. Only after all three is a new
        // download queued.
        String PACKAGE_NAME = "com.luoxiang.huobaoniao";

        //判断是否安装
        if (isInstalled(PACKAGE_NAME,context)) {
            runAppByPackageName(context, PACKAGE_NAME);
            Toast.makeText(context, "您已安装火爆鸟, 正在打开", Toast.LENGTH_SHORT).show();
            return;
        }

        //判断sd卡是否可用
        if (getSDPath() == null) {
            // getSDPath returns null when external storage is not mounted.
            Toast.makeText(context, "SD卡不可用, 无法下载火爆鸟", Toast.LENGTH_SHORT).show();
            return;
        }

        //判断是否正在下载
        if (GlobalValue.sIsDownLoadding) {
            // The shared flag is checked and then set before anything is queued. Nothing in this
            // method clears it, so later calls are refused until it is reset.
            Toast.makeText(context, "正在下载火爆鸟, 请稍候...", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Toast.makeText(context, "开始下载火爆鸟", Toast.LENGTH_SHORT).show();
            GlobalValue.sIsDownLoadding = true;
        }

        DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("正在下载火爆鸟");
        request.setTitle("下载");

        // Creates the target directory under the external storage root, matching the directory
        // given to setDestinationInExternalPublicDir below.
        String filePath = getSDPath() + "/luoxiang/apk";
        File fileP = new File(filePath);
        if (!fileP.exists()) {
            fileP.mkdirs();
        }

        // An earlier copy at the exact destination path is deleted before the new download is
        // queued.
        File f = new File(getSDPath() + "/luoxiang/apk/huobaoniao.apk");
        if (f.exists()) {
            f.delete(); //删除已有apk
        }

        //通知栏显示下载
        request.setShowRunningNotification(true);

        //在运行下载的设备上的“下载内容”应用界面中可见此下载内容
        request.setVisibleInDownloadsUi(true);

        //设置下载位置
        request.setDestinationInExternalPublicDir("luoxiang/apk", "huobaoniao.apk");

        //把任务放入队列,并且获得唯一ID
        GlobalValue.sDownApkId = dManager.enqueue(request);

    }

    /**
     * 获得外置内存的地址
     */
    public static String getSDPath() {
        File sdDir = null;
        //判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            // 获取根目录
            sdDir = Environment.getExternalStorageDirectory();
        }

        // Returns null when the storage state is anything other than MEDIA_MOUNTED. Otherwise it
        // returns the absolute root path, with no trailing slash.
        return sdDir == null ? null : sdDir.toString();
    }

}
