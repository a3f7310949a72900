/*
 * Input to ContactSync.createContact; a null field skips its data row.
 */
package com.selmetia.contacts;

public class ContactRecord {
    public String name;
    public String number;
}
