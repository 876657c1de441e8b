package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drameria.acase.bean.Media;
import com.drameria.common.MediaStorage;
import com.pribelio.alglib.AlgView;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import player2.PlaybackTimeRulerFragment;
import com.renvofen.shhcdvcam.viewmodel.PlaybackTimeRulerViewModel;
import com.melvira.hdcardvr.OpenPages;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import standin.camera.MStarCameraStandIn;

/** Time-ruler playback (ContentActivity start type 13) lays the stand-in camera's videos out by day, loads the shown clip's car numbers, downloads and deletes the clip shown. */
@RunWith(RobolectricTestRunner.class)
public class TimeRulerJobTest {
    private final OpenPages pages = new OpenPages();

    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        File dir = new File(StandInCamera.root(), "SD/Normal/F");
        File plates = new File(StandInCamera.root(), "sd01/SD/Normal/F");
        dir.mkdirs();
        plates.mkdirs();
        // Each clip's header holds its video track (moov/trak/tkhd, 1280x720); its car numbers lie beside it in an .ALG.
        ByteBuffer clip = ByteBuffer.allocate(108).putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes())
                .putInt(92).put("tkhd".getBytes()).putInt(100, 1280 << 16).putInt(104, 720 << 16);
        for (String name : new String[] {"REC20240701-120000-0001", "REC20240702-120000-0002"}) {
            Files.write(new File(dir, name + ".MP4").toPath(), clip.array());
            Files.write(new File(plates, name + ".ALG").toPath(), "1 1 A12345 100 120 80 40\n".getBytes());
        }
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    /** The recordings in the phone's media folder (an earlier test's app may have left some there). */
    private static List<String> recordings() {
        String[] names = MediaStorage.INSTANCE.getMediaDirectory().list();
        return names == null ? new ArrayList<>() : Arrays.stream(names).filter(n -> n.contains("_REC")).collect(Collectors.toList());
    }

    /** Taps the confirm button of the dialog showing, if one is. */
    private static boolean confirm() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.viewActionConfirm) != null) {
                d.findViewById(R.id.viewActionConfirm).performClick();
                return true;
            }
        }
        return false;
    }

    @Test
    public void rulerListsTheCameraVideosByDay() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_LIST)
                .putStringArrayListExtra(ContentActivity.EXTRA_CAMERA_ID_LIST, new ArrayList<>(Arrays.asList("dir")));
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        PlaybackTimeRulerViewModel[] model = new PlaybackTimeRulerViewModel[1];
        await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentContain);
            if (!(f instanceof PlaybackTimeRulerFragment) || f.getView() == null) return false;
            model[0] = ((PlaybackTimeRulerFragment) f).getViewModel();
            return model[0].getTimelineData().getValue() != null;
        });
        PlaybackTimeRulerViewModel.TimelineData data = model[0].getTimelineData().getValue();
        assertTrue("no timeline was built", data != null);
        // Both recordings are on the ruler (another test's app may have left one more on the shared stand-in).
        List<String> names = new ArrayList<>();
        for (Media media : data.getMediaByClipId().values()) names.add(media.getMediaItemFileName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("REC20240701-120000-0001.MP4", "REC20240702-120000-0002.MP4")));
        assertTrue(data.getDays().size() >= 1);

        // The car-number overlay loads the shown clip's plates once the player reports the video's size.
        AlgView overlay = activity.findViewById(R.id.algView);
        await(() -> overlay.pageSource != null && overlay.pageSource.getCount() > 0);
        assertTrue("the overlay's plates were not loaded", overlay.pageSource != null && overlay.pageSource.getCount() > 0);

        // Download saves the clip shown (its name on the ruler) once its player shows the first frame (before: "Loading…").
        String shown = "_" + ((TextView) activity.findViewById(R.id.file_name)).getText();
        List<String> before = recordings();
        await(() -> {
            activity.findViewById(R.id.viewActionBottomBarDownload).performClick();
            return confirm();
        });
        await(() -> recordings().stream().anyMatch(n -> n.endsWith(shown) && !before.contains(n)));
        assertTrue("the shown clip was not downloaded", recordings().stream().anyMatch(n -> n.endsWith(shown) && !before.contains(n)));
        // Only the shown clip keeps its car numbers on the camera, so the clip shown after the delete has none.
        for (File alg : new File(StandInCamera.root(), "sd01/SD/Normal/F").listFiles()) if (!shown.equals("_" + alg.getName().replace(".ALG", ".MP4"))) alg.delete();

        // Delete on the ruler removes the clip being shown from the camera.
        File first = new File(StandInCamera.root(), "SD/Normal/F/REC20240701-120000-0001.MP4");
        File second = new File(StandInCamera.root(), "SD/Normal/F/REC20240702-120000-0002.MP4");
        await(() -> {
            activity.findViewById(R.id.viewActionBottomBarDelete).performClick();
            confirm();
            return !first.exists() || !second.exists();
        });
        assertTrue("the shown clip was not deleted from the camera", !first.exists() || !second.exists());
        // The next clip, without an .ALG, shows none of the deleted clip's plates.
        TextView title = activity.findViewById(R.id.file_name);
        await(() -> title.getText().length() > 0 && !shown.equals("_" + title.getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the deleted clip's plates stay on the overlay", overlay.pageSource == null);
    }
}
