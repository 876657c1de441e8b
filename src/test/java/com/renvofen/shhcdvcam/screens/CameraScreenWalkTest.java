/*
 * Walks the app's camera screens by tap from the launch activity, as a user would, on a 360x740 dp
 * xhdpi screen with native graphics. The walk goes to the main screen, then to the live view
 * through the connect button, the camera's files, a clip's player and the settings. After each
 * screen's content has loaded, ScreenCheck looks over its views. follow() catches the activity
 * each tap starts and opens it under OpenPages. An MStar camera serves one clip from a temporary
 * card on this test's own host, and tearDown stops it and resets the shared host property and
 * DeviceHolder.
 */
package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drameria.common.SimpleProgressDialog;
import com.drameria.common.ex.ViewExKt;
import com.melvira.hdcardvr.OpenPages;
import com.melvira.hdcardvr.ScreenCheck;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.renvofen.shhcdvcam.ui.activity.StartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import player2.AlbumPageFragment;
import standin.camera.MStarCameraStandIn;

/** From the program's start with a camera connected, by touch: the device tab, the live view, the camera's files, a clip's playback and the settings, each usable on a 360x740 dp phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class CameraScreenWalkTest {
    /** Lines that are no fault a user meets. */
    private static final String[] NOT_FAULTS = {
        // The live view's "Mirror" word takes its button's height: the stand-in has one lens, the code hides the button.
        "MaterialTextView textMirror is ",
        // The playing clip's mark in the player's list: a see-through tint over its picture.
        "AppCompatImageView viewCover is covered by View viewSelectedFrame", "AppCompatImageView viewIsVideo is covered by View viewSelectedFrame"};

    /** This test's own loopback address: its screen size gives it its own sandbox, so it can't share StandInCamera's. */
    private static final String HOST = "127.0.0.66";
    /**
     * Holds every opened activity so tearDown can end them.
     */
    private final OpenPages pages = new OpenPages();
    private MStarCameraStandIn camera;

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        // Null when the test failed before the camera was created.
        if (camera != null) camera.stop();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    public void cameraScreensFromTheDeviceTab() throws Exception {
        File root = Files.createTempDirectory("walk-camera").toFile();
        File card = new File(root, "SD/Normal/F/REC20240701-120000-0001.MP4");
        card.getParentFile().mkdirs();
        // A single 2000-byte clip on the card, so the files page shows a header and one cell.
        Files.write(card.toPath(), new byte[2000]);
        camera = new MStarCameraStandIn(root);
        camera.start(HOST, 80, 8000);
        System.setProperty(CameraHost.PROPERTY, HOST);
        // Granting storage and media permissions up front keeps permission prompts from starting
        // and getting in the way of the walk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
        // Clears recorded click times so an earlier test's taps don't block this test's first
        // taps.
        ViewExKt.getLastClickTimes().clear();

        Activity splash = pages.open(Robolectric.buildActivity(StartUpActivity.class)).get();
        MainActivity main = follow(splash, MainActivity.class);
        // Taps the confirm button of each showing dialog that has one; hidden dialogs and dialogs
        // without that button are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View agree = d.isShowing() ? d.findViewById(R.id.viewActionConfirm) : null;
            if (agree != null) ScreenCheck.tap(agree);
        }
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
        // Waits until the device state label reads the "connected" text, so the camera is linked
        // before the main screen is checked.
        await(() -> main.getString(R.string.text_device_connected).contentEquals(((TextView) main.findViewById(R.id.viewDeviceState)).getText()));
        assertUsable(main);

        ScreenCheck.tap(main.findViewById(R.id.viewConnect));
        ContentActivity live = follow(main, ContentActivity.class);
        // The live view is ready once its record button exists and the progress dialog has closed.
        await(() -> live.findViewById(R.id.viewRecord) != null && !SimpleProgressDialog.INSTANCE.isShowing());
        assertUsable(live);

        ScreenCheck.tap(live.findViewById(R.id.viewDeviceFile));
        ContentActivity album = follow(live, ContentActivity.class);
        // A one-element array lets the lambda keep the page it found. The page must have more than
        // one item, a day header plus the clip, before the cell is tapped.
        AlbumPageFragment<?>[] videos = {null};
        await(() -> (videos[0] = videoPage(album)) != null && videos[0].getView() != null && videos[0].adapter.getItemCount() > 1);
        // Runs pending layout work so the list's cells are bound before the screen is checked and
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        assertUsable(album);

        RecyclerView cells = videos[0].getView().findViewById(R.id.viewRecycler);
        // Skips a leading day header, so the tap lands on the clip's cell.
        int clip = videos[0].adapter.isHeaderItem(videos[0].adapter.getItems().get(0)) ? 1 : 0;
        ScreenCheck.tap(cells.findViewHolderForAdapterPosition(clip).itemView);
        ContentActivity playback = follow(album, ContentActivity.class);
        await(() -> playback.findViewById(R.id.viewPlayer) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertUsable(playback);

        // A tap on one of the live view's buttons makes the others untouchable for a second.
        await(() -> live.findViewById(R.id.viewSetting).isClickable());
        // The settings are opened from the live view, which is still open under the album and the
        // player.
        ScreenCheck.tap(live.findViewById(R.id.viewSetting));
        ContentActivity settings = follow(live, ContentActivity.class);
        // The settings screen is ready once its list has at least one row and no progress dialog
        // is showing.
        await(() -> {
            RecyclerView list = settings.findViewById(R.id.viewRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && !SimpleProgressDialog.INSTANCE.isShowing();
        });
        assertUsable(settings);
    }

    /**
     * Polls the source activity for the next started intent that names a component, skipping
     * intents with none. It checks that the intent targets the expected class, then builds that
     * activity under OpenPages and runs the main looper.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = {null};
        await(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null) next[0] = i;
            return next[0] != null;
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        T page = pages.open(Robolectric.buildActivity(type, next[0])).get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Same breadth-first search as in CameraAlbumJobTest, including child fragments, fixed to the
     * normal-video page id.
     */
    private static AlbumPageFragment<?> videoPage(FragmentActivity activity) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (f instanceof AlbumPageFragment && ((AlbumPageFragment<?>) f).getPageId() == com.drameria.acase.R.string.text_normal_video) {
                return (AlbumPageFragment<?>) f;
            }
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /**
     * Drops each ScreenCheck line that starts with one of the NOT_FAULTS prefixes. Any line left
     * fails the test, with the page's class name and a dump of its view tree as the message.
     */
    private static void assertUsable(Activity page) {
        List<String> faults = new ArrayList<>(ScreenCheck.faults(page.getWindow().getDecorView()));
        for (String notFault : NOT_FAULTS) faults.removeIf(line -> line.startsWith(notFault));
        assertEquals(page.getLocalClassName() + " " + ScreenCheck.dump(page.getWindow().getDecorView()), List.of(), faults);
    }
}
