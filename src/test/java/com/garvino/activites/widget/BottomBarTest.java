/*
 * Checks under Robolectric that BottomBar reports a tab selection through its
 * OnItemChangedListener and gives the base_color text colour only to the selected tab.
 */
package com.garvino.activites.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvino.activites.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

	/** A tapped tab is reported and shown selected alone; the slot under the add button takes no taps. */
	@Test
	public void tappingATabSelectsItAndReportsItsIndex() {
		Context context = RuntimeEnvironment.getApplication();
		BottomBar bar = new BottomBar(context, null);
		final List<Integer> changes = new ArrayList<Integer>();
		bar.setOnItemChangedListener(new BottomBar.OnItemChangedListener() {
			@Override
			public void onItemChanged(int index) {
				changes.add(index);
			}
		});
		bar.setSelectedState(0);
		bar.MessageButton.performClick();
		// Child 2 is the slot under the add button, so its click adds nothing. The expected "[0,
		// 3]" is therefore 0 from setSelectedState(0) and 3 from the message tab.
		bar.getChildAt(2).performClick();

		assertEquals("[0, 3]", changes.toString());
		// After the message tab is tapped, only it keeps base_color; tab 0, selected before, must
		// have lost that colour.
		int selected = context.getResources().getColor(R.color.base_color);
		assertEquals(selected, ((TextView) bar.MessageButton).getCurrentTextColor());
		assertTrue(selected != ((TextView) bar.getChildAt(0)).getCurrentTextColor());
		assertTrue(bar.MessageButton.getParent() instanceof ViewGroup);
	}
}
