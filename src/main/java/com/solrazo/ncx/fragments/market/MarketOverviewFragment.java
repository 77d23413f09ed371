/*
 * Displays the index overview by placing a child SecurityListFragment with the INDEX_OVERVIEW view
 * type and returning the market_overview layout.
 */
package com.solrazo.ncx.fragments.market;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.fragments.SecurityListFragment;
import com.solrazo.ncx.fragments.SecurityListFragment.ViewType;

public class MarketOverviewFragment extends Fragment  {
	
	public static final String TAG = MarketOverviewFragment.class.getSimpleName();
	
	
	@SuppressLint("InflateParams")
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.MarketOverview_Title));
        
		// A new child is built on every view creation, with only VIEW_TYPE set.
		Fragment securityListFragment = new SecurityListFragment();
        Bundle args = new Bundle();
    	args.putSerializable(SecurityListFragment.VIEW_TYPE, ViewType.INDEX_OVERVIEW.toString());
        securityListFragment.setArguments(args);
		
        // Replace keeps a single child list when the view is built again; the commit runs after
        // the layout below is returned.
        getChildFragmentManager().beginTransaction().replace(R.id.security_list_fragment, securityListFragment).commit();
		
        return inflater.inflate(R.layout.market_overview , container, false);
	}
	
}
