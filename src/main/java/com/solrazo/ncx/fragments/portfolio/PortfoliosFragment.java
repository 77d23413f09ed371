/*
 * Shows the current broker's portfolios in a spinner and, for the chosen one, a summary of its
 * value and gain plus a list of its holdings. Loading runs as three asynchronous steps chained
 * through AsyncResponse callbacks. GetFirmPortfolios fetches the portfolios and picks the first,
 * GetPortfolioHoldings fetches that portfolio's holdings and then asks for their security
 * overviews, and the fragment's own receiveListResponse turns those overviews into totals and the
 * list adapter. The steps share selectedPortfolio, portfolioList and symbolOverviewMap, and each
 * new spinner selection restarts the chain from the holdings step. Each callback hides the
 * progress bar first, then shows an error on a null result, and does the rest only while the
 * fragment is still added.
 */
package com.solrazo.ncx.fragments.portfolio;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.ebroker.Portfolio;
import com.solrazo.ncx.domain.ebroker.PortfolioHolding;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the final handler of the chain: it receives the overview list that GetPortfolioHoldings
 * requests on its behalf, and ignores single-object responses.
 */
public class PortfoliosFragment extends ListFragment implements AsyncResponse {

	public static final String TAG = PortfoliosFragment.class.getSimpleName();
	
	/**
	 * Assigned only when a user is signed in; the requests that use it are started here only under
	 * that same check.
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Set to the first portfolio when the portfolios load and replaced on each spinner selection;
	 * its holdings list is filled in when the holdings response arrives.
	 */
	private Portfolio selectedPortfolio;
	
	/**
	 * Holds the portfolios in the same order as the spinner labels.
	 */
	private List<Portfolio> portfolioList;
	
	/**
	 * Assigned after the portfolio request is started; GetFirmPortfolios reads it when that
	 * response arrives, so it must be set by then.
	 */
	private Spinner portfolio;
	
	/**
	 * Shared by the totals, the rows and the click handler, keyed by security id. Entries are
	 * added on every overview response and never removed, so overviews from earlier portfolios
	 * stay, and a later overview with the same id replaces the earlier one.
	 */
	private Map<String, SymbolOverview> symbolOverviewMap = new HashMap<String, SymbolOverview>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    ((MainActivity)(getActivity())).setActionBarTitle(getString(R.string.Portfolio_Title));
		View view = inflater.inflate(R.layout.portfolios_fragment, container, false);
		
		// Without a signed-in user nothing is requested and the progress bar field stays
		// unassigned.
		if(Client.getInstance().currentUser()!=null) {
			
			mProgressBar	= (ProgressBar) view.findViewById(R.id.progressBarPortfolio);
			
			// With no network the portfolios are not requested, so the spinner gets no adapter and
			// the list stays empty.
			if(WebServiceUtil.isNetworkAvailable(getActivity())) {
				
				new GetFirmPortfolios().execute();
			}
		}
			
		((MainActivity)getActivity()).verifyUserStatus();
		
