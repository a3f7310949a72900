package com.selmetia.listners;

public interface LifecycleListener extends ScrollStateListener {
    public void onStart2();
    public void onStop2();
}
