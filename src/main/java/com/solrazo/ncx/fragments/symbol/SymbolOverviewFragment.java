/*
 * Shows the detailed overview and a small chart for the selected security. onCreateView resolves
 * the selected security id to a Security and requests its overview and chart data by exchange and
 * name. With no selection it opens the symbol search screen instead. The answer in
 * receiveObjectResponse is stored on the activity, the snapshot child is replaced, each detail
 * field is filled and the chart page is drawn in a WebView.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.activity.SymbolSearchActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.io.IOException;
import java.util.List;

public class SymbolOverviewFragment extends Fragment implements AsyncResponse {
	public final static String TAG = SymbolOverviewFragment.class
			.getSimpleName();
	private ProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		((MainActivity) getActivity()).setActionBarTitle(getString(R.string.SymbolOverview_Title));

		View rootView = inflater.inflate(R.layout.symbol_overview, container,
				false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSO);
		mProgressBar.setVisibility(View.INVISIBLE);

		SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();

		// Committed at once, before the network check, so the snapshot child is present even when
		// offline.
		transaction.replace(R.id.symbol_snapshot_fragment, ssFragment).commit();

		// Offline, nothing is requested and the detail fields keep their layout defaults.
		if (WebServiceUtil
				.isNetworkAvailable(getActivity())) {

			String securityId = ((MainActivity) getActivity())
					.getSelectedSecurityId();
			if (securityId != null) {
				// The id is resolved through Security rather than through the activity's stored
				// overview; if no Security matches, no request is made and the spinner stays
				// hidden.
				Security security = Security.getInstance().findSecurityByObjectId(securityId);
				if (security != null){
					mProgressBar.setVisibility(View.VISIBLE);
					// This field list is shorter than the ones the chart screen sends, and it
					// feeds the single overview chart asset.
					SymbolOverview.getInstance()
						.findSecurityOverviewAndChartData(
							security.getExchange(), 
							security.getName(), 
							"d,c", 
							this);
				}
			} else {
				// take us to search screen to select a symbol
				Intent newIntent = new Intent(getActivity(),
						SymbolSearchActivity.class);
				// The extra carries this fragment's layout id, R.layout.symbol_overview, to
				// SymbolSearchActivity under DESTINATION_VIEW.
				newIntent.putExtra(Constants.DESTINATION_VIEW,
						R.layout.symbol_overview);

				startActivity(newIntent);
			}
		}

		return rootView;
	}

	@Override
	public void receiveObjectResponse(MTraderDocument document) {

		// Hides the spinner before the isAdded checks so it clears whatever the outcome; a null
		// document is reported with the generic error dialog.
		mProgressBar.setVisibility(View.INVISIBLE);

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

				SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();

				// commitAllowingStateLoss is used because the response may arrive after the
				// activity's state has been saved, when commit() would throw.
				transaction
						.replace(R.id.symbol_snapshot_fragment, ssFragment)
						.commitAllowingStateLoss();

				View viewInfo = getView();
				if (viewInfo == null)
					return;

				// The view ids do not name their contents: each TextView shows the overview value
				// set on it below. Prices are shown to two decimals and bid and ask sizes to none.
				TextView txtBestBid = (TextView) viewInfo
						.findViewById(R.id.index1Volume);
				txtBestBid.setText(StringDateUtil
						.formatNumberTo2DP(symbolOverview.getBestBid()));

				TextView txtBidSize = (TextView) viewInfo
						.findViewById(R.id.index3Volume);
				txtBidSize.setText(StringDateUtil.formatNumberTo0DP(symbolOverview
						.getBidSize()));

				TextView txtBestAsk = (TextView) viewInfo
						.findViewById(R.id.bestAsk);
				txtBestAsk.setText(StringDateUtil.formatNumberTo2DP(symbolOverview
						.getBestAsk()));

				TextView txtBestAskQty = (TextView) viewInfo
						.findViewById(R.id.bestAskQty);
				txtBestAskQty.setText(StringDateUtil.formatNumberTo0DP(symbolOverview
						.getAskSize()));

				TextView txtLowPrice = (TextView) viewInfo
						.findViewById(R.id.lowPrice);
				txtLowPrice.setText(StringDateUtil
						.formatNumberTo2DP(symbolOverview.getTodaysLow()));

				TextView txtHighPrice = (TextView) viewInfo
						.findViewById(R.id.highPrice);
				txtHighPrice.setText(StringDateUtil
						.formatNumberTo2DP(symbolOverview.getTodaysHigh()));

				TextView tx52WeekHighPrice = (TextView) viewInfo
						.findViewById(R.id.y52HighPrice);
				tx52WeekHighPrice.setText(StringDateUtil
						.formatNumberTo2DP(symbolOverview.getY52WeekHigh()));

				TextView tx52WeekLowPrice = (TextView) viewInfo
						.findViewById(R.id.y52LowPrice);
				tx52WeekLowPrice.setText(StringDateUtil
						.formatNumberTo2DP(symbolOverview.getY52WeekLow()));

				TextView txtContracts = (TextView) viewInfo
						.findViewById(R.id.marketCap);
				txtContracts.setText(StringDateUtil
						.getBigNumber(symbolOverview.getTotalContracts()));

				TextView txtExpiryDate = (TextView) viewInfo
						.findViewById(R.id.priceEarnings);
				txtExpiryDate.setText(StringDateUtil
						.formatDateWithAppDateFormat(symbolOverview.getExpirationDate()));

				TextView txtSettlement = (TextView) viewInfo
						.findViewById(R.id.earningsPerShare);
				// A null settlement type is shown as Physical.
				txtSettlement
						.setText(symbolOverview.getSettlementType() == null ? "Physical"
								: symbolOverview.getSettlementType());

				TextView txtIssueDate = (TextView) viewInfo
						.findViewById(R.id.dividendYield);
				txtIssueDate
						.setText(StringDateUtil.formatDateWithAppDateFormat(symbolOverview
								.getIssueDate()));

				TextView txtQuoteTime = (TextView) viewInfo
						.findViewById(R.id.quoteTime);
				String displayText = "Last Price : "
						+ StringDateUtil.formatDateWithNewsDateFormat(symbolOverview
								.getLastPriceDttm());
				txtQuoteTime.setText(displayText);

				if (symbolOverview.getChartData() != null) {
					WebView myWebView = (WebView) getView().findViewById(
							R.id.symbol_overview_graph);
					WebSettings webSettings = myWebView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					try {
						String data = StringDateUtil
								.streamToString(getResources().getAssets()
										.open("symbol-overview-chart.html"));
						data = data.replace("__symbol__",
								symbolOverview.getSymbol());
						data = data.replace("__series__",
								symbolOverview.getChartData());

						myWebView.loadDataWithBaseURL("file:///android_asset/",
								data, "text/html", "UTF-8", null);
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}

	}

	@Override
	public void receiveListResponse(List listDocument) {
	}
}
