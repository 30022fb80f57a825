/*
 * Pairs an Android Bitmap with a label string, both kept in public mutable fields.
 */
package it.pelnovex.passwordid.backup;

import android.graphics.Bitmap;

public final class LabeledBitmap {
	public LabeledBitmap(final Bitmap bmp, final String label) {
		this.bitmap = bmp;
		this.label = label;
	}

	public Bitmap bitmap;
	public String label;
}
