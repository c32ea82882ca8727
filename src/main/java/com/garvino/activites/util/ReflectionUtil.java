/*
 * Standalone main that prints each field declared by ActivityInfo with its generic type. After
 * each field whose type text contains "String", it also prints a dest.writeString line naming that
 * field.
 */
package com.garvino.activites.util;

import com.garvino.activites.addactivity.ActivityInfo;

import java.lang.reflect.Field;

public class ReflectionUtil {
	
	public static void main(String[] args) {
		ActivityInfo info = new ActivityInfo();
		Class infocls = ActivityInfo.class;
		
		Field[] fields = infocls.getDeclaredFields();
		
		for (Field f: fields) {
			String fieldname = f.getName();
			String fieldtype = f.getGenericType().toString();
			
			System.out.println(String.format("%s %s", fieldname, fieldtype));
			
			// This is a substring test, so a type such as List<String> also matches.
			if (fieldtype.contains("String")) {
				System.out.println(String.format("dest.writeString(%s);", fieldname));
			}
		}

		
	}
	
	private static String capitalize(String line) 
	{
	  return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}
}
