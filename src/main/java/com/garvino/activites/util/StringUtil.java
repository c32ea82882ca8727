/*
 * Shortens strings longer than ten characters to their first ten plus "..."; a null input throws.
 */
package com.garvino.activites.util;

public class StringUtil {
	
	// 超过最大长度时裁剪字符串，并在末尾添加...
	public static String crop(String str){
		int maxLength = 10;
		if(str.length() > maxLength){
			return str.substring(0, maxLength) + "...";
		} else {
			return str;
		}
	}
}