		portfolio = (Spinner)view.findViewById(R.id.selectedPortfolio);
		return view;
	}
	
	/**
	 * Starts the holdings step for selectedPortfolio, and does nothing while no portfolio is
	 * selected or the network is down. Passing the fragment as the handler routes the later
	 * overview response to this class's receiveListResponse.
	 */
	public void loadPortfolioHoldings() {
		
		if(selectedPortfolio!=null && WebServiceUtil.isNetworkAvailable(getActivity())) {
			
			mProgressBar.setVisibility(View.VISIBLE);
			new GetPortfolioHoldings(this).execute();
		}
	}
	
	/**************************************************************************************************************************************************************
	 * Loads the holdings of the selected portfolio, then requests the overviews of their securities
	 **************************************************************************************************************************************************************/
	private class GetPortfolioHoldings implements AsyncResponse {
		
		/**
		 * Handler given to the overview request only; the holdings request always answers to this
		 * object itself.
		 */
		private AsyncResponse responseHandler;
		
		public GetPortfolioHoldings() {
			responseHandler = this;
		}
		
		public GetPortfolioHoldings(AsyncResponse responseHandler) {
			this.responseHandler = responseHandler;
		}
		
		public void execute() {
			
			Portfolio portfolio = Portfolio.getInstance();
			
			mProgressBar.setVisibility(View.VISIBLE);
			// Requires selectedPortfolio to be non-null, which loadPortfolioHoldings checks before
			// creating this object.
			portfolio.findHoldingsForPortfolioWithId(selectedPortfolio.getObjectId().longValue(), this);
		}

		@Override
		public void receiveObjectResponse(MTraderDocument object) {}

		@Override
		public void receiveListResponse(List results) {
			
			mProgressBar.setVisibility(View.INVISIBLE);
			// A null list marks a failed request. The isAdded checks guard getString and
			// getListView, which need the fragment attached to an activity.
			if(results==null) {
				
				if(isAdded()) displayError();
			}
			else if(isAdded()) {
				
				// Stores the holdings on the portfolio so the fragment's receiveListResponse can
				// read them once the overviews come back.
				selectedPortfolio.setPortfolioHoldings(results);
				SymbolOverview overview = SymbolOverview.getInstance();
				
				List<Object> secIds = new ArrayList<Object>();
				// An empty holdings list only sets the empty text; the overview request below is
				// still made, with an empty id array.
				if(results.size()==0) {
					
					((TextView)getListView().getEmptyView()).setText(getString(R.string.no_records_found));
				}
				else {
					
					for(PortfolioHolding holding : selectedPortfolio.getPortfolioHoldings()) {
						
						// The request uses each holding's getMdsSecurityObjectId, while the
						// results are later matched back to holdings through getSecurityId.
						secIds.add(holding.getMdsSecurityObjectId());
					}
				}
				
				Object[] secIdsArr		= secIds.toArray();
				// Joins all ids into one string, so a single request covers every holding.
				String   secIdsString	= StringDateUtil.getStringSequence(secIdsArr);
				overview.findSecurityOverviewWithIdList(secIdsString, responseHandler);
			}
		}
	}
	
	/**
	 * Reports the failure through displayApplicationError and sets the empty-list text; callers
	 * check isAdded first because both steps need an attached fragment.
	 */
	private void displayError() {
		StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
		((TextView)getListView().getEmptyView()).setText(getString(R.string.no_records_found));
	}
	
	/**************************************************************************************************************************************************************
	 * Receives the security overviews of the holdings and fills in the portfolio summary and the holdings list.
	 **************************************************************************************************************************************************************/
	@Override
	public void receiveListResponse(List results) {
		
		mProgressBar.setVisibility(View.INVISIBLE);
		if(results==null) {
			
			if(isAdded()) displayError();
		}
		else if(isAdded()) {
			
			// The unchecked cast assumes the overview response holds only SymbolOverview items.
			for(SymbolOverview overview : (List<SymbolOverview>)results) {
				
				symbolOverviewMap.put(overview.getSecurityId(), overview);
			}
			
			// An empty overview list only sets the empty text; the totals and adapter are still
			// built below, with market value used wherever the map has no overview.
			if(results.size()==0) {
				
				((TextView)getListView().getEmptyView()).setText(getString(R.string.no_records_found));
			}
			
			// For a single holding of 100 units with last price 12.50 and cost basis 10, the value
			// is 1250 and the cost 1000, giving a gain of 250 and a gain percent of 25.
			double totalValue	= 0, totalCost = 0;
			double gain			= 0, holdingValue;
			for(PortfolioHolding holding : selectedPortfolio.getPortfolioHoldings()) {
				
				SymbolOverview symbol = symbolOverviewMap.get(holding.getSecurityId()); 
				
				// With no overview, no last price, or a last price of zero or less, the holding's
				// market value is used as the per-unit price.
				if(symbol==null || symbol.getLastPrice()==null || symbol.getLastPrice()<=0) {
					
					holdingValue		= holding.getMarketValue() * holding.getQuantityHeld();
				}
				else {
					
					holdingValue		= symbol.getLastPrice() * holding.getQuantityHeld();
				}
				
				totalValue	+= holdingValue;
				// Cost is always cost basis times quantity, whatever price the value used.
				totalCost	+= holding.getCostBasis() * holding.getQuantityHeld();
			}
			
			gain				= totalValue - totalCost;
			// A total cost of zero or less shows 0 percent instead of dividing by it.
			double gainPercent	= (totalCost>0)?(gain/totalCost)*100:0.00;
			
			// The headline figure adds available cash to the holdings value, while the gain and
			// percent cover holdings only.
			double portfolioTotal = totalValue + selectedPortfolio.getAvailableCash();
			
			TextView portfolioValue	= (TextView)getView().findViewById(R.id.portfolioValue);
			TextView availableCash	= (TextView)getView().findViewById(R.id.availableCash);
			TextView availableCredit= (TextView)getView().findViewById(R.id.avialableCredit);
			TextView totalGain		= (TextView)getView().findViewById(R.id.totalGain);
			
			portfolioValue.setText(selectedPortfolio.getCurrency() + " " + StringDateUtil.formatNumberTo2DP(portfolioTotal));
			availableCash.setText(StringDateUtil.formatNumberTo2DP(selectedPortfolio.getAvailableCash()));
			availableCredit.setText(StringDateUtil.formatNumberTo2DP(selectedPortfolio.getAvailableCredit()));
			totalGain.setText(StringDateUtil.formatNumberTo2DP(gain) + " (" + StringDateUtil.formatNumberTo2DP(gainPercent) + "%)");
			// Colour follows the sign of the money gain, which matches the sign of the percent
			// whenever total cost is positive.
			if(gain>0) {
				
				totalGain.setTextColor(getResources().getColor(R.color.symbol_gain));
			}
			else if(gain<0) {
				
				totalGain.setTextColor(getResources().getColor(R.color.symbol_loss));
			}
			else {
				
				totalGain.setTextColor(getResources().getColor(R.color.symbol_unchanged_black));
			}
			
			// The adapter keeps its own copy of the holdings, which onListItemClick and getView read.
			setListAdapter(new PortfolioHoldingListAdapter(PortfoliosFragment.this.getActivity(), R.layout.portfolio_security_list, selectedPortfolio.getPortfolioHoldings()));			
		}
	}
	
	/**************************************************************************************************************************************************************
	 * Called when an item of the list is clicked.
	 **************************************************************************************************************************************************************/
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position indexes the adapter's holdings, which stay those of the rows on screen.
		PortfolioHolding holding	= (PortfolioHolding)getListAdapter().getItem(position);
		// Null when no overview was received for this holding, and that null is passed on to the
		// activity as it is.
		SymbolOverview symbol		= symbolOverviewMap.get(holding.getSecurityId());
		
		MainActivity mainActivity	= (MainActivity)getActivity();
		
		mainActivity.setSelectedSecurityId(holding.getSecurityId());
		mainActivity.setSelectedSymbolOverview(symbol);
		
		// The selected security and overview are set on the activity before it is asked to display
		// view 4.
		mainActivity.displayView(4);
	}

	@Override
	public void receiveObjectResponse(MTraderDocument object) {}

	/**************************************************************************************************************************************************************
	 * Custom adapter for Portfolio Holdings List.
	 **************************************************************************************************************************************************************/
	private class PortfolioHoldingListAdapter extends ArrayAdapter<PortfolioHolding> {
		
		/**
		 * Layout inflated for each new row.
		 */
		private int layoutResourceId;
			
		public PortfolioHoldingListAdapter(Context context, int layoutResourceId, List<PortfolioHolding> holdings) {
			// No list is passed to super, so addAll fills the adapter's own storage; a null
			// holdings list leaves the adapter empty.
			super(context, layoutResourceId);
			this.layoutResourceId = layoutResourceId;
			if(holdings!=null) {
				addAll(holdings);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row				= convertView;
			PortfolioHolding holding 	= getItem(position);
			
			// Recycled rows from convertView are reused, and only new rows are inflated; inflating
			// with a null parent skips the parent's layout parameters.
			if(row==null) {
			
				LayoutInflater inflater	= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row						= inflater.inflate(layoutResourceId, null);
			}
			
			// The overview is looked up through the adapter's own item, so a row stays matched to its
			// holding after another portfolio is selected.
			SymbolOverview symbol				= symbolOverviewMap.get(holding.getSecurityId());
			// Rows are filled in only when an overview exists for the holding.
			if(symbol!=null) {
				
				TextView portfolioSymbol	= (TextView)row.findViewById(R.id.portfolioSymbol);
				TextView portfolioValue		= (TextView)row.findViewById(R.id.portfolioValue);
				TextView portfolioLast		= (TextView)row.findViewById(R.id.portfolioLastPrice);
				TextView portfolioCurrVal	= (TextView)row.findViewById(R.id.portfolioCurrValue);
				TextView portfolioGain		= (TextView)row.findViewById(R.id.portfolioGain);
				
				portfolioSymbol.setText(holding.getSecurityName());
				portfolioValue.setText(StringDateUtil.formatNumber(holding.getQuantityHeld(), 0));
				// Falls back to the holding's market value when there is no positive last price,
				// the same rule the totals use.
				if(symbol.getLastPrice()!=null && symbol.getLastPrice()>0) {
					
					portfolioLast.setText(StringDateUtil.formatNumberTo2DP(symbol.getLastPrice()));
				}
				else {
					
					portfolioLast.setText(StringDateUtil.formatNumberTo2DP(holding.getMarketValue()));
				}
				
				// The row gain is per unit, price minus cost basis, as a percent of cost basis.
				// With last price 12.50 and cost basis 10 it shows 25.00%, and a cost basis of
				// zero or less shows 0.
				double gain = 0;
				if(symbol.getLastPrice()!=null && symbol.getLastPrice()>0) {
					
					portfolioCurrVal.setText(StringDateUtil.formatNumberTo2DP(holding.getQuantityHeld() * symbol.getLastPrice()));
					gain = (symbol.getLastPrice() - holding.getCostBasis());
				}
				else {
					
					portfolioCurrVal.setText(StringDateUtil.formatNumberTo2DP(holding.getQuantityHeld() * holding.getMarketValue()));
					gain = (holding.getMarketValue() - holding.getCostBasis());
				}
				
				gain = (holding.getCostBasis()>0)?(gain/holding.getCostBasis())*100:0.00;
				portfolioGain.setText(StringDateUtil.formatNumberTo2DP(gain) + "%");
				
				// Colour follows the sign of the percent.
				if(gain>0){
					
					portfolioGain.setTextColor(PortfoliosFragment.this.getResources().getColor(R.color.symbol_gain));
				}
				else if(gain<0){
					
					portfolioGain.setTextColor(PortfoliosFragment.this.getResources().getColor(R.color.symbol_loss));
				}
				else {
					
					portfolioGain.setTextColor(getResources().getColor(R.color.symbol_unchanged_black));
				}
			}
			
			return row;
		}	
	}
	
	/**************************************************************************************************************************************************************
	 * Loads the portfolios of the current broker into the portfolio spinner.
	 **************************************************************************************************************************************************************/
	private class GetFirmPortfolios implements AsyncResponse {

		/**************************************************************************************************************************************************************
		 * Requests the portfolios of the current broker
		 **************************************************************************************************************************************************************/
		public void execute() {
			
			Portfolio portfolio = Portfolio.getInstance();
			
			mProgressBar.setVisibility(View.VISIBLE);
			// Requests the current broker's portfolios, with this object as the callback.
			portfolio.findFirmPortfoliosWithObjectId(Broker.getInstance().currentBroker().getObjectId(), this);
		}

		@Override
		public void receiveObjectResponse(MTraderDocument object) {}

		@SuppressWarnings("unchecked")
		@Override
		public void receiveListResponse(List results) {
			
			mProgressBar.setVisibility(View.INVISIBLE);
			
			if(results==null) {
				
				if(isAdded()) displayError();
			}
			else if(isAdded()) {
				
				// With no portfolios the spinner gets no adapter and no holdings are ever
				// requested.
				if(results.size()==0) {
					
					((TextView)getListView().getEmptyView()).setText(getString(R.string.no_records_found));
				}
				else {
					
					portfolioList    = (List<Portfolio>)results;
					if(portfolioList.size()>0) {
						
						// The first portfolio is chosen by default, and its holdings are loaded at
						// the end of this branch.
						selectedPortfolio = portfolioList.get(0);
						
						String[] labels	= new String[portfolioList.size()];
						for(int i=0; i<portfolioList.size(); i++) {
							
							Portfolio item = portfolioList.get(i);
							// Labels follow portfolioList order, so a spinner position is also an
							// index into portfolioList.
							labels[i] = portfolioList.get(i).getLabel() + " - " + StringDateUtil.nullSafeGet(item.getAccountNo());
						}
						
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels);
						portfolio.setAdapter(adapter);
						// Position 0 matches selectedPortfolio, which was set to the first
						// portfolio above.
						portfolio.setSelection(0, true);
						portfolio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							/**************************************************************************************************************************************************************
							 * Executed when an item of the list is selected. This code is used to populate the holdings for a particular portfolio.
							 **************************************************************************************************************************************************************/
							@Override
							public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
								
								// Reads the spinner's position and uses it as an index into
								// portfolioList.
								int selectedIndex	= portfolio.getSelectedItemPosition();
								selectedPortfolio	= portfolioList.get(selectedIndex);
								// Each selection restarts the holdings and overview requests for
								// the new portfolio; the totals and list are rebuilt when its
								// overviews arrive.
								loadPortfolioHoldings();
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapter) {}
						});
						
						// Loads the first portfolio's holdings directly once the spinner is set
						// up.
						loadPortfolioHoldings();
					}
				}
			}
		}
	}
}
