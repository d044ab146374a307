/*
 * Mutable bean pairing an episode number with its short text; num is 0 and dsc null until set.
 */
package com.obsazo.nymfz.data;

/**
 * 简略剧情:集数和剧情
 */
public class PotInfo {

    private int num;
    private String dsc;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getDsc() {
        return dsc;
    }

    public void setDsc(String dsc) {
        this.dsc = dsc;
    }
}
