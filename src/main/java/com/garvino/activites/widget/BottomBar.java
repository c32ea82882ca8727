package com.garvino.activites.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvino.activites.R;

/**
 * Bottom tab bar of the main screen. It builds its five slots itself: 0 趣玩, 1 发现, 2 the empty
 * room under the separate add button, 3 消息 (the unread badge hangs on it), 4 我.
 */
public class BottomBar extends LinearLayout {
	private static final String TAG = "BottomBar";
	private static final String[] LABELS = { "趣玩", "发现", "", "消息", "我" };
	/** Index of the slot under the add button; it takes no clicks. */
	private static final int ADD_SLOT = 2;
	private static final int NORMAL_COLOR = Color.parseColor("#757575");

	/** The messages label, target of the unread badge. */
	public View MessageButton;

	private final TextView[] items = new TextView[LABELS.length];
	private OnItemChangedListener onItemChangedListener;

	public interface OnItemChangedListener {
		void onItemChanged(int index);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < LABELS.length; i++) {
			final int index = i;
			TextView item = new TextView(context);
			item.setText(LABELS[i]);
			item.setTextSize(14);
			item.setGravity(Gravity.CENTER);
			item.setPadding(0, padding, 0, padding);
			item.setTextColor(NORMAL_COLOR);
			if (i != ADD_SLOT) {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelectedState(index);
					}
				});
			}
			items[i] = item;
			View slot = item;
			if (i == 3) {
				// The badge wraps its target in a frame sized like the target; a frame of our own
				// keeps the weighted width on the slot and not on the label.
				FrameLayout frame = new FrameLayout(context);
				frame.addView(item, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				slot = frame;
				MessageButton = item;
			}
			addView(slot, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnItemChangedListener(OnItemChangedListener listener) {
		this.onItemChangedListener = listener;
	}

	/** Marks the slot selected, every other slot normal, and reports the slot to the listener. */
	public void setSelectedState(int index) {
		Log.d(TAG, "selected: " + index);
		for (int i = 0; i < items.length; i++) {
			setNormalState(i);
		}
		items[index].setTextColor(getResources().getColor(R.color.base_color));
		if (onItemChangedListener != null) {
			onItemChangedListener.onItemChanged(index);
		}
	}

	public void setNormalState(int index) {
		items[index].setTextColor(NORMAL_COLOR);
	}
}
