/*
 * A view that draws an optional drawable and a block of centered text, with the drawable left,
 * top, right or bottom of the text and a spacing between them, and behaves as a radio-style tab
 * item. The constructor reads the XML attributes and applies them through the public setters,
 * which rebuild the text layout, paint colour or drawable state and then request layout and a
 * redraw. onMeasure sizes the view from the drawable's intrinsic size, the text layout and the
 * spacing, then updateContentBounds places the drawable bounds and the text origin that onDraw
 * uses. A click only moves an unchecked item to checked, and a click on a checked item goes to the
 * checked-click listener instead. The checked flag feeds the drawable state, which recolours
 * stateful text colours and drawables.
 */
package com.melvira.support.view.tabbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melvira.support.R;

public class TabBarRadioItem extends View implements ITabBarRadioItem, View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "TabBarRadioItem";

    /**
     * Resolved against the view's drawable state into mCurTextColor; setTextColor rejects null, so
     * after construction it is set.
     */
    private ColorStateList mTextColor;
    /**
     * Starts as the new paint's own colour (opaque black), so any other first colour, white
     * included, is set on the paint.
     */
    private int mCurTextColor = Color.BLACK;
    private TextPaint mTextPaint;
    private CharSequence mText;
    /**
     * Built by updateText; stays null only until the constructor's setText call, which builds a
     * layout even for empty text.
     */
    private StaticLayout mTextLayout;
    /**
     * Top-left offset the canvas is shifted to before the text layout is drawn; set in
     * updateContentBounds during measure.
     */
    private Point mTextOrigin;

    private Drawable mDrawable;

    /**
     * Client click listener, kept here because setOnClickListener is overridden and the view
     * registers itself as the real listener; onClick calls it after the checked handling.
     */
    OnClickListener mOnClickListener;
    OnCheckedClickListener mOnCheckedClickListener;

    /**
     * Notified from setChecked only when the state actually changes, including unchecking through
     * setChecked(false).
     */
    ITabBarRadioItem.OnCheckedChangeListener mOnCheckedChangeListener = null;

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    boolean mChecked = false;

    /**
     * setSpacing clamps negative values to zero.
     */
    private int mSpacing;//spacing between image and text.

    /**
     * Any value other than these four is laid out like the top position in updateContentBounds,
     * and counts as stacked in the desired-size methods, so both agree.
     */
    public static final int DRAWABLE_POSITION_LEFT = 0;
    public static final int DRAWABLE_POSITION_TOP = 1;
    public static final int DRAWABLE_POSITION_RIGHT = 2;
    public static final int DRAWABLE_POSITION_BOTTOM = 3;
    private int mDrawablePosition = DRAWABLE_POSITION_LEFT;

    /**
     * Default text size in sp, used when the XML gives none.
     */
    public final static int TEXT_DEFAULT_SIZE = 12;

    public TabBarRadioItem(Context context) {
        this(context, null);
    }

    public TabBarRadioItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // One anti-aliased paint measures the text in updateText and draws it through the
        // StaticLayout.
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextOrigin = new Point(0, 0);
        mTextPaint.density = getResources().getDisplayMetrics().density;

        // Defaults kept when an attribute is absent; a text size of -1 marks that none was given.
        ColorStateList colorStateList = null;
        int textSize = -1;
        int drawablePosition = DRAWABLE_POSITION_LEFT;
        int imageTextSpacing = 0;
        Drawable drawable = null;
        CharSequence text = null;
        boolean checked = false;

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabBarRadioItem, 0, 0);
        if (a != null) {
            // Only the indices actually present are visited, so absent attributes keep the
            // defaults above.
            int indexOfAttrText = a.getIndexCount();
            for (int i = 0; i < indexOfAttrText; ++i) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemChecked) {
                    checked = a.getBoolean(attr, checked);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemText) {
                    text = a.getText(attr);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemTextColor) {
                    colorStateList = a.getColorStateList(attr);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemTextSize) {
                    // The value arrives already in pixels, so it is applied below through
                    // setRawTextSize rather than the unit-converting setTextSize.
                    textSize = a.getDimensionPixelSize(attr, TEXT_DEFAULT_SIZE);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemDrawable) {
                    drawable = a.getDrawable(attr);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemDrawablePosition) {
                    drawablePosition = a.getInt(attr, drawablePosition);
                } else if (attr == R.styleable.TabBarRadioItem_tabBarRadioItemImageTextSpacing) {
                    imageTextSpacing = a.getDimensionPixelSize(attr, imageTextSpacing);
                }
            }

            // The array goes back to the pool here and must not be read afterwards.
            a.recycle();
        }

        // Clears the will-not-draw flag so onDraw is called to paint the drawable and the text.
        setWillNotDraw(false);

        // Runs before any colour or drawable exists, so the resulting drawableStateChanged finds
        // nothing to update, and no listener is set yet to be notified.
        setChecked(checked);
        // Empty text still builds a zero-width layout, so mTextLayout is set from here on.
        setText(text == null ? "" : text);
        setTextColor(colorStateList == null ? ColorStateList.valueOf(Color.BLACK) : colorStateList);
        // The -1 sentinel picks the default of 12 sp, converted with the display metrics.
        if (textSize != -1) {
            setRawTextSize(textSize);
        } else {
            setTextSize(TEXT_DEFAULT_SIZE);
        }

        setDrawable(drawable);
        // setDrawablePosition ignores calls while there is no drawable, so this must follow
        // setDrawable; without a drawable the position stays left.
        setDrawablePosition(drawablePosition);
        setSpacing(imageTextSpacing);

        // Registers with the superclass directly, since the overridden setOnClickListener only
        // stores the client's listener.
        super.setOnClickListener(this);
    }

    public void setText(int resId) {
        CharSequence text = getResources().getText(resId);
        setText(text);
    }

    public void setText(CharSequence text) {
        if (text == null)
            throw new NullPointerException();

        // Compares by characters only, so a CharSequence with equal text but different spans is
        // ignored and the old spans stay.
        if (mText == null || !mText.toString().equals(text.toString())) {
            mText = text;
            updateText(true);
        }
    }

    /**
     * color is a colour resource id, not an ARGB value; it is resolved to a ColorStateList, with
     * the context theme from API 23 on.
     */
    public void setTextColor(int color) {
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {        // API 23
            Resources.Theme theme = getContext().getTheme();
            colorStateList = getResources().getColorStateList(color, theme);
        } else {
            colorStateList = getResources().getColorStateList(color);
        }
        setTextColor(colorStateList);
    }

    public void setTextColor(ColorStateList colors) {
        if (colors == null)
            throw new NullPointerException();

        mTextColor = colors;
        // Only a colour that differs from the current one causes a redraw.
        updateTextColors(true);
    }

    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        // Converts to pixels with the context's display metrics, or the system ones without a
        // context: 12 sp at a scaled density of 2 gives 24 px.
        setRawTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    private void setRawTextSize(float size) {
        // Unchanged sizes are skipped, so repeating a call does not rebuild the layout.
        if (size != mTextPaint.getTextSize()) {
            mTextPaint.setTextSize(size);
            updateText(true);
        }
    }

    /**
     * resId is a drawable resource id, loaded with the context theme from API 21 on.
     */
    public void setDrawable(int resId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {        // API 21
            Resources.Theme theme = getContext().getTheme();
            drawable = getResources().getDrawable(resId, theme);
        } else {
            drawable = getResources().getDrawable(resId);
        }
        setDrawable(drawable);
    }

    public void setDrawable(Drawable drawable) {
        // Passing the same instance again still resets its bounds and refreshes its state below.
        if (mDrawable != drawable) {
            mDrawable = drawable;
        }
        if (mDrawable != null) {
            // Bounds start at the intrinsic size at the origin; updateContentBounds moves them
            // during the next measure.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            updateDrawable(true);
        }
    }

    public void setDrawablePosition(int position) {
        // Ignored while there is no drawable, so the position must be set after setDrawable.
        if (mDrawable == null)
            return;

        if (mDrawablePosition != position) {
            mDrawablePosition = position;
            updateDrawable(true);
        }

    }

    public void setSpacing(int spacing) {
        // Negative spacing becomes 0, so -4 gives 0; a layout is requested even if the value is
        // unchanged.
        mSpacing = (spacing >= 0 ? spacing : 0);
        updateSpacing(true);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, which runs onCreateDrawableState and
        // drawableStateChanged to recolour text and drawable, and notifies the listener.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChange(this, mChecked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Only moves an unchecked item to checked; a checked item stays checked, as a radio item does.
     */
    @Override
    public void toggle() {
        if (!isChecked()) {
            setChecked(!mChecked);
        }
    }

    /**
     * Order matters: an unchecked item becomes checked and the change listener fires first, then
     * the plain click listener runs; a checked item notifies the checked-click listener instead.
     */
    @Override
    public void onClick(View v) {
        if (!isChecked()) {
            setChecked(!mChecked);
        } else {
            if (mOnCheckedClickListener != null) {
                mOnCheckedClickListener.onCheckedClick(v);
            }
        }

        if (mOnClickListener != null)
            mOnClickListener.onClick(v);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    public void setOnCheckedClickListener(OnCheckedClickListener l) {
        mOnCheckedClickListener = l;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Reserves one extra slot so state_checked can be merged in while checked, letting stateful
     * colours and drawables select their checked variants.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean changed = false;

        // Updates run without their own redraw; the single invalidate at the end covers both.
        if (mTextColor != null && mTextColor.isStateful()) {
            updateTextColors(false);
            changed = true;
        }

        if (mDrawable != null && mDrawable.isStateful()) {
            updateDrawable(false);
            changed = true;
        }

        if (changed) {
            invalidate();
        }
    }

    /**
     * resolveSize gives the exact size for EXACTLY, the smaller of desired and limit for AT_MOST,
     * and the desired size for UNSPECIFIED; content is then placed in that final size, since
     * onDraw only reads the stored positions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredWidth = getDesiredWidth();
        int finalWidth = View.resolveSize(desiredWidth, widthMeasureSpec);
        int desiredHeight = getDesiredHeight();
        int finalHeight = View.resolveSize(desiredHeight, heightMeasureSpec);

        updateContentBounds(finalWidth, finalHeight);

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Side by side, a 24 px image, 8 px spacing and 40 px text need 72 px; stacked they need
     * max(24, 40) = 40 px.
     */
    private int getDesiredWidth() {
        int width = 0;
        int imageWidth = 0;
        int textWidth = 0;

        if (mDrawable != null) {
            imageWidth = mDrawable.getIntrinsicWidth();
        }
        if (mTextLayout != null) {
            textWidth = mTextLayout.getWidth();
        }

        if (mDrawablePosition == DRAWABLE_POSITION_LEFT || mDrawablePosition == DRAWABLE_POSITION_RIGHT) {
            width = imageWidth + mSpacing + textWidth;
        } else {
            width = Math.max(imageWidth, textWidth);
        }

        return width;
    }

    /**
     * Stacked, a 24 px image, 8 px spacing and 16 px text need 48 px; side by side they need
     * max(24, 16) = 24 px.
     */
    private int getDesiredHeight() {
        int height = 0;
        int imageHeight = 0;
        int textHeight = 0;

        if (mDrawable != null) {
            imageHeight = mDrawable.getIntrinsicHeight();
        }
        if (mTextLayout != null) {
            textHeight = mTextLayout.getHeight();
        }

        if (mDrawablePosition == DRAWABLE_POSITION_LEFT || mDrawablePosition == DRAWABLE_POSITION_RIGHT) {
            height = Math.max(imageHeight, textHeight);
        } else {
            height = imageHeight + mSpacing + textHeight;
        }

        return height;
    }

    /**
     * The drawable draws at the bounds set during measure; the text is drawn with the canvas
     * shifted to mTextOrigin, and save and restore undo that shift.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }

        if (mTextLayout != null) {
            canvas.save();
            canvas.translate(mTextOrigin.x, mTextOrigin.y);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Rebuilds the StaticLayout for the current text and size, so that onMeasure's desired size
     * includes it, then asks for a new layout, since the content positions are rebuilt in
     * onMeasure, and redraws.
     */
    private void updateText(boolean invalidate) {
        if (mText != null) {
            float measuredTextWidth = mTextPaint.measureText(mText, 0, mText.length());
            // Width is the measured text width rounded up, so short text lays out on a single
            // line, centered within that width.
            mTextLayout = new StaticLayout(mText, mTextPaint,
                    (int) Math.ceil(measuredTextWidth),
                    Layout.Alignment.ALIGN_CENTER,
                    1.0F, 0.0F, true);
        }
        if (invalidate) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Resolves the colour for the current drawable state, falling back to 0 when the list matches
     * nothing; the paint is touched only when the colour differs from mCurTextColor.
     */
    private void updateTextColors(boolean invalidate) {
        boolean changed = false;

        final ColorStateList textColor = mTextColor;
        int[] drawableState = getDrawableState();
        final int newColor = textColor.getColorForState(drawableState, 0);
        if (newColor != mCurTextColor) {
            mCurTextColor = newColor;
            mTextPaint.setColor(mCurTextColor);
            changed = true;
        }

        if (changed && invalidate) {
            invalidate();
        }
    }

    /**
     * Every caller checks that mDrawable is not null before calling this.
     */
    private void updateDrawable(boolean invalidate) {
        mDrawable.setState(getDrawableState());
        if (invalidate) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Spacing affects only measuring and placement, so a new layout pass and a redraw are all it
     * needs.
     */
    private void updateSpacing(boolean invalidate) {
        if (invalidate) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Along the stacking axis content starts at 0, and across it each piece is centred: a top
     * image 24 px wide in a 100 px wide view sits at x = (100 - 24) / 2 = 38. If the view is
     * smaller than the content, the offset goes negative and the content extends past both edges.
     */
    private void updateContentBounds(int availableWidth, int availableHeight) {

        int imageWidth = 0;
        int imageHeight = 0;
        int contentWidth = 0;
        int contentHeight = 0;

        if (mDrawable != null) {
            imageWidth = mDrawable.getIntrinsicWidth();
            imageHeight = mDrawable.getIntrinsicHeight();
        }

        if (mTextLayout != null) {
            contentWidth = mTextLayout.getWidth();
            contentHeight = mTextLayout.getHeight();
        }

        // Unknown position values fall through to the default, top, layout.
        switch (mDrawablePosition) {
            case DRAWABLE_POSITION_BOTTOM: {
                // Text at top, image below it; both centered horizontally.
                int fromTop = contentHeight + mSpacing;
                int fromLeft;
                if (mDrawable != null) {
                    fromLeft = (availableWidth - imageWidth) / 2;
                    mDrawable.setBounds(fromLeft, fromTop, fromLeft + imageWidth, fromTop + imageHeight);
                }
                if (mTextLayout != null) {
                    fromLeft = (availableWidth - contentWidth) / 2;
                    mTextOrigin.set(fromLeft, 0);
                }
                break;
            }
            case DRAWABLE_POSITION_RIGHT: {
                // Text at left, image right of it; both centered vertically.
                int fromLeft = contentWidth + mSpacing;
                int fromTop;
                if (mDrawable != null) {
                    fromTop = (availableHeight - imageHeight) / 2;
                    mDrawable.setBounds(fromLeft, fromTop, fromLeft + imageWidth, fromTop + imageHeight);
                }
                if (mTextLayout != null) {
                    fromTop = (availableHeight - contentHeight) / 2;
                    mTextOrigin.set(0, fromTop);
                }
                break;
            }
            case DRAWABLE_POSITION_LEFT: {
                // Image at left, text right of it; both centered vertically.
                int fromLeft = imageWidth + mSpacing;
                int fromTop;
                if (mDrawable != null) {
                    fromTop = (availableHeight - imageHeight) / 2;
                    mDrawable.setBounds(0, fromTop, imageWidth, fromTop + imageHeight);
                }
                if (mTextLayout != null) {
                    fromTop = (availableHeight - contentHeight) / 2;
                    mTextOrigin.set(fromLeft, fromTop);
                }
                break;
            }
            case DRAWABLE_POSITION_TOP:
            default: {
                // Image at top, text below it; both centered horizontally.
                int fromLeft;
                if (mDrawable != null) {
                    fromLeft = (availableWidth - imageWidth) / 2;
                    mDrawable.setBounds(fromLeft, 0, fromLeft + imageWidth, imageHeight);
                }
                if (mTextLayout != null) {
                    fromLeft = (availableWidth - contentWidth) / 2;
                    mTextOrigin.set(fromLeft, imageHeight + mSpacing);
                }
                break;
            }
        }
    }

    /**
     * Reports this class's name to accessibility services instead of the plain View class name.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return TabBarRadioItem.class.getName();
    }

    /**
     * Called from onClick when an already checked item is clicked, before the plain click
     * listener.
     */
    public interface OnCheckedClickListener {
        void onCheckedClick(View v);
    }
}
