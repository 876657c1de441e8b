package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.ScreenCheck;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.MStarCameraStandIn;

/** Program B on a 360x740 dp phone, from its start by touch into each screen within three touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest extends CameraStandInTest {
    /** ScreenCheck lines that are no fault a user meets. */
    private static final List<Pattern> NOT_FAULTS = List.of(
            // the ring drawn around the record button: the button lies at its centre by design
            Pattern.compile("PreviewLineView preview_line_img is covered by AppCompatImageView record_state_img"),
            // the recording clock: only synchronizeTime fills it, which the first commit never calls
            Pattern.compile("AppCompatTextView time_textView is 0x\\d+ px"),
            // a camera file's length: the adapters bind it and never fill it (first commit)
            Pattern.compile("AppCompatTextView file_duration is 0x\\d+ px"),
            // the pull-to-refresh header's words, empty above the list till it is pulled
            Pattern.compile("AppCompatTextView ptr_classic_header_rotate_view_header_\\w+ is 0x\\d+ px"));

    @Test
    public void eachScreenWithinThreeTouchesOfTheStartIsUsable() throws Exception {
        File root = tmp.getRoot();
        for (int i = 1; i <= 3; i++) {
            File clip = new File(root, "SD/Normal/F/REC20251121-09" + i + "035-000" + i + ".MP4");
            clip.getParentFile().mkdirs();
            Files.write(clip.toPath(), new byte[2048 * i]);
        }
        mstar = new MStarCameraStandIn(root);
        mstar.start(HOST, 18171, 18172);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18171");
        phoneOnCameraWifi("192.72.1.61");
        MstarCameraActivity start = pages.open(Robolectric.buildActivity(MstarCameraActivity.class)).get();

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertUsable("consent", consent.getWindow().getDecorView());
        ScreenCheck.tap(consent.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> mstar.isRecording() && mstar.settings().containsKey("Last.TimeSettings")); // found as MStar, its clock set
        assertUsable("preview", start.getWindow().getDecorView());

        ScreenCheck.tap(start.findViewById(R.id.remoteFile_ImageView)); // the preview stops recording, then opens the files
        FileActivity files = follow(FileActivity.class);
        waitFor(() -> ((RecyclerView) files.findViewById(R.id.normal_rv)).getChildCount() >= 3); // the three clips, and the one the camera recorded
        assertUsable("camera files", files.getWindow().getDecorView());
        ScreenCheck.tap(files.getRightImg()); // front to rear list
        assertUsable("rear camera files", files.getWindow().getDecorView());

        ScreenCheck.tap(start.findViewById(R.id.localFile_ImageView));
        assertUsable("local album", follow(Activity.class).getWindow().getDecorView());

        ScreenCheck.tap(start.findViewById(R.id.device_set_img));
        Activity settings = follow(Activity.class);
        TextView resolution = settings.findViewById(R.id.setting_resolution).findViewById(R.id.show_textview);
        waitFor(() -> resolution.getText().length() > 0); // the camera's settings read
        assertUsable("settings", settings.getWindow().getDecorView());
        View agreement = settings.findViewById(R.id.user_protocol);
        agreement.requestRectangleOnScreen(new Rect(0, 0, agreement.getWidth(), agreement.getHeight()), true);
        ScreenCheck.tap(agreement);
        assertUsable("user agreement", follow(Activity.class).getWindow().getDecorView());
    }

    /** Opens the page the last touch started, as the system does, kept to be ended after the test. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Class<T> kind) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return kind.cast(pages.open(Robolectric.buildActivity(page, next)).get());
    }

    private static void assertUsable(String screen, View root) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> faults = new ArrayList<>();
        for (String line : ScreenCheck.faults(root)) {
            if (NOT_FAULTS.stream().noneMatch(p -> p.matcher(line).matches())) faults.add(line);
        }
        assertEquals(screen + " faults", List.of(), faults);
    }
}
