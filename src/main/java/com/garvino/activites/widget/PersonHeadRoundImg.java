/*
 * Shows an avatar clipped to an oval and overlays up to two badge bitmaps: a creator flag in the
 * top-left corner and a friend flag in the bottom-right corner. Each setter stores its flag and
 * calls invalidate, so onDraw runs again. onDraw draws the image through the superclass first,
 * then the badges on top of it.
 */
package com.garvino.activites.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.makeramen.RoundedImageView;
import com.garvino.activites.R;

public class PersonHeadRoundImg extends RoundedImageView{

	protected boolean isCreator;
	protected boolean isFriend;
	public static final float DEFAULT_HEIGHT = 48;
	public static final float DEFAULT_WIDTH = 48;
	
	public PersonHeadRoundImg(Context context) {
		super(context);
		initImg();
	}
	
	public PersonHeadRoundImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImg();
	}
	
	public PersonHeadRoundImg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initImg();
	}
	
	public boolean isCreator() {
		return isCreator;
	}

	public void setCreator(boolean isCreator) {
		this.isCreator = isCreator;
		invalidate();
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
		invalidate();
	}

	protected void initImg() {
		setOval(true);
	}
	
	/**
	 * Both scale methods return 1, so the creator badge is drawn at its bitmap's own pixel size.
	 * The density-based values computed here do not change the result.
	 */
	protected float getWidthScale() {
		float density = getResources().getDisplayMetrics().density;
		float width = getWidth()/density;
		return 1;
	}
	
	protected float getHeightScale() {
		float density = getResources().getDisplayMetrics().density;
		float height = getHeight()/density;
		return 1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCreator(canvas);
		drawFriend(canvas);
	}
	
	protected void drawCreator(Canvas canvas) {
		if (isCreator) {
			Paint paint = new Paint();
			Bitmap creatorBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.flag_creator_small)).getBitmap();
			float left = 0;
			float top = 0;
			float right = left+creatorBmp.getWidth() * getWidthScale();
			float bottom =  top+creatorBmp.getHeight() * getWidthScale();
			RectF rectF = new RectF(left, top, right, bottom);
			canvas.drawBitmap(creatorBmp, null, rectF, paint);
		}
	}
	
	protected void drawFriend(Canvas canvas) {
		if (isFriend) {
			Paint paint = new Paint();
			Bitmap friendBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.flag_friend_small)).getBitmap();
			// The friend badge is not scaled. Subtracting its size from the view's size puts its
			// bottom-right corner on the view's bottom-right corner.
			float left = getWidth() - friendBmp.getWidth();
			float top = getHeight() - friendBmp.getHeight();
			canvas.drawBitmap(friendBmp, left, top, paint);
		}
	}
}
