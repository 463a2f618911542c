/*
 * Holds a shared date pattern and a marker string for null values.
 */
package org.dalrolio.enrich.auth;

public class TotemUtils {
	
	static String dateFormat = "dd/MM/yyyy HH:mm";
	public static String NULL_VALUE = "###NULL_VALUE###" ;
	
	public static String getDateFormat() {
		return dateFormat;
	}
}
