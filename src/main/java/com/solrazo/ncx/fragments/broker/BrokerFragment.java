/*
 * Shows a list of brokers and lets the user pick one. onCreateView starts a lookup of the cached
 * broker list when the network is available, passing this fragment as the callback, and reads the
 * previously chosen broker id from the user settings. receiveListResponse then hides the spinner
 * and shows an error, an empty message or the filled adapter. Tapping a row records that broker as
 * current, stores its id and pops this fragment off the back stack.
 */
package com.solrazo.ncx.fragments.broker;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.List;

public class BrokerFragment extends ListFragment implements
		AsyncResponse {
	
	private ProgressBar mProgressBar;
	public static final String TAG = BrokerFragment.class.getSimpleName();
	private List<Broker> brokerList;
	/**
	 * Id of the broker chosen last time, or null when none is stored; the adapter compares each
	 * row's id against it when the row is drawn.
	 */
	private String currentBrokerId = null;

	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.Brokers_Title));
        View rootView = inflater.inflate(R.layout.broker_fragment , container, false);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBarBroker);
        
		// Without a network the spinner stays hidden and no lookup starts, so this method sets no
		// adapter.
		if(WebServiceUtil.isNetworkAvailable(getActivity())) {
	        mProgressBar.setVisibility(View.VISIBLE);
	        
			Broker.getInstance().findCachedBrokerList(this);
		}
	    
        // The "BrokerID" saved by onListItemClick decides which row shows
        // the selection image.
        SharedPreferences userPreferences = getActivity().getSharedPreferences(Constants.USER_INFO_SETTINGS, Context.MODE_PRIVATE);
    	if(userPreferences != null) {
    		if(userPreferences.contains(Constants.USER_INFO_BROKER_ID)) {
    			currentBrokerId = userPreferences.getString(Constants.USER_INFO_BROKER_ID, null);
    		}
    	}
        
        return rootView;
        
	}

	
	/**
	 * Called only for a null result: shows the application error dialog and puts the no-records
	 * text in the list's empty view.
	 */
	private void displayError() {
		StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
		TextView emptyView = (TextView)getListView().getEmptyView();
		emptyView.setText(getString(R.string.no_records_found));
	}
	
	/**
	 * Callback for the broker lookup. The isAdded checks skip all view work when the fragment is
	 * no longer attached by the time the result arrives, since getString and getListView need an
	 * attached fragment.
	 */
	public void receiveListResponse(List results) {
		mProgressBar.setVisibility(View.INVISIBLE);
		if(results == null) {
			if(isAdded()) {
				displayError();
			}
		} else {
			if(isAdded()) {
				// An empty list gets the no-records text, not the error dialog.
				if(results.size() == 0) {
					TextView emptyView = (TextView)getListView().getEmptyView();
					emptyView.setText(getString(R.string.no_records_found));
				} else {
					// Kept so onListItemClick can map a row position back to its Broker; the
					// adapter adds the same list in order, so positions line up.
					brokerList = results;
					if (isAdded()) {
						setListAdapter(new BrokerListAdapter(getActivity(), R.layout.broker_list, brokerList));
					}
				}
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final Broker broker = brokerList.get(position);
		
		// Sets the choice on the shared Broker instance and then persists its id, so the next
		// onCreateView marks this row as selected.
		Broker.getInstance().setCurrentBroker(broker);

		SharedPreferences userPreferences = getActivity().getSharedPreferences(Constants.USER_INFO_SETTINGS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = userPreferences.edit();
    	
    	editor.putString(Constants.USER_INFO_BROKER_ID, broker.getBrokerId());
    	// commit writes synchronously, so the id is stored before popBackStack leaves this screen.
    	editor.commit();
    	
		getFragmentManager().popBackStack();
	}
	public void receiveObjectResponse(MTraderDocument trader)
	{}

	/**
	 * Row adapter built from the broker list; a null list gives an empty adapter.
	 */
	private class BrokerListAdapter extends ArrayAdapter<Broker> {
		private int layoutResourceId;
	 
		public BrokerListAdapter(Context context, int layoutResourceId,
				List<Broker> data) {
			super(context,layoutResourceId);
			this.layoutResourceId = layoutResourceId;
			if(data != null) {
				addAll(data);
			}
		}
	 
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Broker broker = getItem(position);
			View row = convertView;
			// A recycled row is reused as is; only a fresh row is inflated, with no parent, hence
			// the lint suppression.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, null);
			}
			row.setMinimumHeight(25);			
			TextView label = (TextView) row.findViewById(R.id.brokerLabel);
			TextView address = (TextView) row.findViewById(R.id.brokerAddress);
			TextView location = (TextView) row.findViewById(R.id.brokerLocation);
			TextView emailAddress = (TextView) row.findViewById(R.id.brokerEmailAddress);
			TextView phone = (TextView) row.findViewById(R.id.brokerPhone);
			TextView webSite = (TextView) row.findViewById(R.id.brokerWebSite);
			ImageView selectedBroker = (ImageView) row.findViewById(R.id.selectedBroker);
			
			label.setText(broker.getLabel());
			address.setText(StringDateUtil.nullSafeGet(broker.getPrimaryAddress1()));
			location.setText("");
			emailAddress.setText(StringDateUtil.nullSafeGet(broker.getEmailAddress1()));
			phone.setText(StringDateUtil.nullSafeGet(broker.getOfficePhone()));
			webSite.setText(StringDateUtil.isValidString(broker.getWebSite())?broker.getWebSite():"");
			
			// Each row sets the image to visible or invisible, because a recycled row may still
			// carry the mark of the broker it showed before.
			if (currentBrokerId != null && broker.getBrokerId().equals(currentBrokerId)) {
				selectedBroker.setVisibility(View.VISIBLE);
			} else {
				selectedBroker.setVisibility(View.INVISIBLE);
			}
			
			return row;
		}
	}
}
