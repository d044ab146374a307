/*
 * Checks the JSON helpers that fill episode, still and related-video holders from parsed objects,
 * with no network involved. Each helper fills a list or bean supplied by the caller. Several
 * return a count, which the tests compare with the size of the input.
 */
package com.obsazo.nymfz.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obsazo.nymfz.data.PotDetial;
import com.obsazo.nymfz.data.PotInfo;
import com.obsazo.nymfz.fragment.FragmentPicture;
import com.obsazo.nymfz.fragment.FragmentVideo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JSONParsingTest {

    @Test
    public void episodes() throws Exception {
        List<PotInfo> plots = new ArrayList<>();
        // getPotInfo returns the number of stories read, 2 here, and appends them in array order.
        assertEquals(2, JSONParsing.getPotInfo(new JSONObject(
                "{\"stories\":[{\"num\":1,\"story\":\"The map\"},{\"num\":2,\"story\":\"The storm\"}]}"), plots));
        assertEquals(2, plots.get(1).getNum());
        assertEquals("The storm", plots.get(1).getDsc());

        PotDetial detial = new PotDetial();
        JSONParsing.getPotDetial(new JSONObject(
                "{\"name\":\"Episode 3\",\"story\":\"Ice\",\"num\":3,\"url\":\"http://v/3\"}"), detial);
        assertEquals("Episode 3", detial.getName());
        assertEquals("Ice", detial.getDetial());
        assertEquals(3, detial.getNum());
        assertEquals("http://v/3", detial.getPlayUrl());

        List<String> urls = new ArrayList<>();
        // getDiversityData fills the list to 50 entries: the two addresses come first, and the
        // last slot, index 49, is an empty string.
        JSONParsing.getDiversityData(new JSONArray("[{\"url\":\"http://v/1\"},{\"url\":\"http://v/2\"}]"), urls);
        assertEquals(50, urls.size());
        assertEquals("http://v/2", urls.get(1));
        assertEquals("", urls.get(49));
    }

    /**
     * Builds a pictures array of count entries named t1 and p1, t2 and p2, and so on.
     */
    private static JSONObject pictures(int count) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 1; i <= count; i++) {
            array.put(new JSONObject().put("thumb", "t" + i).put("picture", "p" + i));
        }
        return new JSONObject().put("pictures", array);
    }

    @Test
    public void stillsComeInRowsOfThreeWithTheLastPadded() throws Exception {
        List<FragmentPicture.Pictrues> rows = new ArrayList<>();
        // Four stills give two rows. Stills 1 to 3 fill the first row, and still 4 lands in slot 1
        // of the second, where slots 2 and 3 stay null. The return value counts stills, not rows.
        assertEquals(4, JSONParsing.getPicture(pictures(4), rows));
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("t1", "t2", "t3", "p1", "p2", "p3"), Arrays.asList(rows.get(0).thumb1,
                rows.get(0).thumb2, rows.get(0).thumb3, rows.get(0).picture1, rows.get(0).picture2, rows.get(0).picture3));
        assertEquals("p4", rows.get(1).picture1);
        assertNull(rows.get(1).thumb2);
        assertNull(rows.get(1).picture3);

        rows.clear();
        // Five stills put t5 in slot 2 of the second row and leave slot 3 null.
        assertEquals(5, JSONParsing.getPicture(pictures(5), rows));
        assertEquals("t5", rows.get(1).thumb2);
        assertNull(rows.get(1).thumb3);

        List<String> all = new ArrayList<>();
        // getAllPicUrl copies plain string entries in order.
        JSONParsing.getAllPicUrl(new JSONArray("[\"p1\",\"p2\"]"), all);
        assertEquals(Arrays.asList("p1", "p2"), all);
    }

    @Test
    public void relatedVideos() throws Exception {
        List<FragmentVideo.AboutData> videos = new ArrayList<>();
        // Returns the number of videos read; the JSON key thumb maps to thumbUrl and url to
        // playUrl.
        assertEquals(1, JSONParsing.getAboutData(new JSONArray(
                "[{\"title\":\"Behind the scenes\",\"thumb\":\"http://t/1\",\"url\":\"http://v/1\"}]"), videos));
        assertEquals("Behind the scenes", videos.get(0).title);
        assertEquals("http://t/1", videos.get(0).thumbUrl);
        assertEquals("http://v/1", videos.get(0).playUrl);
    }
}
