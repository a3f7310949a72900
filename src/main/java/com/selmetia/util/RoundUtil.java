/*
 * Rounds a decimal string to cents with a floor of 1. For example, 12.3456 gives 12.35, while
 * 0.004, null or unparsable text give 1.0.
 */
package com.selmetia.util;

public class RoundUtil {
	
	public static double roundToCents(String value) {
		double price = 1.0;
		try {
			price = Double.parseDouble(value);
			price *= 100;
			price = (double) Math.round(price);
			price /= 100;
	
			if(price < 1) {
				price = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return price;
	}
}
