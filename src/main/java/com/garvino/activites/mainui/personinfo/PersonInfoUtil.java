/*
 * Shortens a signature for display: text longer than the limit is cut to that many characters plus
 * "...", e.g. a limit of 20 keeps 20 characters; the overloads use limits of 12 and 10.
 */
package com.garvino.activites.mainui.personinfo;

import com.garvino.activites.models.UserModel;

public class PersonInfoUtil {
	
	public static String handleSignature(UserModel user) {
		
		return handleSignature(user.getSignature(),12);
	}
	
	public static String handleSignature(String signature) {
		return handleSignature(signature,10);
	}
	

	public static String handleSignature(String signature,int length) {

		return signature.length() > length ? signature.substring(0, length)
				+ "..." : signature;
	}

}
