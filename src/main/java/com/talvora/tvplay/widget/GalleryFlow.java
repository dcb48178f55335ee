package com.talvora.tvplay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.talvora.tvplay.R;

@SuppressLint({"NewApi", "DrawAllocation"})
public class GalleryFlow extends Gallery {

	public static final int ZOOMY = -124;
	private final int ZOOM = -17;
	private final int ANGLE = 5;
	private final int TRANSLATEX = 5;
	private final Camera mCamera = new Camera();

	private int mCoverflowCenter;

	/**
	 * The maximum angle a child view may be rotated by
	 */
	private int mMaxRotationAngle = 60;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -17 * 5;

	private float mOffset = 0.0f;

	public GalleryFlow(Context context) {
		super(context);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both flags are needed: without them getChildDrawingOrder and
		// getChildStaticTransformation are not consulted when children are drawn.
		this.setChildrenDrawingOrderEnabled(true);
		this.setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Get the max rotational angle of the image
	 * 
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Set the max rotational angle of each image
	 * 
	 * @param maxRotationAngle
	 *            the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * Get the maximum zoom of the centre image
	 * 
	 * @return the mMaxZoom
	 */
	public int getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * Set the maximum zoom of the centre image
	 * 
	 * @param maxZoom
	 *            the mMaxZoom to set
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Centre of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	/**
	 * Get the Centre of the View
	 * 
	 * @return The centre of the given view.
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #setStaticTransformationsEnabled(boolean)
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// Offset is the distance from the centre in child widths. Centre 640, child centre 440,
		// width 200 gives 1.0; children to the right are negative.
		mOffset = (float) (mCoverflowCenter - childCenter) / childWidth;

		// Every child must be a RelativeLayout, or this cast throws ClassCastException.
		transform((RelativeLayout) child, t, mOffset);

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The centre is only recomputed here, on a size change.
		mCoverflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected void transform(RelativeLayout child, Transformation t, float offset) {

		// The camera is shared by all children, so it is saved here and restored below to keep one
		// child's rotation from carrying over to the next.
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		float absoluteOffset = Math.abs(offset);
		// Beyond one child width the effect grows steeply: offset 2 becomes 2^2 = 4, and offset 3
		// becomes 27.
		if (absoluteOffset > 1.0f) {
			absoluteOffset = (float) Math.pow(absoluteOffset, absoluteOffset);
		}

		float zoomAmount = absoluteOffset * ZOOM;
		float rotationAngle = ANGLE * offset;
		// This is the offset's sign times absoluteOffset times 5. For offset -2 that gives
		// translate -20, rotation -10 and zoom -68.
		float translate = absoluteOffset == 0 ? ANGLE * offset
				: absoluteOffset * ANGLE * offset
						/ Math.abs(offset);
		if (offset != 0.0f) {
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}

		mCamera.rotateY(rotationAngle);
		mCamera.translate(-translate, 0, 0);
		mCamera.getMatrix(imageMatrix);
		// Shifting the matrix before and after makes the rotation pivot on the child's centre
		// rather than its top-left corner.
		imageMatrix.preTranslate(-(child.getWidth() / 2),
				-(child.getHeight() / 2));
		imageMatrix.postTranslate((child.getWidth() / 2),
				(child.getHeight() / 2));
		mCamera.restore();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {

		// Index of the selected child among the visible children.
		int position = getSelectedItemPosition() - getFirstVisiblePosition();

		// Children left of the selection draw in order, then those to its right from the far end
		// inward, and the selected one last so it is on top. With 5 children and position 2, the
		// order is 0, 1, 4, 3, 2.
		if (i < position) {
			return i;
		} else if (i == position) {
			return childCount - 1;
		} else {
			return position + (childCount - i - 1);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 创建画笔
		Paint p = new Paint();
		p.setColor(Color.CYAN);// 设置画笔颜色为青色
		p.setStyle(Paint.Style.STROKE);// 设置画笔为空心
		p.setAntiAlias(true);

		int on_Left = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_on_left);
		int on_Top = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_on_top);
		int on_Right = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_on_right);
		int on_Bottom = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_on_bottom);

		int under_Left = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_under_left);
		int under_Top = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_under_top);
		int under_Right = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_under_right);
		int under_Bottom = getContext().getResources().getDimensionPixelSize(R.dimen.draw_arc_under_bottom);

		RectF oval1 = new RectF(on_Left, on_Top, on_Right, on_Bottom);
		canvas.drawArc(oval1, 0, 190, false, p); // 上面的弧线

		oval1.set(under_Left, under_Top, under_Right, under_Bottom);
		// The second arc starts at 171 degrees (190 - 19) and sweeps 190 degrees.
		canvas.drawArc(oval1, 190 - 19, 190, false, p); // 小弧形

	}

}
