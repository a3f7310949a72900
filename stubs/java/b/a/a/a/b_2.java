/*
 * stubs/: plain stand-in of the crash-reporting kit's starter, which is not available here: it does
 * nothing.
 */
package b.a.a.a;

import android.content.Context;

import com.a.a.h;

public class b_2 {

	/**
	 * Would start the crash-reporting kits for the app; does nothing.
	 */
	public static void a(Context context, h... kits) {
	}
}
