/*
 * Lazily creates one AuthedAsyncHttpClient and hands the same instance to every caller.
 */
package com.garvino.activites.util;

import android.util.Log;

public class AuthedAsyncHttpClientManager {
	
	private static final String Tag = "AuthedAsyncHttpClientManager";
	private static AuthedAsyncHttpClient client;
	
	private AuthedAsyncHttpClientManager(){}
	
	public static AuthedAsyncHttpClient shareAuthedAsyncHttpClient(){
		// If construction throws a NullPointerException, it is logged and null is returned, and
		// the next call tries again.
		if(client == null){
			try{
				client = new AuthedAsyncHttpClient();
			}catch(NullPointerException e){
				Log.e(Tag, "get client without auth info");
				e.printStackTrace();
			}
		}
		
		return client;
	}

}
