/*
 * Supplies an empty string to callers needing a default text value.
 */
package com.selmetia.util;

public class DefaultValues
{
	public static String getEmptyString()
	{
		return "";
	}
}
