/*
 * Shows a list of security overviews fetched in the background, either for index symbols or for
 * market movers, depending on the fragment's arguments. onCreateView reads the view type, exchange
 * and mover filter, inflates the layout and, when the network is up, shows the progress bar and
 * starts a SymbolOverview lookup with this fragment as the callback. receiveListResponse hides the
 * progress bar and then shows an error, sets the empty text, or stores the results in
 * indexOverviewItems and binds them through SecurityListAdapter. Tapping a row hands the stored
 * item to MainActivity and switches it to view 4.
 */
package com.solrazo.ncx.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.List;

/**
 * Displays a list of options for a particular view type;
 * Can be used for INDEX OVERVIEW and MARKET MOVER
 */
public class SecurityListFragment extends ListFragment implements AsyncResponse {
    public static final String TAG = SecurityListFragment.class.getSimpleName();
    public static final String VIEW_TYPE = "VIEW_TYPE";
    public static final String EXCHANGE = "EXCHANGE";
    /**
     * The bundle key for the mover filter is the name of MOST_ACTIVE, so callers must pass the
     * filter under this constant rather than under a separate key string.
     */
    public static final String MOVER_FILTER_TYPE = MoverFilterType.MOST_ACTIVE.toString();

    /**
     * Set only when a non-empty response arrives; onListItemClick indexes it by row position,
     * which works because the adapter is filled from this list in the same order.
     */
    protected List<SymbolOverview> indexOverviewItems;

    private ProgressBar mProgressBar;

    /**
     * Only INDEX_OVERVIEW and MARKET_MOVER start a lookup in onCreateView.
     */
    public enum ViewType {
        INDEX_OVERVIEW,
        MARKET_MOVER,
        PORTFOLIO_HOLDINGS
    }
    public enum MoverFilterType {
        MOST_ACTIVE,
        TOP_PERCENT_GAINER,
        TOP_PERCENT_LOOSER,
        TOP_VALUE_GAINER,
        TOP_VALUE_LOOSER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String viewType = ViewType.INDEX_OVERVIEW.toString();
        Bundle bundle = getArguments();
        // The arguments bundle is dereferenced without a null check, so the fragment must be
        // created with setArguments.
        if(bundle.containsKey(VIEW_TYPE)){
            viewType = bundle.getString(VIEW_TYPE, (ViewType.INDEX_OVERVIEW).toString());
        }
        String exchange = "ZTE";
        if(bundle.containsKey(EXCHANGE)){
            exchange = bundle.getString(EXCHANGE, exchange);
        }
        String moversFilterType = MoverFilterType.MOST_ACTIVE.toString();
        if(bundle.containsKey(MOVER_FILTER_TYPE)){
            moversFilterType = bundle.getString(MOVER_FILTER_TYPE, moversFilterType);
        }

        View rootView = inflater.inflate(R.layout.market_security_fragment, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMarketSecurity);

        // Without a network no request is made, the progress bar keeps its layout visibility and
        // the list stays empty.
        if (WebServiceUtil.isNetworkAvailable(getActivity())) {
            mProgressBar.setVisibility(View.VISIBLE);
            SymbolOverview so = SymbolOverview.getInstance();
            // valueOf throws IllegalArgumentException if the VIEW_TYPE argument is not exactly an
            // enum constant name.
            switch(ViewType.valueOf(viewType)) {
                case INDEX_OVERVIEW:
                    so.findSecurityOverviewForIndexSymbolsInBackground(this);
                    break;
                case MARKET_MOVER:
                    // Asks for 10 movers on the given exchange with the given filter.
                    so.findSecurityOverviewInBackgroundForMovers(moversFilterType, exchange, 10, this);
                    break;
            };
        }
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SymbolOverview so = indexOverviewItems.get(position);
        MainActivity mainActivity = (MainActivity) getActivity();

        // The selection is stored on the activity before the view switch.
        mainActivity.setSelectedSecurityId(so.getSecurityId());
        mainActivity.setSelectedSymbolOverview(so);
        mainActivity.displayView(4);
    }

    private void displayError(){
        // Shows an error dialog and puts the no-records text in the list's empty view, which the
        // cast assumes is a TextView.
        StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
        ((TextView)(getListView().getEmptyView())).setText(getString(R.string.no_records_found));
    }

    @Override
    public void receiveListResponse(List results) {
        // The progress bar is hidden for every response, even if the fragment has since been
        // detached.
        mProgressBar.setVisibility(View.INVISIBLE);
        // A null result means the lookup failed. isAdded guards getString and getListView, which
        // need the fragment to be attached when the response arrives late.
        if(results == null){
            if (isAdded()) {
                displayError();
            }
        }else {
            if (isAdded()) {
                if(results.size() == 0){
                    ((TextView)(getListView().getEmptyView())).setText(getString(R.string.no_records_found));
                }else {
                    // Unchecked cast: the callback delivers a raw List, assumed to hold
                    // SymbolOverview items.
                    indexOverviewItems = (List<SymbolOverview>) results;
                    if (isAdded()) {
                        SecurityListAdapter securityListAdapter = new SecurityListAdapter(getActivity(), R.layout.market_security_list, indexOverviewItems);
                        setListAdapter(securityListAdapter);
                    }
                }
            }
        }
    }

    @Override
    public void receiveObjectResponse(MTraderDocument result) {

    }

    private class SecurityListAdapter extends ArrayAdapter<SymbolOverview> {
        private int layoutResourceId;

        public SecurityListAdapter(Context context, int layoutResourceId, List<SymbolOverview> data) {
            // Builds an empty adapter and then addAll copies the rows into the adapter's own
            // storage. A null list leaves it empty.
            super(context, layoutResourceId);
            this.layoutResourceId = layoutResourceId;
            if (data != null) {
                addAll(data);
            }
        }

        public View getView(int position, View view, ViewGroup parent) {
            SymbolOverview so = getItem(position);
            // Recycled row views are reused, and a row is inflated only when none is supplied.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutResourceId, null);
            }
            view.setMinimumHeight(25);

            TextView watchListSymbol = (TextView) view.findViewById(R.id.watchListSymbol);
            TextView portfolioValue = (TextView) view.findViewById(R.id.portfolioValue);
            TextView portfolioLastPrice = (TextView) view.findViewById(R.id.portfolioLastPrice);
            TextView changePerc = (TextView) view.findViewById(R.id.changePerc);
            TextView volume = (TextView) view.findViewById(R.id.volume);

            watchListSymbol.setText(so.getSymbol());
            portfolioValue.setText(StringDateUtil.formatNumberTo2DP(so.getLastPrice()));
            // The view with id portfolioLastPrice shows today's change, and its colour follows the
            // sign: above zero gain, below zero loss, exactly zero unchanged.
            portfolioLastPrice.setText(StringDateUtil.formatNumberTo2DP(so.getTodaysChange()));
            changePerc.setText(StringDateUtil.formatNumberTo2DP(so.getTodaysChangeP()) + "%");
            volume.setText(StringDateUtil.getBigNumber(so.getVolume()));
            if (so.getTodaysChange() > 0) {
                portfolioLastPrice.setTextColor(getResources().getColor(R.color.symbol_gain));
            } else if (so.getTodaysChange() < 0) {
                portfolioLastPrice.setTextColor(getResources().getColor(R.color.symbol_loss));
            } else {
                portfolioLastPrice.setTextColor(getResources().getColor(R.color.symbol_unchanged_black));
            }

            return view;
        }
    }
}
