/*
 * Shows the securities of the selected watch list, or of the device watch list, with live overview
 * data, and lets the user remove them by swiping a row and pressing its delete button.
 * onCreateView resolves the list through getCurrentWatchList, adds MainActivity's pending selected
 * security if one is flagged, loads the watched securities from WatchListDAO and requests
 * overviews for their ids. receiveListResponse binds the results through WatchedSecurityAdapter,
 * kept in myAdapter, and attaches SwipeListView. Swipe callbacks go on to the adapter, which marks
 * the row that shows its delete button. A delete removes the row from the adapter's own list and
 * the matching WatchedSecurity from the database, and every DAO use is bracketed by open and
 * close.
 */
package com.solrazo.ncx.fragments;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.domain.mds.watchlist.WatchList;
import com.solrazo.ncx.domain.mds.watchlist.WatchListDAO;
import com.solrazo.ncx.domain.mds.watchlist.WatchedSecurity;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.SwipeListView;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays watchlist
 */
public class WatchListFragment extends ListFragment implements AsyncResponse, SwipeListView.SwipeListViewCallback{
    /**
     * Argument key for a layout resource id. If it is absent, R.layout.watchlists is used.
     */
    public static final String SELECTED_LAYOUT = "SELECTED_LAYOUT";
    public static final String TAG = WatchListFragment.class.getSimpleName();

