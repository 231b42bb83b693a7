/*
 * Holds shared string constants: a Google project id and a message key.
 */
package com.mimenia.mbuzzzglobal.gcm;

public interface ApplicationConstants {

	// Google project id 
	public static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";

	public static final String MSG_KEY1 = "message"; 

}
