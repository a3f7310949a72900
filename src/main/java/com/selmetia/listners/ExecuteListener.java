/*
 * Single-method callback with no arguments and no result, run through execute.
 */
package com.selmetia.listners;

public interface ExecuteListener {
	void execute();
}
