/*
 * Draws a text label shaped like a tag. It fills a left-pointing triangle and a rectangle with a
 * color picked at random from a 16-entry palette, and paints a small circle in the background
 * color as a hole. The text is shifted right past the point. showTags builds one such view per
 * string into a LinearLayout.
 */
package com.garvino.activites.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvino.activites.R;

import java.util.List;

public class LabelTextView extends TextView{
	private final static String Tag = "LabelTextView";
	
	/**
	 * Both background setters keep this in sync, because onDraw paints the hole in this color.
	 */
	private int backgroundColor;
	/**
	 * Holds a color resource id, not a color value. onDraw resolves it through
	 * getResources().getColor, so setLabelColor also needs a resource id.
	 */
	private int labelColor;
	
	private boolean needChangeText = true;
	/**
	*  彩虹色
	*/
	private int[] colorList = {R.color.tag_color_01, R.color.tag_color_02, R.color.tag_color_03,
							R.color.tag_color_04, R.color.tag_color_05, R.color.tag_color_06,
							R.color.tag_color_07, R.color.tag_color_08, R.color.tag_color_09,
							R.color.tag_color_10, R.color.tag_color_11, R.color.tag_color_12,
							R.color.tag_color_13, R.color.tag_color_14, R.color.tag_color_15,
							R.color.tag_color_16};
	
	public LabelTextView(Context context) {
		super(context);
		initView();
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		if (backgroundColor == 0) {
			backgroundColor = getResources().getColor(R.color.white);
		}
		labelColor = colorList[(int)(Math.random()*colorList.length)];
	}
	
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
	}
	public void setBackground(Drawable background) {
		// Below API 16 the drawable is not applied; only its color is recorded, and only if it is
		// a ColorDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			super.setBackground(background);
		}
		if (background instanceof ColorDrawable) {
			backgroundColor = ((ColorDrawable) background).getColor();
		}
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		int width = getWidth();
		// Example: a text size of 42 px and left padding of 8 give prefixWidth 50. The triangle
		// runs from (0, h/2) to x 50, the rectangle from 50 to the right edge, and the hole sits
		// at x 33 with radius 6 after integer division.
		int prefixWidth = (int)getTextSize()+getPaddingLeft();
		Path path = new Path();
		path.moveTo(0, height/2);
		path.lineTo(prefixWidth, height);
		path.lineTo(prefixWidth, 0);
		path.close();
		Paint paint = new Paint();
		int color = getResources().getColor(labelColor);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		canvas.drawRect(prefixWidth, 0, width, height, paint);
		
		Paint circlePaint = new Paint();
		circlePaint.setColor(backgroundColor);
		canvas.drawCircle(2*prefixWidth/3, height/2, prefixWidth/8, circlePaint);

		// Four spaces are prepended once, on the first draw, to push the text clear of the point.
		// Text set later does not get them.
		if (needChangeText) {
			setText("    "+getText());
			needChangeText = false;
		} 
		super.onDraw(canvas);
	}
	
	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}
	
	/**
	 * 传入标签，显示标签
	 * @param context
	 * @param labelList
	 * @param tags
	 */
	public static void showTags(Context context, LinearLayout labelList, List<String> tags) {
		// Existing children are removed first, so the row shows only the given tags. An empty list
		// leaves it empty.
		labelList.removeAllViews();
		for (String tag : tags) {
			LabelTextView labelView = new LabelTextView(context);
			labelView.setPadding(8, 8, 8, 8);
			labelView.setText(tag);
			labelView.setTextColor(context.getResources().getColor(R.color.white));
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(15, 0, 0, 0);
			labelView.setLayoutParams(params);
			
			labelList.addView(labelView);
		}
	}
}
