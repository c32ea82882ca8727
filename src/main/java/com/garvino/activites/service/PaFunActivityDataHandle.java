/*
 * Builds PafunActivityModel objects from a decoded response whose activities sit in a "jsonArray"
 * list. handleDataForActivityList walks that list and handleDataForOneActivity maps each entry
 * field by field. Most values are turned into text with String.valueOf, and numbers are then
 * parsed back with Guava's tryParse. Counts fall back to 0 through integerNullDefault, while id
 * and coordinates stay null when they cannot be parsed.
 */
package com.garvino.activites.service;

import android.util.Log;

import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.garvino.activites.models.PafunActivityModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaFunActivityDataHandle {
	
	private static final String Tag = "PaFunActivityDataHandle";
	
	/**
	 * Never returns null: a null map or a missing "jsonArray" is logged and yields an empty list,
	 * and null entries are left out.
	 */
	public static List<PafunActivityModel> handleDataForActivityList(Map<String, Object> data){
		List<PafunActivityModel> list = Lists.newArrayList();
		if(data == null){
			Log.d(Tag, "data is null");
		}
		else{
			List<Map<String, Object>> pafun_list = (List<Map<String, Object>>)(data.get("jsonArray"));
			if(pafun_list == null){
				Log.d(Tag, "data analysis is failed");
			}
			else{
				PafunActivityModel pafunActivityModel;
				for(Map<String, Object> dataForOneActivity : pafun_list){
					pafunActivityModel = handleDataForOneActivity(dataForOneActivity);
					if(pafunActivityModel != null){
						list.add(pafunActivityModel);
					}
				}
			}
		}
		return list;
	}
	
	private static PafunActivityModel handleDataForOneActivity(Map<String, Object> dataForOneActivity){
		PafunActivityModel p ;
		if(dataForOneActivity == null){
			p = null;
		}else{
			p = new PafunActivityModel();
			// Ints.tryParse accepts only plain integer text: 42 becomes "42" and then 42, but 42.0
			// gives "42.0" and a missing id gives "null", and both of those parse to null.
			p.setId(Ints.tryParse(String.valueOf(dataForOneActivity.get("id"))));
			// String.valueOf turns a missing key into the text "null", so absent text fields hold
			// that string rather than null.
			p.setTitle(String.valueOf(dataForOneActivity.get("title")));
			// Tags come as one comma-separated string, so "run,park" becomes [run, park]; the
			// splitter neither trims nor drops empty pieces.
			p.setTags(Lists.newArrayList(Splitter.on(",").split(String.valueOf(dataForOneActivity.get("tags")))));
			p.setAddress(String.valueOf(dataForOneActivity.get("address2")));
			p.setPoiAddress(String.valueOf(dataForOneActivity.get("address1")));
			p.setLatitude(getDouble(dataForOneActivity.get("address_latitude")));
			p.setLongitude(getDouble(dataForOneActivity.get("address_longitude")));
			p.setDescription(String.valueOf(dataForOneActivity.get("description")));
			p.setShortDescription(String.valueOf(dataForOneActivity.get("short_description")));
			// Like actions below, a missing "covers" list counts as empty.
			List<Map<String, Object>> raw_covers = MoreObjects.firstNonNull((List<Map<String,Object>>) dataForOneActivity.get("covers"), new ArrayList<Map<String, Object>>());
			List<String> covers = Lists.newArrayList();
			for(Map<String, Object> map : raw_covers){
				// Each cover keeps only its "url", which must be a String or null.
				covers.add((String)map.get("url"));
			}
			p.setCovers(covers);
			p.setPosterUrl(String.valueOf(dataForOneActivity.get("poster_image_url")));
			// Missing or unparseable counts become 0; for example, a "hot" of "abc" parses to null
			// and is stored as 0.
			p.setTempleteUsedCount(integerNullDefault(Ints.tryParse(String.valueOf(dataForOneActivity.get("count_activity_created_by")))));
			p.setMaxParticipant(integerNullDefault(Ints.tryParse(String.valueOf(dataForOneActivity.get("max_participants")))));
			p.setHotDegree(integerNullDefault(Ints.tryParse(String.valueOf(dataForOneActivity.get("hot")))));
			List<Integer> rawActions = MoreObjects.firstNonNull((List<Integer>)dataForOneActivity.get("actions"), new ArrayList<Integer>());
			// Lists.transform gives a view over rawActions that converts on each read, so actions
			// [3, 5] read as ["3", "5"].
			List<String> actions = Lists.transform(rawActions, Functions.toStringFunction());
			p.setActions(actions);
		}
		
		return p;
	}
	
	/**
	 * Same text-then-parse route as the integer fields: 31.25 gives "31.25" and then 31.25, while
	 * a missing value gives null.
	 */
	private static Double getDouble(Object value){
		return Doubles.tryParse(String.valueOf(value));
	}
	
	private static Integer integerNullDefault(Integer i){
		return MoreObjects.firstNonNull(i, 0);
	}

}
