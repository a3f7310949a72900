/*
 * stubs/: plain stand-in of the crash-reporting kit's crash reporter, which is not available here:
 * it does nothing.
 */
package com.a.a;

public class h {
}
