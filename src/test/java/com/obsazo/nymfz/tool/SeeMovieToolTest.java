/*
 * Checks SeeMovieTool's storage, download, device-info and screen-size helpers under Robolectric.
 * setUp marks external storage mounted and resets the GlobalValue download flag and id, so no
 * earlier test's state steers downloadApk. The download tests read the DownloadManager shadow's
 * request list and the latest toast to tell which branch ran.
 */
package com.obsazo.nymfz.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.obsazo.nymfz.data.GlobalValue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeeMovieToolTest {

    /**
     * Package downloadApk looks for; when it is installed, downloadApk opens it instead of
     * downloading.
     */
    private static final String COMPANION = "com.luoxiang.huobaoniao";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Most tests need mounted storage; the no-storage test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalValue.sIsDownLoadding = false;
        GlobalValue.sDownApkId = 0;
    }

    @Test
    public void savePicWritesUnderSeeMoviePicture() {
        // A 4 by 4 bitmap is enough to produce a non-empty file, and the returned path lies under
        // seeMovie/picture on external storage.
        String path = SeeMovieTool.savePic(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/seeMovie/picture/"));
        assertTrue(new File(path).length() > 0);
        assertEquals(Environment.getExternalStorageDirectory().toString(), SeeMovieTool.getSDPath());
    }

    @Test
    public void downloadApkOpensTheInstalledApp() {
        // Installs a package and gives it a launcher activity, so the package manager can resolve
        // its launch intent.
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(COMPANION, COMPANION + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        SeeMovieTool.downloadApk("http://api.example/apk", app);
        // With the package present, downloadApk starts its launcher activity and shows a toast
        // instead of enqueuing, so the flag stays false.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("您已安装火爆鸟, 正在打开", ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalValue.sIsDownLoadding);
    }

    /**
     * The platform takes any folder here from an app that targets SDK 22 (legacy storage), as this
     * one does; Robolectric's own shadow takes only the standard folders, as for apps that target Q.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request being shadowed, returned so calls chain as they do on the real API.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Creates the public folder for any dirType and points the destination into it.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadApkEnqueuesOnceAndSaysWhenUnderWay() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        SeeMovieTool.downloadApk("http://api.example/apk", app);
        // The first call sets sIsDownLoadding, enqueues exactly one request and keeps its id in
        // sDownApkId.
        assertTrue(GlobalValue.sIsDownLoadding);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("http://api.example/apk",
                shadowOf(shadowOf(manager).getRequest(GlobalValue.sDownApkId)).getUri().toString());

        // A second call while the flag is set only shows the in-progress toast, and the request
        // count stays 1.
        SeeMovieTool.downloadApk("http://api.example/apk", app);
        assertEquals("正在下载火爆鸟, 请稍候...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void downloadApkWithoutStorageStartsNothing() {
        // With storage unmounted, downloadApk shows a toast and returns before it enqueues
        // anything or sets the flag.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        SeeMovieTool.downloadApk("http://api.example/apk", app);
        assertEquals("SD卡不可用, 无法下载火爆鸟", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertFalse(GlobalValue.sIsDownLoadding);
    }

    @Test
    public void deviceInfoFallsBackToTheMac() throws Exception {
        // With no telephony device id, getDeviceInfo uses the Wi-Fi MAC for device_id as well as
        // for mac.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:12:34:56");
        JSONObject json = new JSONObject(SeeMovieTool.getDeviceInfo(app));
        assertEquals("02:00:00:12:34:56", json.getString("mac"));
        assertEquals("02:00:00:12:34:56", json.getString("device_id"));

        // Once a device id exists, it takes precedence over the MAC.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", new JSONObject(SeeMovieTool.getDeviceInfo(app)).getString("device_id"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-xhdpi")
    public void screenSizesFollowTheDensity() {
        // xhdpi means density 2, so 10 dp is 20 px and 20 px is 10 dp.
        assertEquals(20, SeeMovieTool.dip2px(app, 10));
        assertEquals(10, SeeMovieTool.px2dip(app, 20));
        // getScreenHW gives height then width in pixels: 470 dp and 320 dp at density 2 give 940
        // and 640.
        assertEquals(Arrays.asList(940, 640), SeeMovieTool.getScreenHW(app));
    }
}
