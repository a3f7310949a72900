/*
 * stubs/: the image chooser library's VideoChooserListener, under the short name the app's code uses
 * (com.b.a.a.h): a(d) = onVideoChosen, c_(String) = onError.
 */
package com.b.a.a;

public interface h {

	void a(d video);

	void c_(String reason);
}
