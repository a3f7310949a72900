/*
 * Handles a tap in SharePostFragment's pick dialog by starting an ImageChooserManager for the
 * camera (294) or the gallery (291). It writes the request code and the chooser into the
 * fragment's package-private fields and registers the fragment as the chooser's listener. The
 * fragment uses those fields to route the result and to rebuild the chooser when it has none.
 * Exceptions from choose() are only logged, and any other index does nothing.
 */
package com.selmetia.fragments;

import android.content.DialogInterface;

import com.kbeanie.imagechooser.api.ImageChooserManager;

class SharePostOptionsListener implements DialogInterface.OnClickListener {
    final SharePostFragment fragment;

    SharePostOptionsListener(SharePostFragment sharePostFragment) {
        this.fragment = sharePostFragment;
    }

    // which follows the pick options order: 0 camera, 1 gallery
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Saved before choose() so onActivityResult and initImagePicker see the code of this
            // pick.
            this.fragment.requestCode = 294;
            this.fragment.imagePicker = new ImageChooserManager(this.fragment, 294);
            this.fragment.imagePicker.setImageChooserListener(this.fragment);
            try {
                // imagePath is set only by the crop's result; the chooser keeps its own path.
                this.fragment.imagePicker.choose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (which == 1) {
            this.fragment.requestCode = 291;
            this.fragment.imagePicker = new ImageChooserManager(this.fragment, 291);
            this.fragment.imagePicker.setImageChooserListener(this.fragment);
            try {
                this.fragment.imagePicker.choose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
