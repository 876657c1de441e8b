/*
 * Calls MainViewModel.ossPost directly with a mid string and captures what its Event receives. It
 * checks that a token comes back from a local AppServer with the logs bucket and an object key
 * built from the mid. The upload host property points at that server only while the test runs.
 */
package com.renvofen.shhcdvcam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ApiResult;
import com.renvofen.shhcdvcam.viewmodel.MainViewModel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.UploadToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.app.AppServer;

/** The diagnostic-log upload first asks the upload-token server (stand-in) for a token, named by the phone's "mid". */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTokenTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer();
        // start(0) lets the server pick a free port, which port() reads back for the host
        // property.
        server.start(0);
        System.setProperty("dashcam.upload.host", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("dashcam.upload.host");
        server.stop();
    }

    @Test
    public void tokenArrivesForTheUpload() throws InterruptedException {
        // CopyOnWriteArrayList lets an event delivered on another thread be seen safely by the
        // polling loop here.
        List<ApiResult<UploadToken>> tokens = new CopyOnWriteArrayList<>();
        List<String> mids = new CopyOnWriteArrayList<>();
        MainViewModel vm = new MainViewModel();
        vm.initEvent(new MainViewModel.Event() {
            @Override public void onTestNetResult(boolean isSuccess) { }
            @Override public void ossUpload(ApiResult<UploadToken> result, String mid) { tokens.add(result); mids.add(mid); }
        });
        vm.ossPost("Model X,13,id,DVCam1.0,");
        long end = System.currentTimeMillis() + 10000;
        // Polls until the event arrives or ten seconds pass.
        while (tokens.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0).isSuccess());
        UploadToken token = tokens.get(0).getDataValue();
        assertEquals("logs", token.getBucket());
        // The key is logs/, then the hash code of the mid with its spaces removed, then .log;
        // Model X becomes ModelX before hashing.
        assertEquals("logs/" + "ModelX,13,id,DVCam1.0,".hashCode() + ".log", token.getObjectKey());
        // The callback variables keep the spaces; only the token request drops them.
        assertEquals("Model X,13,id,DVCam1.0,", mids.get(0));
    }
}
