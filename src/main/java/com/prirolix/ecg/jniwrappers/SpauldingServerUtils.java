package com.prirolix.ecg.jniwrappers;

/**
 * Static native accessors for the application's server URLs. SetCurrentServerURL sets the server
 * the application uses. URLEncode encodes a single field to be appended to a URL, not a complete
 * URL.
 */
public class SpauldingServerUtils {
	/** This function gets the authentication URL for the application.
	 * @return current authentication URL for the application 
	 */
	public static native String GetAuthenticationURL();

	/**This function gets the create account URL for the application
	 * @return Create Account URL for application
	 */
	public static native String GetCreateAccountURL();

	/**This function gets the current Server URL for the application
	 * @return Server URL for the application
	 */
	public static native String GetCurrentServerURL();

	/**This function gets the Upload URL for the application being run
	 * @return the upload URL for the application
	 */
	public static native String GetCurrentUploadURL();

	/**This function gets the Reset Password URL for the application being run
	 * @return the Reset Password URL for the application
	 */
	public static native String GetResetPasswordURL();

	/** This function is used to get the site list URL of the
	 * server we are connected to
	 * @return	This function returns a string containing the site list URL of
	 * 			the server.
	 */
	public static native String GetSiteListURL();

	/** This function is used to set the server URL that the application will
	 * utilize.
	 * @param url The new URL of the server for the application to use
	 */
	public static native void SetCurrentServerURL(String url);

	/**This function performs a URL encoding on a string.
	 * @param field the field to be encoded
	 * @return a unicode string to be appended to some URL
	 */
	public static native String URLEncode(String field);
}
