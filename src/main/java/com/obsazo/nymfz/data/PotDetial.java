/*
 * Mutable bean for one episode's name, text, episode number and play address; setters store values
 * as given, and until set num reads 0 and the strings null.
 */
package com.obsazo.nymfz.data;

/**
 * 某一集的详细剧情
 */
public class PotDetial {

    private String name;
    private String detial;
    private int num;
    private String playUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetial() {
        return detial;
    }

    public void setDetial(String detial) {
        this.detial = detial;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}
