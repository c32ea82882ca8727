/*
 * Turns org.json trees into plain Java collections. fromJsonObject builds a HashMap and
 * fromJSONArray builds a list, and each calls the other for nested objects and arrays. The result
 * holds maps, lists, nulls and leaf values as org.json returned them.
 */
package com.garvino.activites.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONNodeTreeConveter
{

	/**
	 * Json文本格式转换为java数据格式
	 * @param object
	 * @return
	 * */
	public static Map<String, Object> fromJsonObject(JSONObject object)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> itr = object.keys();
		while(itr.hasNext())
		{
			String key = itr.next();
			Object value = object.opt(key);
			if( value != null)
			{
				// JSON null is stored as a Java null under its key, so containsKey still reports
				// that key. The HashMap does not keep key order.
				if (value == JSONObject.NULL)
				{
					value = null;
				} else if (value instanceof JSONArray)
				{
					value = fromJSONArray((JSONArray) value);
				} else if (value instanceof JSONObject)
				{
					value = fromJsonObject((JSONObject) value);
				}
				map.put(key, value);
			}

		}
		return map;
	}
	
	/**如果遇到JSONArray，
	 * 则返回java列表*/
	public  static List<Object> fromJSONArray(JSONArray jsonarray) 
	{
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < jsonarray.length(); i++)
		{
			Object value = jsonarray.opt(i);
			if(value != null)
			{
				if( value == JSONObject.NULL)
				{
					value = null;
				}else if (value instanceof JSONObject)
				{
					value = fromJsonObject((JSONObject)value);
				}else if(value instanceof JSONArray)
				{
					value = fromJSONArray((JSONArray)value);
				}
				list.add(value);
			}
		}
		return list;
	}
}
