/*
 * Carries one row of stills as six public strings, thumbnail and full picture by slot 1 to 3; the
 * constructor stores them as given, so any slot may be null.
 */
package com.obsazo.nymfz.fragment;

/**
 * 剧照页面的数据:此项目只含有JSONParsing填充的一行剧照
 */
public class FragmentPicture {

    /**
     * 一行三张剧照:缩略图和大图的url,最后一行不足三张时为null
     */
    public static class Pictrues {
        public String thumb1;
        public String thumb2;
        public String thumb3;
        public String picture1;
        public String picture2;
        public String picture3;

        public Pictrues(String thumb1, String thumb2, String thumb3,
                String picture1, String picture2, String picture3) {
            this.thumb1 = thumb1;
            this.thumb2 = thumb2;
            this.thumb3 = thumb3;
            this.picture1 = picture1;
            this.picture2 = picture2;
            this.picture3 = picture3;
        }
    }
}
