/*
 * Settings row that inflates a fixed layout, binds its child views with Butter Knife, and applies
 * XML attributes for the icon, title, right-side text and image, and a row type. The type decides
 * the right-side widget: text for information, a switch for switch, and an image for anything
 * else. setLoading swaps that widget for a progress bar and back, using the stored type.
 */
package com.melvira.hdcardvr.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;

public class SettingItemView extends RelativeLayout {

    public static final int TYPE_SIMPLE = 0, TYPE_INFORMATION = 1, TYPE_SWITCH = 2;
    /**
     * If no type attribute is set, the visibility switch below never runs, so the right side stays
     * as the layout declares it.
     */
    private int mType = TYPE_SIMPLE;
    ImageView mIcon;
    TextView mText;
    TextView mRightText;
    SwitchCompat mRightSwitch;
    ProgressBar mRightLoading;
    ImageView mRightImage;

    public SettingItemView(Context context) {
        super(context);
        initMeSettingItemView(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMeSettingItemView(context, attrs);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMeSettingItemView(context, attrs);
    }

    private void initMeSettingItemView(Context context, AttributeSet attrs) {
        // Binding comes first because the attribute loop writes straight into the bound fields.
        ButterKnife.bind(this, inflate(getContext(), R.layout.view_setting_item, this));
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0);
        if (typedArray != null) {
            int indexCount = typedArray.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                // indices of the SettingItemView styleable attributes
                int index = typedArray.getIndex(i);
                // Raw numbers are matched against getIndex, so a change to the styleable's
                // attribute list can move an attribute into another branch.
                if (index == 0) {
                    mIcon.setImageDrawable(typedArray.getDrawable(index));
                } else if (index == 1) {
                    // false uses GONE, so the hidden icon also takes no space in the row.
                    if (typedArray.getBoolean(index, true))
                        mIcon.setVisibility(View.VISIBLE);
                    else
                        mIcon.setVisibility(View.GONE);
                } else if (index == 4) {
                    mText.setText(typedArray.getText(index));
                } else if (index == 5) {
                    // An unknown int is kept as mType and laid out like TYPE_SIMPLE, with only the
                    // image shown on the right.
                    mType = typedArray.getInt(index, mType);
                    switch (mType) {
                        case TYPE_INFORMATION:
                            mRightText.setVisibility(VISIBLE);
                            mRightSwitch.setVisibility(GONE);
                            mRightImage.setVisibility(GONE);
                            break;
                        case TYPE_SWITCH:
                            mRightText.setVisibility(GONE);
                            mRightSwitch.setVisibility(VISIBLE);
                            mRightImage.setVisibility(GONE);
                            break;
                        default:
                            mRightText.setVisibility(GONE);
                            mRightSwitch.setVisibility(GONE);
                            mRightImage.setVisibility(VISIBLE);
                            break;
                    }
                } else if (index == 3) {
                    mRightText.setText(typedArray.getText(index));
                } else if (index == 2) {
                    mRightImage.setImageDrawable(typedArray.getDrawable(index));
                }
            }
            // The array must not be read after it is recycled.
            typedArray.recycle();
        }
    }

    /**
     * Hides the type's own widget while the progress bar shows. For TYPE_SIMPLE or an unknown
     * type, only the progress bar toggles and the image stays visible beside it.
     */
    public void setLoading(boolean show) {
        if (show) {
            switch (mType) {
                case TYPE_SWITCH:
                    mRightSwitch.setVisibility(GONE);
                    break;
                case TYPE_INFORMATION:
                    mRightText.setVisibility(GONE);
                    break;
            }
            mRightLoading.setVisibility(VISIBLE);
        } else {
            mRightLoading.setVisibility(GONE);
            switch (mType) {
                case TYPE_SWITCH:
                    mRightSwitch.setVisibility(VISIBLE);
                    break;
                case TYPE_INFORMATION:
                    mRightText.setVisibility(VISIBLE);
                    break;
            }
        }
    }

    public void setRightText(String text) {
        mRightText.setText(text);
    }
}
