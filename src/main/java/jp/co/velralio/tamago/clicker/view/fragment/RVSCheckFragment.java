/*
 * Inflates the server-check layout and colors its text view with the app's custom font color.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.util.AppUtils;

public final class RVSCheckFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(AppUtils.getLayoutId(getActivity(),
			"zclicker_fragment_rvsservercheck"), container, false);
		
		TextView tv = (TextView) view.findViewById(AppUtils.getViewId(getActivity(),
				"zclicker_rvsServerCheckTextView"));
		tv.setTextColor(AppUtils.getCustomFontColor(getActivity()));
		
		return view;
	}
}
