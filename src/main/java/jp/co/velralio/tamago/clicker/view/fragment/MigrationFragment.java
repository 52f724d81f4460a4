/*
 * Shows a progress screen while existing data is migrated, and can switch it to a failure message
 * when there is not enough space. onCreateView stores the progress bar and message view in fields.
 * It must run before showInsufficientSpace, which uses both fields.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/*
 * This fragment shows the progress of migration of pre-existing data
 * to the current app version.
 */
public final class MigrationFragment extends Fragment {

	/*
	 * UI Variables
	 */
	ProgressBar progressBar;
	TextView messageView;
	
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {
    	
        // INFLATE THE LAYOUT
        View rootView = inflater.inflate(AppUtils.getLayoutId(getActivity(), 
        		"zclicker_fragment_dbmigration"), container, false);
        
        progressBar = (ProgressBar)rootView.findViewById(
                AppUtils.getViewId(getActivity(),
                "zclicker_migrationProgressBar"));
        
        messageView = (TextView)rootView.findViewById(AppUtils.getViewId(
                getActivity(), "zclicker_migrationTextView"));
        
        // The message text uses the app's custom font color.
        messageView.setTextColor(AppUtils.getCustomFontColor(getActivity()));
        
        return rootView;
    }
    
    /**
     * Displays an insufficient space message in the fragment.
     */
    public final void showInsufficientSpace() {
    	
    	// Hiding the bar leaves only the failure message on screen.
    	progressBar.setVisibility(View.GONE);
    	// The resource string is a format pattern filled with the double 1.0d, so its placeholder
    	// must take a floating value, for example %f or %s; an integer conversion such as %d would
    	// throw IllegalFormatConversionException.
    	String message = 
                String.format(
                getString(AppUtils.getStringId(getActivity(), 
                "zclicker_ids_lbl_migration_failed_insufficient_space")), 
                1.0d);
        messageView.setText(message);
    }
}
