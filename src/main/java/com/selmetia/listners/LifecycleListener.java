package com.selmetia.listners;

/**
 * Told of a list's scrolling: onScrolling while it scrolls, onScrollIdle when it comes to rest.
 */
public interface LifecycleListener {
    public void onScrollIdle();
    public void onScrolling();
}
