/*
 * Declares an empty video player activity with only AppCompatActivity behaviour.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.support.v7.app.AppCompatActivity;

public class VideoPlayerActivity extends AppCompatActivity {
}
