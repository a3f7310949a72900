package com.selmetia.listners;

/**
 * Told of a list's scrolling: onStop2 while it scrolls, onStart2 when it comes to rest. Every
 * LifecycleListener is one.
 */
public interface ScrollStateListener {
    public void onStart2();
    public void onStop2();
}
