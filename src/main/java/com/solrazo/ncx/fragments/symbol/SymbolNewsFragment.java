/*
 * Shows news for the selected security beneath a symbol snapshot. onCreateView first sets the news
 * list size on the activity. When online and a security id is selected, it starts an overview
 * lookup and adds a NewsListFragment in the same child transaction as the snapshot. The lookup's
 * answer in receiveObjectResponse becomes the activity's selected overview and refreshes the quote
 * time and the snapshot.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.fragments.news.NewsListFragment;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.List;

public class SymbolNewsFragment extends Fragment implements AsyncResponse {
	public final static String TAG = SymbolNewsFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		((MainActivity) getActivity()).setActionBarTitle(getString(R.string.SymbolNews_Title));
		((MainActivity) getActivity()).setNewsListRecordSize(50);

		View rootView = inflater.inflate(R.layout.symbol_news, container,
				false);

		SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.symbol_snapshot_fragment, ssFragment);

		// Offline, or with no selected security, neither the lookup nor the news list is added,
		// and the committed transaction holds only the snapshot.
		if (WebServiceUtil
				.isNetworkAvailable(getActivity())) {

			String securityId = ((MainActivity) getActivity()).getSelectedSecurityId();
			if (securityId != null) {
				SymbolOverview.getInstance()
						.findSecurityOverviewWithId(securityId, this);
				
				NewsListFragment newsFragment = new NewsListFragment();
				transaction.replace(R.id.symbol_news_fragment, newsFragment);
			}
		}

		transaction.commit();

		return rootView;
	}

	@Override
	public void receiveObjectResponse(MTraderDocument document) {
		if (document == null) {
			if (isAdded()) {
				StringDateUtil.displayApplicationError(getString(R.string.error_title),
						 getString(R.string.error_message),
						 getActivity());
			}
		} else {
			if (isAdded()) {
				SymbolOverview symbolOverview = (SymbolOverview) document;
				((MainActivity) getActivity())
						.setSelectedSymbolOverview(symbolOverview);

				View viewInfo = getView();
				// The view may already be destroyed by the time the answer arrives.
				if (viewInfo == null)
					return;

				TextView txtQuoteTime = (TextView) viewInfo
						.findViewById(R.id.quoteTime);
				String displayText = "Last Price : "
						+StringDateUtil.formatDateWithNewsDateFormat(symbolOverview.getLastPriceDttm());
				txtQuoteTime.setText(displayText);

				SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();

				// commitAllowingStateLoss avoids an IllegalStateException when this asynchronous
				// callback runs after the activity's state has been saved.
				transaction
						.replace(R.id.symbol_snapshot_fragment, ssFragment)
						.commitAllowingStateLoss();

			}

		}
	}

	@Override
	public void receiveListResponse(List listDocument) {
	}
}
