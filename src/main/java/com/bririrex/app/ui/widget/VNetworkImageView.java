package com.bririrex.app.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** An image view that loads its picture from a URL or file path, with a default picture. */
public class VNetworkImageView extends ImageView {
    private int defaultImageResId;
    private String url;

    public VNetworkImageView(Context context) {
        super(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int resId) {
        defaultImageResId = resId;
        if (url == null && resId != 0) setImageResource(resId);
    }

    public String getImageUrl() {
        return url;
    }

    /** The picture at url; the one at defaultUrl while url is empty. */
    public void setImageUrl(String url, String defaultUrl) {
        setImageUrl(TextUtils.isEmpty(url) ? defaultUrl : url);
    }

    public void setImageUrl(String url) {
        this.url = url;
        if (TextUtils.isEmpty(url)) {
            if (defaultImageResId != 0) setImageResource(defaultImageResId);
            else setImageDrawable(null);
            return;
        }
        Glide.with(getContext().getApplicationContext()).load(url).into(this);
    }
}
