/*
 * Holds one related video's title, thumbnail address and play address as public fields.
 */
package com.obsazo.nymfz.fragment;

/**
 * 相关视频页面的数据:此项目只含有JSONParsing填充的一条相关视频
 */
public class FragmentVideo {

    public static class AboutData {
        public String title;
        public String thumbUrl;
        public String playUrl;
    }
}
