/*
 * Holds the string keys that screens use to pass values through Intent extras, plus request codes
 * for the photo steps.
 */
package com.garvino.activites.constant;

public class IntentExtraConst {
	public final static String CITY_NAME = "cityname";
	
	public final static String FRAGMENT_TYPE = "type";
	public final static String NICK_NAME = "nick_name";
	public final static String USER_SESSION_ID = "user_session_Id";
	public final static String SINCERITY_NO = "sincerity_no";
	public final static String SIGNATURE = "signature";
	public final static String NEW_USER = "new_user";
	public final static String PHONE_NO = "phone_no";
	public final static String ADDRESS = "address";
	public final static String PA_FUN_ACTIVITY_MODEL = "pa_fun_activity_model";
	public final static String ACTIVITY_ID = "activity_id";
	
	public final static String MENU_INDEX = "menu_index";
	
	/**
	 * The three photo request codes are distinct, so each returning result can be told apart by
	 * its code.
	 */
	public final static int PHOTOGRAPH = 11;
	public final static int PHOTOZOOM = 12;
	public final static int PHOTORESULT = 13;
	
	public final static String ACTIVITY_VERSION = "activity_version";
	
}
