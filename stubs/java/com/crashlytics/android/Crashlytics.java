/*
 * stubs/: plain stand-in of the crash-reporting kit's crash reporter (Crashlytics), which is not
 * available here: it does nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
