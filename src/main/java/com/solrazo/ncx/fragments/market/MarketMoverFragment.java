/*
 * Shows market movers for one exchange through a child SecurityListFragment and lets the user
 * switch the mover filter. The filter is held as an index in selectedSymbolMoverType; the bottom
 * action sheet sets it and the button label, and updateDataForMovers turns it into arguments for a
 * new child list that replaces the current one. The exchange keeps its initial value throughout
 * this code.
 */
package com.solrazo.ncx.fragments.market;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.fragments.SecurityListFragment;
import com.solrazo.ncx.fragments.SecurityListFragment.MoverFilterType;
import com.solrazo.ncx.fragments.SecurityListFragment.ViewType;

public class MarketMoverFragment extends Fragment {
	
	public static final String TAG = MarketMoverFragment.class.getSimpleName();
	/**
	 * Filter index 0 to 4, in the order of the cases in updateDataForMovers; 0 selects
	 * MOST_ACTIVE.
	 */
	private Integer selectedSymbolMoverType = 0;
	/**
	 * Passed unchanged as the child's EXCHANGE argument; nothing here changes it.
	 */
	private String selectedExchange = "ZTE";
	private Button filterButton;

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.Movers_Title));

        // The child list is replaced, not added: a view created again (after a rotation) finds the
        // restored child in the container, and filter changes replace it too, keeping a single list.
        updateDataForMovers(true);
        
        View rootView = inflater.inflate(R.layout.market_movers , container, false);
        filterButton = (Button) rootView.findViewById(R.id.selectMarketMoverFilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSymbolMoveFilterActionSheet();
				
			}
		});
        return rootView;
	}
	
	/**
	 * Builds a new child list on each call; removeFragment picks replace over add, and every call
	 * shown passes true.
	 */
	private void updateDataForMovers(boolean removeFragment) {
		Fragment securityListFragment = new SecurityListFragment();
		Bundle args = new Bundle();
		// Values are stored as enum name strings, so the child receives strings rather than enum
		// constants.
		args.putSerializable(SecurityListFragment.VIEW_TYPE, ViewType.MARKET_MOVER.toString());
		args.putSerializable(SecurityListFragment.EXCHANGE, selectedExchange);
		// For example index 3 maps to TOP_VALUE_GAINER; an index outside 0 to 4 puts no
		// MOVER_FILTER_TYPE in the arguments.
		switch(selectedSymbolMoverType) {
			case 0: args.putSerializable(SecurityListFragment.MOVER_FILTER_TYPE, MoverFilterType.MOST_ACTIVE.toString());
					break;
			case 1: args.putSerializable(SecurityListFragment.MOVER_FILTER_TYPE, MoverFilterType.TOP_PERCENT_GAINER.toString());
					break;
			case 2: args.putSerializable(SecurityListFragment.MOVER_FILTER_TYPE, MoverFilterType.TOP_PERCENT_LOOSER.toString());
					break;
			case 3: args.putSerializable(SecurityListFragment.MOVER_FILTER_TYPE, MoverFilterType.TOP_VALUE_GAINER.toString());
					break;
			case 4: args.putSerializable(SecurityListFragment.MOVER_FILTER_TYPE, MoverFilterType.TOP_VALUE_LOOSER.toString());
					break;
		}
		securityListFragment.setArguments(args);
		
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		if(removeFragment) {
			fragmentTransaction.replace(R.id.security_list_fragment, securityListFragment);
			fragmentTransaction.commit();
		} else {
			fragmentTransaction.add(R.id.security_list_fragment, securityListFragment).commit();
		}
	}
	
	/**
	 * Each option dismisses the dialog first, then sets the index and the button label together
	 * and reloads, so the label matches the list shown; Cancel only dismisses and leaves the
	 * current list in place.
	 */
	public void showSymbolMoveFilterActionSheet() {
	    final Dialog myDialog = new Dialog(getActivity(), R.style.CustomTheme);
	    myDialog.setContentView(R.layout.market_movers_actionsheet);
	    
	    TextView mostActiveButton = (TextView)myDialog.findViewById(R.id.mostActive);  
	    mostActiveButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
                selectedSymbolMoverType = 0;
                filterButton.setText("Most Active");
                updateDataForMovers(true);
            }

	    });  
	    
	    TextView topPercentGainerButton = (TextView)myDialog.findViewById(R.id.topPercentGainer);  
	    topPercentGainerButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
                selectedSymbolMoverType = 1;
                filterButton.setText("Top Percent Gainer");
                updateDataForMovers(true);
            }

	    });  
	    
	    TextView topPercentLooserButton = (TextView)myDialog.findViewById(R.id.topPercentLooser);  
	    topPercentLooserButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
                selectedSymbolMoverType = 2;
                filterButton.setText("Top Percent Looser");
                updateDataForMovers(true);
            }

	    });  
	    
	    TextView topValueGainerButton = (TextView)myDialog.findViewById(R.id.topValueGainer);  
	    topValueGainerButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
                selectedSymbolMoverType = 3;
                filterButton.setText("Top Value Gainer");
                updateDataForMovers(true);
            }

	    }); 
	    
	    TextView topValueLooserButton = (TextView)myDialog.findViewById(R.id.topValueLooser);  
	    topValueLooserButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
                selectedSymbolMoverType = 4;
                filterButton.setText("Top Value Looser");
                updateDataForMovers(true);
            }

	    }); 
	    
	    TextView cancelButton = (TextView)myDialog.findViewById(R.id.cancel);  
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View view) {
                myDialog.dismiss();
            }

	    }); 
	 
	    // The width is set on the window attributes before show so the sheet spans the width
	    // MainActivity reports.
	    myDialog.getWindow().getAttributes().width = ((MainActivity)getActivity()).getWidth();
	    myDialog.show();
	    
	    // Gravity BOTTOM pins the sheet to the bottom edge of the screen.
	    Window window = myDialog.getWindow();
	    window.setGravity(Gravity.BOTTOM);
	}
}
