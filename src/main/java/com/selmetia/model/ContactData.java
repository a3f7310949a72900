/*
 * Mutable contact record with name, dial code and country code, enabled by default.
 */
package com.selmetia.model;

public class ContactData {
	public String name = "";
	public String dialCode = "";
	public String countryCode = "";
	public boolean enabled = true;
}
