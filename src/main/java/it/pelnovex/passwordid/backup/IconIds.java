/*
 * Returns the resource id at index in the image_ids array, or 0 when that entry is undefined.
 */
package it.pelnovex.passwordid.backup;

import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwords.R;

public final class IconIds {
	
	public static int getIconResourceId(int index) {
        return PasswordID.getAppContext().getResources().obtainTypedArray(R.array.image_ids).getResourceId(index, 0);
	}

}
