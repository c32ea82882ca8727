/*
 * Looks up a key by its value in a map, and widens a list of Integers to Longs.
 */
package com.garvino.activites.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionsUtil {
	
	/**
	 * Scans entries in the map's iteration order and returns the first key whose value equals the
	 * given one, or null if none does; value must not be null.
	 */
	public static <K, V> K getKeyByValue(Map<K,V> map, V value){
		for(Map.Entry<K, V> entry : map.entrySet()){
			if(value.equals(entry.getValue())){
				return entry.getKey();
			}
		}

		return null;
	}
	
	/**
	 * 获取Integer转化为Long的List
	 */
	public static List<Long> convertIntegerToLong(List<Integer> list){
		
		// A null or empty list gives an empty list; each element must be non-null to be widened.
		List<Long> longs = new ArrayList<Long>();
	
		if ((list != null) && (!list.isEmpty())) 
		{
			for (Integer i : list) {
				longs.add(Long.valueOf(i.longValue()));
			}
		}
	
		return longs;
	
	}

}
