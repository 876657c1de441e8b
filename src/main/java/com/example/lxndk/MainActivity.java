/*
 * Runs two manual tests from buttons: unpacking a fixed file with an untar helper, and feature
 * analysis of a fixed video through an analysis service. The untar button calls its helper
 * directly on the main thread and only logs the outcome. The analysis button starts a worker
 * thread that calls analyzeVideo, which waits for the service and then posts a toast back to the
 * main thread.
 */
package com.example.lxndk;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.sranalysis.SRAnalysisService;
import com.bririrex.jni.sruntar.SrUntarMgr;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * The result comes back as the return value, so this call blocks its caller. The click
     * listener below runs it on a thread of its own, and the toast is shown on the main thread.
     */
    public void analyzeVideo(){
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        SR_S_INPUT_INFO sr_s_input_info = new SR_S_INPUT_INFO();

        sr_s_input_info.srFilePath = dir + "/myandroid/video/video.myandroid.ec3dfd2ea13e";
        sr_s_input_info.videoName = dir + "/20181015095729_78.mp4";
        // Waits for the service; a null result only skips the log line below, and the toast is
        // still shown.
        SR_S_FEATURE_INFO featureInfo = SRAnalysisService.SRAnalysisAllFeature(sr_s_input_info);

        if (featureInfo != null)
            Log.v("tag", "m_SR_S_FEATURE_INFO "+featureInfo.length);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows accData and gyroData read from the input object handed to the service, not
                // from featureInfo.
                Toast.makeText(MainActivity.this,sr_s_input_info.accData  +" & "+ sr_s_input_info.gyroData,Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.untar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String tarPackage = dir + "/srtar/test_srtar.git";
                String tarPackage2 = dir + "/srtar/update.tar.gz";
                String tarPackage3 = dir + "/myandroid/track/sport/sr_20181015095729_78.gpx";

                // Concatenation runs left to right, so exists() is checked only after doSrUntar
                // returns, all on the main thread.
                Log.v("MainActivity","result:"+SrUntarMgr.doSrUntar(tarPackage3,dir + "/srtar") +" "+new File(tarPackage3).exists());
            }
        });

        findViewById(R.id.sr_alay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new thread, so repeated clicks run analyses at the same
                // time.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        analyzeVideo();
                    }
                }).start();
            }
        });

    }
}
