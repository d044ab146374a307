/*
 * Hosts a FragmentWikipedia as the whole content view and exposes two static values shared with
 * it.
 */
package com.obsazo.nymfz.seemove;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obsazo.nymfz.fragment.FragmentWikipedia;

/**
 * 启动页面,显示剧集的基本信息
 */
public class MainActivity extends FragmentActivity {

    // 当前剧集的名字,由FragmentWikipedia在加载后设置
    public static String movieName;
    // 设置后播放按钮一开始就显示
    public static boolean isCreatAppWall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // old one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentWikipedia())
                    .commit();
        }
    }
}
