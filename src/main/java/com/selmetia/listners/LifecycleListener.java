package com.selmetia.listners;

public interface LifecycleListener {
    public void onStart2();
    public void onStop2();
}
