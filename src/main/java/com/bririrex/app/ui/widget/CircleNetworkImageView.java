/*
 * Shows its image cropped into a circle, over a filled background circle, with an optional ring
 * border. Each image setter turns the drawable into a bitmap. updateShader then rebuilds a clamped
 * BitmapShader, the paints and the radii from the current view size, and updateMatrix scales and
 * centers the bitmap so it covers the inner area. Calls to updateShader made before ready is set
 * are deferred through pendingSetup until a constructor finishes. Bitmaps recycled on detach are
 * rebuilt from the drawable on attach.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cam.cre_app.R;

public class CircleNetworkImageView extends VNetworkImageView {

	/**
	 * Only CENTER_CROP is accepted: setScaleType throws for any other value, and getScaleType
	 * always reports this one.
	 */
	private static final ScaleType defaultScaleType = ImageView.ScaleType.CENTER_CROP;

	private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

	private Bitmap bitmap;
	private BitmapShader shader;
	private int bitmapWidth;
	private int bitmapHeight;
	private float borderRadius;
	private float outerRadius;
	private float innerRadius;

	private final RectF imageRect = new RectF();
	private final RectF viewRect = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private final Paint imagePaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final Paint backgroundPaint = new Paint();

	private int backgroundColor = 0x6d6f72;
	private int borderColor = Color.BLACK;
	private int borderWidth = 0;

	/**
	 * ready is false until a constructor finishes; an earlier updateShader call only sets
	 * pendingSetup, and the constructor then runs it once.
	 */
	private boolean ready;
	private boolean pendingSetup;

	public CircleNetworkImageView(Context c) {
		super(c);
		ready = true;

		if (pendingSetup) {
			updateShader();
			pendingSetup = false;
		}
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context, attrs);
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
	}

	/**
	 * A BitmapDrawable's own bitmap is reused. Any other drawable is rendered into a new ARGB_8888
	 * bitmap, which is 1x1 for colors or for drawables without an intrinsic size. Returns null for
	 * a null drawable or when allocation runs out of memory.
	 */
	private Bitmap toBitmap(Drawable d) {
		if (d == null)
			return null;

		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}

		try {
			Bitmap bitmap;

			if (d instanceof ColorDrawable || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
				bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
			} else {
				bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), bitmapConfig);
			}

			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);

			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private void updateShader() {
		if (!ready) {
			pendingSetup = true;
			return;
		}
		// Without a bitmap, the previous shader and radii are left in place.
		if (null == bitmap) {
			return;
		}
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		imagePaint.setAntiAlias(true);
		imagePaint.setShader(shader);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);

		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(backgroundColor);

		bitmapHeight = bitmap.getHeight();
		bitmapWidth = bitmap.getWidth();

		// Radii come from the current view size; onSizeChanged runs this again once the real size
		// is known.
		viewRect.set(0, 0, getWidth(), getHeight());
		borderRadius = Math.min((viewRect.height() - borderWidth) / 2.0f, (viewRect.width() - borderWidth) / 2.0f);
		outerRadius = Math.min((viewRect.height() - borderWidth) / 2.0f, (viewRect.width() - borderWidth) / 2.0f);

		// Example: a 100x100 view with a 4-pixel border gives a 92x92 image area, an inner radius
		// of 46 and a border radius of 48, so the stroke spans 46 to 50 and meets the image edge.
		imageRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
		innerRadius = Math.min(imageRect.height() / 2.0f, imageRect.width() / 2.0f);

		updateMatrix();

		invalidate();
	}

	private void parseAttributes(Context context, AttributeSet attrs) {
		super.setScaleType(defaultScaleType);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView, 0, 0);

		borderWidth = a.getDimensionPixelSize(R.styleable.CircleNetworkImageView_cn_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleNetworkImageView_cn_border_color, Color.BLACK);
		backgroundColor = a.getColor(R.styleable.CircleNetworkImageView_cn_background_color, 0x6d6f72);

		a.recycle();

		ready = true;

		if (pendingSetup) {
			updateShader();
			pendingSetup = false;
		}
	}

	private void updateMatrix() {

		this.shaderMatrix.set(null);

		float dx;
		float dy;
		float scale;

		// Compares aspect ratios by cross-multiplying. A wider bitmap is scaled to the area's
		// height and centered horizontally; a taller one is scaled to the width and centered
		// vertically. Example: a 200x100 bitmap in a 92x92 area scales by 0.92 to width 184, so dx
		// is -46.
		if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
			// 图像较宽的情况：根据图像和显示区域的高度，设置图像缩放数值
			scale = imageRect.height() / bitmapHeight;
			// 设置展示x轴的居中显示
			dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
			dy = 0;
		} else {
			// 图像较高的情况：根据图像和显示区域的宽度，设置图像缩放数值
			scale = imageRect.width() / bitmapWidth;
			// 设置展示y轴的居中显示
			dx = 0;
			dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
		}

		shaderMatrix.setScale(scale, scale);
		// Offsets become whole pixels by adding 0.5 and truncating, and are shifted by borderWidth
		// because dx and dy are measured from the image area's edge.
		shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

		shader.setLocalMatrix(shaderMatrix);
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public ScaleType getScaleType() {
		return defaultScaleType;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilds the bitmap that onDetachedFromWindow may have recycled, provided a drawable is
		// still set.
		if (bitmap == null && getDrawable() != null) {
			bitmap = toBitmap(getDrawable());
			updateShader();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		/*
		 * 视图脱离窗口时回收自行创建的位图资源
		 */
		if (bitmap != null && !(getDrawable() instanceof BitmapDrawable)) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the background, then the shader-filled image, then the border when its width is
		// nonzero, all centered on the view.
		if (getDrawable() == null) {
			return;
		}

		canvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadius, backgroundPaint);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, imagePaint);
		if (borderWidth != 0)
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		/**
		* 当组件的大小发生改动的时候，重新设置着色器
		*/
		updateShader();
	}

	/**
	 * Only the paint color changes, so the shader is not rebuilt.
	 */
	public void setBorderColor(int borderColor) {
		if (borderColor == this.borderColor) {
			return;
		}

		this.borderColor = borderColor;
		borderPaint.setColor(this.borderColor);
		invalidate();
	}

	/**
	 * A width change moves the image area and the radii, so the full shader setup runs again.
	 */
	public void setBorderWidth(int borderWidth) {
		if (borderWidth == this.borderWidth) {
			return;
		}

		this.borderWidth = borderWidth;
		updateShader();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		updateShader();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		bitmap = toBitmap(drawable);
		updateShader();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		bitmap = toBitmap(getDrawable());
		updateShader();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != defaultScaleType)
			throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
	}
}
