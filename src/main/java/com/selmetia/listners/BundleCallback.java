/*
 * Single-method callback that hands an Android Bundle to its implementer.
 */
package com.selmetia.listners;

import android.os.Bundle;

public interface BundleCallback {
    void handleBundle(Bundle bundle);
}
