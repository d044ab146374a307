/*
 * Holds one series' basic information as a plain data holder. It keeps six parts: the preview, the
 * starring and role lists, the synopsis, the BuzzeInfo and the DbsgzInfo, each a nested class with
 * public fields. Each part is reached through a getter and setter pair. Setters store the given
 * reference unchecked and uncopied, so a list passed in stays shared with the caller. Any part
 * never set reads back as null.
 */
package com.obsazo.nymfz.data;

import java.util.List;

/**
 * 剧集的基本信息,由JSONParsing.getBasicInfo填充
 */
public class BasicInfo {

    private Preview preview;
    private List<Starring> stars;
    private List<Role> roles;
    private Storysynopsis synopsis;
    private BuzzeInfo buzzeInfo;
    private DbsgzInfo dbsgzInfo;

    public static class Preview {
        public String movieName;
        public String picLink;
        public String preLink;
        public String describe;
    }

    /**
     * Starring and Role carry the same three fields but stay separate types, so a list of one
     * cannot be set where the other is expected.
     */
    public static class Starring {
        public String name;
        public String picLink;
        public String infoLink;
    }

    public static class Role {
        public String name;
        public String picLink;
        public String infoLink;
    }

    public static class Storysynopsis {
        public String describe;
    }

    public static class BuzzeInfo {
        public String buzzeUrl;
        public String picUrl;
        public String dsc;
    }

    public static class DbsgzInfo {
        public String bannerUrl;
        public String loadingUrl;
        public String iconUrl;
        public String name;
    }

    public Preview getPreview() {
        return preview;
    }

    public void setPreview(Preview preview) {
        this.preview = preview;
    }

    public List<Starring> getStars() {
        return stars;
    }

    public void setStars(List<Starring> stars) {
        this.stars = stars;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public Storysynopsis getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(Storysynopsis synopsis) {
        this.synopsis = synopsis;
    }

    public BuzzeInfo getBuzzeInfo() {
        return buzzeInfo;
    }

    public void setBuzzeInfo(BuzzeInfo buzzeInfo) {
        this.buzzeInfo = buzzeInfo;
    }

    public DbsgzInfo getDbsgzInfo() {
        return dbsgzInfo;
    }

    public void setDbsgzInfo(DbsgzInfo dbsgzInfo) {
        this.dbsgzInfo = dbsgzInfo;
    }
}
