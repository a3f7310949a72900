package com.selmetia.listners;

/**
 * A BundleCallback under the name its fragments implement, so they can be handed to the adapters
 * that take a BundleCallback.
 */
public interface BundleHandler extends BundleCallback {
}