    protected List<SymbolOverview> watchListItems;
    /**
     * Database rows for the current list. deleteItem searches them by security id to find the
     * record to remove.
     */
    List<WatchedSecurity> watchedSecurities;

    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with arguments.
        View rootView = inflater.inflate((bundle.containsKey(SELECTED_LAYOUT) ? bundle.getInt(SELECTED_LAYOUT, R.layout.watchlists) : R.layout.watchlists), container,
                false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMarketSecurity);
        WatchList watchList = getCurrentWatchList();
        TextView watchListName = (TextView) rootView.findViewById(R.id.orderPriceType);
        // Not every layout holds the orderPriceType view used here as the list-name label, hence
        // the null check.
        if(watchListName != null) {
            watchListName.setText(watchList.getLabel());
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        WatchListDAO watchListDAO = new WatchListDAO(mainActivity);

        //Add this security to watch list
        boolean addSecurityToWatchList = mainActivity.getAddSelectedSecurityToWatchList();
        // The pending add is performed only when the selected id resolves to a known Security. The
        // flag is cleared only on success, so a failed lookup leaves it set for the next time the
        // view is created.
        if(addSecurityToWatchList){
            Security security = Security.getInstance();
            String securityId = mainActivity.getSelectedSecurityId();
            Security selectedSecurity = security.findSecurityByObjectId(securityId);
            if(securityId != null && selectedSecurity != null) {
                watchListDAO.open();
                watchListDAO.addSecurityToWatchList(watchList.getId(), mainActivity.getSelectedSecurityId(), selectedSecurity.getName());
                mainActivity.setAddSelectedSecurityToWatchList(false);
                watchListDAO.close();
            }
        }

        // The read comes after the insert, so a security just added is part of the request.
        watchListDAO.open();
        watchedSecurities = watchListDAO.getSecuritiesForWatchList(watchList.getId());
        watchListDAO.close();

        if (WebServiceUtil.isNetworkAvailable(getActivity())) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Ids are collected in stored order and joined into one string by getStringSequence
            // for a single overview request.
            List<String> securityIds = new ArrayList<String>();
            for(WatchedSecurity watchedSecurity : watchedSecurities){
                securityIds.add(watchedSecurity.getSecurityId());
            }
            SymbolOverview.getInstance().findSecurityOverviewWithIdList(StringDateUtil.getStringSequence((securityIds.toArray())), this);
        }
        return rootView;
    }

    /**
     * Falls back to the device watch list when no id is selected or the id matches no list. One
     * open/close pair covers both lookups.
     */
    private WatchList getCurrentWatchList(){
        WatchList watchList = null;
        MainActivity mainActivity = (MainActivity) getActivity();
        Long selectedWatchListId = mainActivity.getSelectedWatchListId();
        WatchListDAO watchListDAO = new WatchListDAO(mainActivity);

        watchListDAO.open();
        if(selectedWatchListId != null) {
            watchList = watchListDAO.findWatchListById(selectedWatchListId);
        }
        if(watchList == null){
            watchList = watchListDAO.getDeviceWatchList();
        }
        watchListDAO.close();
        return watchList;
    }

    @Override
    public void receiveListResponse(List results) {
        // The spinner is hidden on every response. A null result or a detached fragment leaves the
        // list unbound.
        mProgressBar.setVisibility(View.INVISIBLE);
        if(results != null && isAdded()) {
            // A new SwipeListView is created with this fragment as its callback on each bound
            // response.
            new SwipeListView(getActivity(),this).exec();
            watchListItems = (List<SymbolOverview>) results;
            // The adapter copies the results into its own m_List, so deletions do not change
            // watchListItems.
            myAdapter = new WatchedSecurityAdapter(getActivity(), R.layout.watchlist_security_list, watchListItems);
            setListAdapter(myAdapter);
        }
    }

    @Override
    public void receiveObjectResponse(MTraderDocument result) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter's list reflects deletions, so take the item from it
        SymbolOverview so = myAdapter.getItem(position);
        MainActivity mainActivity = (MainActivity) getActivity();

        mainActivity.setSelectedSecurityId(so.getSecurityId());
        mainActivity.setSelectedSymbolOverview(so);
        // The selection is stored on the activity before switching to view 4.
        mainActivity.displayView(4);
    }

    /**
     * Null until the first non-null response is bound. onSwipeItem and onListItemClick dereference
     * it.
     */
    private WatchedSecurityAdapter myAdapter;

    /**
     * Keeps its rows in m_List and overrides getCount and getItem, so ArrayAdapter's internal
     * storage stays unused.
     */
    private class WatchedSecurityAdapter extends ArrayAdapter<SymbolOverview> {
        private int layoutResourceId;
        private final int INVALID = -1;
        /**
         * Position of the single row whose delete button is visible, or INVALID when there is
         * none.
         */
        protected int DELETE_POS = INVALID;
        List<SymbolOverview> m_List = new ArrayList<SymbolOverview>();

        public WatchedSecurityAdapter(Context context, int layoutResourceId, List<SymbolOverview> data) {
            super(context, layoutResourceId);
            this.layoutResourceId = layoutResourceId;
            if (data != null) {
                addItemAll(data);
            }
        }
        /**
         * A left swipe marks the row, and a right swipe clears the mark only on the same row. For
         * example, a left swipe on 2 marks 2, a right swipe on 3 keeps 2, and a right swipe on 2
         * resets to -1.
         */
        public void onSwipeItem(boolean swipeRight,  int position) {
            if (!swipeRight) {
                DELETE_POS = position;
            } else if (DELETE_POS == position) {
                DELETE_POS = INVALID;
            }
            notifyDataSetChanged();
        }

        public void deleteItem(int iPos) {
            WatchedSecurity deleteItem = null;
            // Removing the row shifts the later rows up by one. DELETE_POS is then reset so that
            // no shifted row inherits the button.
            SymbolOverview deleteSO = m_List.remove(iPos);
            // Matches on security id and takes the first WatchedSecurity that fits. With no match
            // the row leaves the screen but not the database.
            for(WatchedSecurity watchedSecurity : watchedSecurities){
                if(deleteSO.getSecurityId().equals(watchedSecurity.getSecurityId())){
                    deleteItem = watchedSecurity;
                    break;
                }
            }

            if (deleteItem != null) {
                WatchListDAO watchListDAO = new WatchListDAO(getActivity());
                watchListDAO.open();
                watchListDAO.deleteWatchListSecurity(deleteItem);
                watchListDAO.close();
            }
            DELETE_POS = INVALID;
            notifyDataSetChanged();
        }

        public void addItem(SymbolOverview item) {
            m_List.add(item);
            notifyDataSetChanged();
        }

        public void addItemAll(List<SymbolOverview> items) {
            m_List.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_List.size();
        }

        @Override
        public SymbolOverview getItem(int position) {
            return m_List.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            SymbolOverview so = getItem(position);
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

            // REMOVE BUTTON
            Button deleteButton = (Button) view.findViewById(R.id.delete);
            // Visibility is reset on every bind because row views are recycled and may have shown
            // the button for another position.
            if (DELETE_POS == position) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind so that it captures the position this view
            // currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(position);
                }
            });
            return view;
        }
    }

    @Override
    public void onItemClickListener(ListAdapter adapter, int position) {
    }

    @Override
    public void onSwipeItem(boolean isRight, int position) {
        // Forwards the swipe to the adapter, which updates DELETE_POS and redraws.
        myAdapter.onSwipeItem(isRight, position);
    }
}
