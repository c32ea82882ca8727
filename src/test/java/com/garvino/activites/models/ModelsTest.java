/*
 * Checks under Robolectric that an ActivityModel built by ActivityDataHandle from a raw document
 * map answers the screen's questions about creator, membership, timing, voting and follower
 * counts, and that it serialises. It also checks that a colon-separated map address parses,
 * rebuilds the same text, and is stored only once in the address history. The first test stores
 * user id 7 in the authInfo preferences before any check that takes a context.
 */
package com.garvino.activites.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.DatabaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ModelsTest {

	/**
	 * Builds one entry of the "joins" list; for id 8 the nick name is "u8", and the entry is never
	 * marked as a friend.
	 */
	private static Map<String, Object> joiner(int id) {
		Map<String, Object> joiner = new HashMap<String, Object>();
		joiner.put("join_id", id);
		joiner.put("nick_name", "u" + id);
		joiner.put("is_friend", false);
		return joiner;
	}

	/** An activity of creator 7 joined by 8, followed by 9, starting and ending at the given seconds. */
	private static ActivityModel activity(long start, long end) {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("activity_id", "a1");
		doc.put("poi_address", "detail");
		doc.put("creator", 7);
		doc.put("start_time", start);
		doc.put("end_time", end);
		doc.put("join_open", true);
		doc.put("cover_urls", new ArrayList<String>(Arrays.asList("c")));
		doc.put("tags", new ArrayList<String>(Arrays.asList("t")));
		// Two joiners, one of them the creator 7, give the "2人报名" part of the count text; the
		// single follower 9 gives "1人感兴趣".
		doc.put("joins", new ArrayList<Object>(Arrays.asList(joiner(8), joiner(7))));
		doc.put("quited", new ArrayList<Object>());
		doc.put("followers", new ArrayList<Integer>(Arrays.asList(9)));
		return ActivityDataHandle.handleDataForOneActivity(doc);
	}

	@Test
	public void activityDocumentAnswersTheScreensRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so user id 7 is stored before the context checks below run.
		context.getSharedPreferences("authInfo", Context.MODE_PRIVATE).edit().putLong("userId", 7).commit();
		// Seconds, matching the start_time and end_time units the helper puts in the document.
		long now = System.currentTimeMillis() / 1000;

		// This activity starts in one hour and ends in two, so it is not started, not finished and
		// not yet votable.
		ActivityModel coming = activity(now + 3600, now + 7200);
		assertTrue(coming.isCreatedByMe(context));
		assertTrue(coming.isRegistered(context));
		assertTrue(coming.isJoinOpen());
		assertTrue(coming.isNotStarted());
		assertFalse(coming.isFinished());
		assertFalse(coming.isActivityVotable(context));
		assertTrue(coming.isActivityMember(8L));
		assertFalse(coming.isActivityMember(10L));
		assertEquals("2人报名  1人感兴趣", coming.getJoinFollowCountText());
		// Following 7 and unfollowing 9 leaves only 7, which the id list reports as the string
		// "7".
		coming.follow(7);
		coming.unfollow(9);
		assertTrue(coming.isFollowed(7));
		assertFalse(coming.isFollowed(9));
		assertEquals(Arrays.asList("7"), coming.getFollowersIDList());
		// writeObject throws NotSerializableException if any reachable field cannot be serialised,
		// which fails the test.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(coming);

		// This activity ended an hour ago, so it is finished and now votable.
		ActivityModel over = activity(now - 7200, now - 3600);
		assertFalse(over.isNotStarted());
		assertTrue(over.isFinished());
		assertTrue(over.isActivityVotable(context));
	}

	@Test
	public void mapAddressRoundTripsAndHistoryKeepsOneRowPerPlace() {
		// The fields run longitude, latitude, street and point name, as the round trip below
		// confirms.
		String mapAddress = "116.4:39.9:No. 1 Street:Park";
		assertTrue(AddressInfoModel.canConvertAddressInfoModel(mapAddress));
		// A latitude field that is not a number makes the text unconvertible.
		assertFalse(AddressInfoModel.canConvertAddressInfoModel("116.4:north:a:b"));
		assertFalse(AddressInfoModel.canConvertAddressInfoModel(null));
		AddressInfoModel place = new AddressInfoModel(mapAddress);
		assertEquals("Park", place.getPointName());
		assertEquals(mapAddress, new AddressInfoModel("Park", "No. 1 Street", 116.4, 39.9, null).toMapAddress());

		DatabaseUtil history = DatabaseUtil.getDatabaseUtil(RuntimeEnvironment.getApplication());
		// A second put of an equal place returns false, so the history holds one row.
		assertTrue(history.putAddress(place));
		assertFalse(history.putAddress(new AddressInfoModel(mapAddress)));
		assertEquals(1, history.getAddressList().size());
	}
}
