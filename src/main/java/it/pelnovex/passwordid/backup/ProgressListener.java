/*
 * Receives export progress: onStart once, onStep and onCount for each table, and onTotal at the
 * end.
 */
package it.pelnovex.passwordid.backup;

public interface ProgressListener {
	
	void onStart (String label);

	void onTotal (String total);

	void onCount (String delta);
	
	void onStep (String step);

}
