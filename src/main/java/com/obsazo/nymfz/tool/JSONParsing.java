/*
 * Turns JSON responses for one series into the app's data holders. Each static method casts its
 * untyped data argument to a JSONObject or JSONArray, reads fixed keys, and fills an object or
 * list that the caller supplies. A JSONException is never passed on: it is printed, and then
 * either that call stops or the bad element is skipped, so the caller keeps whatever was filled
 * before the failure. Methods that take a list only append to it and never clear it.
 */
package com.obsazo.nymfz.tool;

import com.obsazo.nymfz.data.BasicInfo;
import com.obsazo.nymfz.data.PotDetial;
import com.obsazo.nymfz.data.PotInfo;
import com.obsazo.nymfz.fragment.FragmentPicture;
import com.obsazo.nymfz.fragment.FragmentVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顶层API:此类对收到的数据进行解析,并保存数据到特定地方
 */
public class JSONParsing {

    /**
     * Fills basicInfo with the preview, synopsis, cast, roles and two promotional blocks taken
     * from one JSONObject. Each part is built in a local object and handed to basicInfo through
     * its setter.
     */
    public static void getBasicInfo (Object data,BasicInfo basicInfo) {

        BasicInfo.Preview preview = new BasicInfo.Preview();
        List<BasicInfo.Starring> stars = new ArrayList<>();
        List<BasicInfo.Role> roles = new ArrayList<>();
        BasicInfo.Storysynopsis synopsis = new BasicInfo.Storysynopsis();

        // The cast is outside the try block, so data that is not a JSONObject throws
        // ClassCastException to the caller instead of being printed.
        JSONObject object = (JSONObject) data;

        StringBuffer preInfo = new StringBuffer();
        JSONObject obj;
        JSONArray array;
        try {
            preview.movieName = object.getString("name");
            //固定的影片信息
            preInfo.append("导演: 鞠觉亮\n");
            preInfo.append("编剧: 郭敬明/沈芷凝\n");
            preInfo.append("类型: 剧情/奇幻\n");
            preInfo.append("制片国家/地区: 中国大陆\n");
            preInfo.append("语言: 汉语普通话\n");
            preInfo.append("首播: 2016年5月\n");
            preInfo.append("集数: 50");
            synopsis.describe = object.getString("brief");

            obj = object.getJSONObject("preview");
            preview.picLink = obj.getString("pre_thumb");
            preview.preLink = obj.getString("pre_url");
            // The preview description is always the fixed text built above, never a value from the
            // JSON.
            preview.describe = preInfo.toString();

            array = object.getJSONArray("actors");
            for (int i = 0; i < array.length(); i++) {

                // Every entry in actors must be an object with name, portrait and url. One bad
                // entry aborts the whole method at this point, and no stars at all are stored.
                JSONObject item = (JSONObject) array.get(i);
                BasicInfo.Starring star = new BasicInfo.Starring();
                star.name = item.getString("name");
                star.picLink = item.getString("portrait");
                star.infoLink = item.getString("url");

                stars.add(star);
            }

            array = object.getJSONArray("roles");
            for (int i = 0; i < array.length(); i++) {

                JSONObject item = (JSONObject) array.get(i);
                BasicInfo.Role role = new BasicInfo.Role();
                role.name = item.getString("name");
                role.picLink = item.getString("photo");
                role.infoLink = item.getString("url");
                roles.add(role);
            }

            BasicInfo.BuzzeInfo buzze = new BasicInfo.BuzzeInfo();
            obj = object.getJSONObject("quiz");
            buzze.buzzeUrl = obj.getString("url");
            buzze.picUrl = obj.getString("cover_url");
            buzze.dsc = obj.getString("title");
            // The quiz block is stored as soon as it parses, so a failure in the dbsgz block later
            // still leaves the quiz info set on basicInfo.
            basicInfo.setBuzzeInfo(buzze);

            BasicInfo.DbsgzInfo dbsgzInfo = new BasicInfo.DbsgzInfo();
            obj = object.getJSONObject("dbsgz");
            dbsgzInfo.bannerUrl = obj.getString("banner_url");
            dbsgzInfo.loadingUrl = obj.getString("loading_url");
            dbsgzInfo.iconUrl = obj.getString("icon_url");
            dbsgzInfo.name = obj.getString("name");
            basicInfo.setDbsgzInfo(dbsgzInfo);

            // These four setters run only after every key above has parsed. Any earlier
            // JSONException leaves preview, roles, stars and synopsis unchanged on basicInfo.
            basicInfo.setPreview(preview);
            basicInfo.setRoles(roles);
            basicInfo.setStars(stars);
            basicInfo.setSynopsis(synopsis);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 解析简略剧情
     * @param data JSONObject
     * @param potInfos 保存数据的集合
     * @return 集数
     */
    public static int getPotInfo(Object data,List<PotInfo> potInfos) {

        JSONObject object = (JSONObject) data;

        // Stays 0 unless the loop finishes. A failure partway leaves the entries already added in
        // potInfos but returns 0.
        int ret = 0;
        JSONArray array;
        try {
            array = object.getJSONArray("stories");
            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = array.getJSONObject(i);
                PotInfo tmp = new PotInfo();
                tmp.setNum(obj.getInt("num"));
                tmp.setDsc(obj.getString("story"));
                potInfos.add(tmp);
            }
            // For a stories array of 50 entries that all parse, this returns 50 after 50 PotInfo
            // objects have been appended.
            ret = array.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 针对某一集的详细剧情
     * @param data JSONObject
     * @param potDetial 保存数据的类
     */
    public static void getPotDetial(Object data,PotDetial potDetial) {
        JSONObject object = (JSONObject) data;
        try {
            // The setters run in this order, so a missing num or url leaves name and story already
            // set on potDetial.
            potDetial.setName(object.getString("name"));
            potDetial.setDetial(object.getString("story"));
            potDetial.setNum(object.getInt("num"));
            potDetial.setPlayUrl(object.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 剧照解析
     * @param data JSONObject object
     * @param pictrues 保存数据的集合对象
     * @return 剧照的数量
     */
    public static int getPicture(Object data,List<FragmentPicture.Pictrues> pictrues) {


        JSONObject obj = (JSONObject) data;
        JSONObject item ;
        JSONArray array ;
        int count = 0;
        try {
            array = obj.getJSONArray("pictures");
            // The count is the number of pictures, not the number of rows added. Five pictures
            // return 5 and add 2 rows.
            count = array.length();

            int column = 0;
            int lastColumn = 0;
            // This holds the three slots of the current row; slot i%3 always matches column,
            // because both restart at 0 after every three pictures.
            MString[] ms = new MString[3]; //用于把每三个url收集到Picture类中

            for (int i = 0; i < array.length(); i++) {

                MString tm = new MString();
                item = array.getJSONObject(i);
                tm.draw = item.getString("thumb");
                tm.url = item.getString("picture");

                ms[i%3] = tm;

                // A row is emitted when its third slot is filled or the last picture is reached.
                // Tracing five pictures: at i=2 lastColumn is 2, so a full row is added. At i=4,
                // the last one, lastColumn is 1, so a row with an empty third slot is added.
                if (column == 2 || i==array.length()-1 ) { //凑够三张或者已经到最后一张照片(不满三张的情况下)

                    //数量足够多,可直接添加到pictures中
                    if (lastColumn >= 2) {
                        FragmentPicture.Pictrues picture = new FragmentPicture.Pictrues(ms[0].draw,ms[1].draw,ms[2].draw
                                ,ms[0].url,ms[1].url,ms[2].url);
                        pictrues.add(picture);

                    } else if (lastColumn == 1) { //不足三张

                        // A fresh MString has null draw and url, so the row gets nulls for the
                        // missing slots.
                        ms[2] = new MString();
                        FragmentPicture.Pictrues picture = new FragmentPicture.Pictrues(ms[0].draw,ms[1].draw,ms[2].draw
                                ,ms[0].url,ms[1].url,ms[2].url);
                        pictrues.add(picture);

                    } else { //只有一张
                        ms[1] = new MString();
                        ms[2] = new MString();
                        FragmentPicture.Pictrues picture = new FragmentPicture.Pictrues(ms[0].draw,ms[1].draw,ms[2].draw
                                ,ms[0].url,ms[1].url,ms[2].url);
                        pictrues.add(picture);

                    }
                    // Set to -1 so the increment below brings it back to 0 for the next row.
                    lastColumn = -1;
                    // Only the MString fields are cleared. The strings already passed to the
                    // Pictrues constructor are unaffected.
                    ms[0].draw = null;
                    ms[1].draw = null;
                    ms[2].draw = null;
                    ms[0].url = null;
                    ms[1].url = null;
                    ms[2].url = null;
                }
                column++;
                column %= 3;
                lastColumn++;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count;


    }

    /**
     * 将此集合(Object)中的所有图片url放到集合(List)中去
     * @param data JSONArrary
     * @param list 保存url的集合
     */
    public static void getAllPicUrl(Object data,List<String> list) {

        JSONArray array = (JSONArray) data;
        for (int i = 0; i < array.length(); i++) {

            try {
                // Each element has its own try block, so an element that throws is skipped and the
                // rest are still added.
                list.add(array.getString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static void getDiversityData(Object data, List<String> list) {

        JSONArray array = (JSONArray) data;
        JSONObject obj;

        //把获得的数据放入集合
        for (int i = 0; i < array.length(); i++) {
            try {
                obj = array.getJSONObject(i);
                // The url is appended in array order. A failing entry is skipped without a
                // placeholder, so later urls move up one position.
                list.add(obj.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //用空串凑足50个
        for (int i = 0; i < 50 - array.length(); i++) {
            // Pads to 50 entries. A 30-entry array gives 30 urls plus 20 empty strings. With more
            // than 50 entries the bound is negative and nothing is added.
            list.add("");
        }

    }

    /**
     * 获取相关视频信息
     * @return 数据的数量
     */
    public static int getAboutData(Object data,List<FragmentVideo.AboutData> list) {

        JSONArray array = (JSONArray) data;
        JSONObject obj;
        for (int i = 0; i < array.length(); i++) {

            try {

                obj = array.getJSONObject(i);
                FragmentVideo.AboutData temp = new FragmentVideo.AboutData();
                temp.title = obj.getString("title");
                temp.thumbUrl = obj.getString("thumb");
                temp.playUrl = obj.getString("url");
                list.add(temp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns the array length even when some entries failed to parse and were not added.
        return array.length();
    }

    /**
     * One picture: draw holds the value of thumb and url holds the value of picture.
     */
    public static class MString {
        public String draw;
        public String url;
    }

}
