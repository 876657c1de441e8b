/*
 * Decodes the photo once into source and previews every filter by putting a ColorMatrixColorFilter
 * on the ImageView, so switching filters never touches pixels or allocates a bitmap. The index in
 * filter links the buttons, the preview and saving. Only save builds a new full-size bitmap,
 * through the same matrixFor matrix, writes it as JPEG at quality 95 and recycles it. After a save
 * the screen always finishes, whether the save went to the done screen or back to the caller.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Colour filters for one photo (img_url): original, black and white, sepia, vivid. Save writes
 * the filtered copy beside the original; with enter_doshare_key (default true) the done screen
 * opens, else the copy's path goes back to the caller as save_url_key.
 */
public class ImgFilterActivity extends AbsActionbarActivity implements View.OnClickListener {
    /**
     * A button's position in this array is the filter index that matrixFor takes, so the order
     * must match its cases: 0 none, 1 grey, 2 sepia, 3 vivid.
     */
    private static final int[] FILTER_IDS = {R.id.img_filter_original, R.id.img_filter_mono,
            R.id.img_filter_sepia, R.id.img_filter_vivid};
    private String imageUrl;
    private Bitmap source;
    private ImageView preview;
    /**
     * Index into FILTER_IDS of the filter on show; save renders exactly this one.
     */
    private int filter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_filter_layout);
        imageUrl = getIntent().getStringExtra("img_url");
        preview = (ImageView) findViewById(R.id.img_filter_preview);
        for (int id : FILTER_IDS) findViewById(id).setOnClickListener(this);
        // A missing extra and an unreadable file both leave source null, so the screen shows a
        // toast and closes before any view is given a bitmap.
        source = imageUrl == null ? null : BitmapFactory.decodeFile(imageUrl);
        if (source == null) {
            ToastUtils.show(R.string.album_thumb_not_exsit);
            finish();
            return;
        }
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts on the original and marks its button as the selected one.
        applyFilter(0);
    }

    /**
     * Starts from the identity matrix, so any index outside 1 to 3 leaves the colours unchanged.
     */
    static ColorMatrix matrixFor(int filter) {
        ColorMatrix m = new ColorMatrix();
        switch (filter) {
            case 1:
                m.setSaturation(0f);
                break;
            case 2:
                m.setSaturation(0f);
                ColorMatrix tint = new ColorMatrix();
                // After greying, red is kept, green is scaled by 0.88 and blue by 0.7; for example
                // a grey of 200 becomes 200, 176, 140.
                tint.setScale(1.0f, 0.88f, 0.7f, 1f);
                // postConcat applies the tint after the desaturation, so the tint acts on grey
                // values rather than on the original colours.
                m.postConcat(tint);
                break;
            case 3:
                // A saturation above 1 pushes colours further from grey.
                m.setSaturation(1.6f);
                break;
            default:
                break;
        }
        return m;
    }

    private Bitmap render(int filter) {
        // A full-size copy at 4 bytes per pixel, so a 4000x3000 photo needs about 48 MB while it
        // lives.
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrixFor(filter)));
        // Drawn at the origin at the same size, so the output matches the source pixel for pixel.
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    private void applyFilter(int which) {
        filter = which;
        // The filter sits on the view, not on the bitmap, so source stays unfiltered and can be
        // reused for every other choice.
        preview.setColorFilter(new ColorMatrixColorFilter(matrixFor(which)));
        preview.setImageBitmap(source);
        // Only the chosen button is selected, which makes the buttons act like radio buttons.
        for (int i = 0; i < FILTER_IDS.length; i++) findViewById(FILTER_IDS[i]).setSelected(i == which);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < FILTER_IDS.length; i++) {
            // Views whose id is not in FILTER_IDS are ignored.
            if (v.getId() == FILTER_IDS[i]) applyFilter(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_btn) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The filtered copy's path: beside the original, named after it and the time. */
    static String outputPath(String original, long now) {
        File f = new File(original);
        String name = f.getName();
        // dot > 0 keeps a name that starts with a dot, or has no dot at all, whole. For example,
        // /sdcard/a/IMG_1.png at 1000 becomes /sdcard/a/IMG_1_filter_1000.jpg.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        // The extension is always .jpg to match the JPEG that save writes. A bare name with no
        // parent gives a bare output name.
        return new File(f.getParentFile(), base + "_filter_" + now + ".jpg").getPath();
    }

    private void save() {
        // The millisecond time keeps repeated saves of the same photo from overwriting each other.
        String out = outputPath(imageUrl, System.currentTimeMillis());
        Bitmap result = render(filter);
        try (FileOutputStream os = new FileOutputStream(out)) {
            result.compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (IOException e) {
            ToastUtils.show(R.string.comm_msg_save_failed);
            return;
        } finally {
            // Recycles the rendered copy on both success and failure, once compress has returned.
            result.recycle();
        }
        ToastUtils.show(R.string.comm_msg_save_success);
        // The done screen is the default when the caller gives no flag.
        if (getIntent().getBooleanExtra("enter_doshare_key", true)) {
            Intent done = new Intent(this, ImgFilterDoneActivity.class);
            done.putExtra("save_img_url", out);
            startActivity(done);
        } else {
            // The result is set before finish so the caller receives the path.
            setResult(Activity.RESULT_OK, new Intent().putExtra("save_url_key", out));
        }
        finish();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
