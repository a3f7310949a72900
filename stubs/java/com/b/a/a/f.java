/*
 * stubs/: the image chooser library's ImageChooserListener, under the short name the app's code uses
 * (com.b.a.a.f): a(b_2) = onImageChosen, c_(String) = onError.
 */
package com.b.a.a;

public interface f {

	void a(b_2 image);

	void c_(String reason);
}
