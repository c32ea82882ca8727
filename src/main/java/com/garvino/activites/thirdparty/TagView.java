package com.garvino.activites.thirdparty;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * One line of tags, each in its own colour, with a separator between them.
 */
public class TagView extends TextView {

	public static class Tag {
		private final String text;
		private final int color;

		/** color is a colour value, not a resource id. */
		public Tag(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTags(List<Tag> tags, String separator) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (Tag tag : tags) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			int start = sb.length();
			sb.append(tag.text);
			sb.setSpan(new ForegroundColorSpan(tag.color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sb);
	}
}
