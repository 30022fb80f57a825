/*
 * Base fragment that carries the session password and the options menu flag across instance state
 * saves.
 */
package it.pelnovex.passwordid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

public class BaseFragment extends Fragment {

    @Override
    public void onDetach() {
            super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("password", FingerprintSessionManager.getSessionManager().password);
            outState.putBoolean("hasOptionsMenu", this.hasOptionsMenu());
    }

    /**
     * Subclasses call this when creating their view; the saved password is restored only when the
     * session has none, so a current value is not overwritten, while the menu flag is restored
     * whenever a bundle exists.
     */
    public void onRestoreCreateView(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                    if (FingerprintSessionManager.getSessionManager().password == null || "".equals(FingerprintSessionManager.getSessionManager().password)){
                    FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");}
                    setHasOptionsMenu(savedInstanceState.getBoolean("hasOptionsMenu"));

            } // else, this fragment is being created anew
    }

    protected void updateMenu(Menu menu){

    }
    
	@Override
	public void onStart() {
		super.onStart();
	}

}
