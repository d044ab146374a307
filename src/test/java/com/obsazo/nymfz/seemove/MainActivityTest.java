/*
 * Drives MainActivity under Robolectric against a VideoApiServer started from a stub record. It
 * checks the info screen, the behaviour on network failure, and which activities or broadcasts
 * each row fires. Each test gets a fresh server in startServer, and stopServer stops it
 * afterwards; tests that need a failure stop it first or start their own. Loading runs in the
 * background, so waitFor runs the main looper until the screen reaches the wanted state. The
 * helpers then read views, texts and WebView addresses back out.
 */
package com.obsazo.nymfz.seemove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.nymfz.hc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import videoapi.VideoApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of every address the stub record is expected to hand out; expected values are built
     * from it.
     */
    private static final String ROOT = "http://api.example/video_apps/";

    private VideoApiServer server;
    private Activity activity;

    /** Runs the main looper until the condition holds, so that background callbacks get handled. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second budget covers background network work; each pass idles the main looper so
        // posted callbacks run, then sleeps 20 ms so worker threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // Each test starts from the unchanged stub record; tests that need other data stop this
        // server and start their own.
        server = new VideoApiServer(new File("stubs/apps.json"));
    }

    @After
    public void stopServer() {
        // Stops whichever server the test left in the field, including one it put there in place
        // of the first.
        server.stop();
    }

    private void startLoaded() {
        // setup() runs create, start and resume, so the fragment is attached and its load has
        // begun; a visible sv_content means the data arrived and was bound.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> view(R.id.sv_content).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String lastLoadedUrl(Activity webActivity) {
        // WebViewActivity sets a bare WebView as its content, so that WebView is the first child
        // of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    static String childText(ViewGroup row, int i) {
        // Each thumbnail entry is a group with the image at index 0 and its name label at index 1;
        // tests click child 0 and read child 1.
        return ((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    @Test
    public void showsTheSeriesOnceLoaded() {
        startLoaded();
        // Once content shows, both the spinner and the error row must be gone.
        assertEquals(View.GONE, view(R.id.pb_wikipdia).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_network).getVisibility());
        assertEquals("Lantern Harbour", text(R.id.tv_name));
        assertEquals("Lantern Harbour", MainActivity.movieName);
        assertTrue(text(R.id.tv_preview).endsWith("集数: 50"));
        assertTrue(text(R.id.tv_introduction).startsWith("A lighthouse keeper's daughter"));
        ViewGroup actors = (ViewGroup) view(R.id.ll_protagonistPic);
        ViewGroup roles = (ViewGroup) view(R.id.ll_rolePic);
        // Three actors and two roles in the stub record give three and two entries.
        assertEquals(3, actors.getChildCount());
        assertEquals("Ilse Moravec", childText(actors, 2));
        assertEquals(2, roles.getChildCount());
        assertEquals("Harbour Master", childText(roles, 1));
        assertEquals(View.VISIBLE, view(R.id.ll_buzze).getVisibility());
        assertEquals("How well do you know the harbour?", text(R.id.tv_buzze_dsc));
        assertEquals(View.VISIBLE, view(R.id.fl_dbsgz).getVisibility());
        assertEquals(ROOT + "banner/65", shadowOf((WebView) view(R.id.ll_dbsgz_wv)).getLastLoadedUrl());
        // The play row stays hidden until the videoAvailable broadcast, since isCreatAppWall is
        // left false.
        assertEquals(View.GONE, view(R.id.ll_play).getVisibility());
        ImageView poster = (ImageView) view(R.id.iv_moviePic);
        ImageView actorPic = (ImageView) ((ViewGroup) actors.getChildAt(0)).getChildAt(0);
        // Images arrive after the text, so the test waits again until the poster and the first
        // actor picture both hold decoded bitmaps.
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable
                && actorPic.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void failureShowsTheErrorRowAndATapAsksAgain() throws Exception {
        // Stopping the server before launch makes the first load fail.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> view(R.id.ll_network).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.pb_wikipdia).getVisibility());
        assertEquals(View.GONE, view(R.id.sv_content).getVisibility());

        // A new server is started before the tap so the retry can succeed.
        server = new VideoApiServer(new File("stubs/apps.json"));
        view(R.id.ll_network).performClick();
        // The tap shows the spinner at once, before the retry completes.
        assertEquals(View.VISIBLE, view(R.id.pb_wikipdia).getVisibility());
        waitFor(() -> view(R.id.sv_content).getVisibility() == View.VISIBLE);
        assertEquals("Lantern Harbour", text(R.id.tv_name));
    }

    @Test
    public void failureAfterTheScreenIsRemovedShowsTheErrorRowInItsView() throws Exception {
        server.stop();
        // A raw socket on the API port lets the test decide when the reply goes out, so it can
        // arrive after the fragment is gone.
        try (ServerSocket api = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
            // Keeps the fragment's root view, since after removal it can no longer be found
            // through the activity.
            View root = fragment.getView();
            main.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            // Runs the removal now so the fragment is detached before any reply is sent.
            main.getSupportFragmentManager().executePendingTransactions();
            try (Socket call = api.accept()) {
                // The 500 reply with an empty body fails the pending request; the error row must
                // still turn visible in the detached view.
                call.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                waitFor(() -> root.findViewById(R.id.ll_network).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void videoAvailableShowsThePlayRowThatOpensThePreview() {
        startLoaded();
        activity.sendBroadcast(new Intent("seeMovie.action.videoAvailable"));
        waitFor(() -> view(R.id.ll_play).getVisibility() == View.VISIBLE);

        view(R.id.ll_play).performClick();
        // Robolectric records started activities instead of launching them; the intent is then
        // replayed into a real WebViewActivity to check what it loads.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Lantern Harbour", intent.getStringExtra("name"));
        Activity player = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The record's preview link is loaded, and the name extra becomes the window title.
        assertEquals(ROOT + "play/65/preview", lastLoadedUrl(player));
        assertEquals("Lantern Harbour", player.getTitle().toString());
    }

    @Test
    public void thumbnailsOpenTheirRowAtTheirPosition() {
        startLoaded();
        // Clicking the image of role entry 1 must send the whole role address list plus position
        // 1, and RoleOrStarInfoActivity then loads the second role.
        ViewGroup roles = (ViewGroup) view(R.id.ll_rolePic);
        ((ViewGroup) roles.getChildAt(1)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoleOrStarInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new ArrayList<>(Arrays.asList(ROOT + "role/1", ROOT + "role/2")),
                intent.getStringArrayListExtra("url"));
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(ROOT + "role/2",
                lastLoadedUrl(Robolectric.buildActivity(RoleOrStarInfoActivity.class, intent).setup().get()));

        // Actor entry 2 sends all three actor addresses, and index 2 resolves to the third actor.
        ViewGroup actors = (ViewGroup) view(R.id.ll_protagonistPic);
        ((ViewGroup) actors.getChildAt(2)).getChildAt(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, intent.getStringArrayListExtra("url").size());
        assertEquals(ROOT + "actor/3",
                lastLoadedUrl(Robolectric.buildActivity(RoleOrStarInfoActivity.class, intent).setup().get()));
    }

    @Test
    public void quizRowOpensTheQuiz() {
        startLoaded();
        // The quiz row opens a WebViewActivity on the quiz address from the record.
        view(R.id.ll_buzze).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ROOT + "quiz/65",
                lastLoadedUrl(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get()));
    }

    @Test
    public void bannerOpensTheDownloadAndSendsTheShortcut() {
        startLoaded();
        // One click opens the download address in a VIEW intent and also sends a launcher shortcut
        // broadcast.
        view(R.id.ll_dbsgz).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ROOT + "download/65", view.getDataString());

        // The shortcut broadcast arrives asynchronously, so the test waits until one has been
        // recorded.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Harbour Extras", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The shortcut icon must arrive as a 256 by 256 bitmap.
        assertEquals(256, icon.getWidth());
        assertEquals(256, icon.getHeight());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ROOT + "download/65", target.getDataString());
        // The fallback is true, so reading false proves the extra was set to false.
        assertFalse(shortcut.getBooleanExtra("duplicate", true));
    }

    @Test
    public void emptyQuizTitleAndBannerUrlHideTheirRows() throws Exception {
        server.stop();
        // Writes a copy of the stub record to a temp file with the quiz title and banner address
        // blanked, and serves that copy instead.
        File data = Files.createTempDirectory("apps").resolve("apps.json").toFile();
        String record = new String(Files.readAllBytes(new File("stubs/apps.json").toPath()), StandardCharsets.UTF_8)
                .replace("How well do you know the harbour?", "")
                .replace(ROOT + "banner/65", "");
        Files.write(data.toPath(), record.getBytes(StandardCharsets.UTF_8));
        server = new VideoApiServer(data);

        startLoaded();
        // Empty values hide the rows instead of showing blank ones.
        assertEquals(View.GONE, view(R.id.ll_buzze).getVisibility());
        assertEquals(View.GONE, view(R.id.fl_dbsgz).getVisibility());
    }
}
