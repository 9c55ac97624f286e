/*
 * Holds two XML namespace URI strings as public static, non-final fields for shared lookup.
 */
package com.d.a.text;

public class NamespaceConstants {

	public static String pixluiNamespace = "http://schemas.android.com/apk/com.neopixl.pixlui";
	public static String androidNamespace = "http://schemas.android.com/apk/res/android";
}
