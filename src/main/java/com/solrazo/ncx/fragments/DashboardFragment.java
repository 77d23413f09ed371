/*
 * Builds the dashboard screen: it resets selection state on the host MainActivity, embeds a news
 * list and a watch list as child fragments, and fills three index rows and a chart for the symbols
 * in INDEX_SYMBOLS. Two helper callbacks run independently. GetIndexSymbolData looks up the cached
 * securities for those symbols and asks for their overviews with this fragment as the callback, so
 * receiveListResponse writes the rows and records each overview in indexSymbols. GetIndexGraphData
 * fetches price series and injects them into an HTML chart template shown in a WebView. The three
 * buttons open view 5 for an index once its overview has arrived.
 */
package com.solrazo.ncx.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.fragments.news.NewsListFragment;
import com.solrazo.ncx.util.StringDateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashboardFragment extends Fragment implements AsyncResponse {
    
    /**
     * Log tag used when the chart template cannot be read.
     */
    public static final String TAG = DashboardFragment.class.getSimpleName();
    
    /**
     * The position of each symbol fixes its slot everywhere: row 1, 2 or 3 of the layout, the
     * entry in indexSymbols, the button that opens it, and the __symbol_N__ and __series_N__ chart
     * placeholders.
     */
    private static final String[] INDEX_SYMBOLS = new String[] {"GRAINS", "METAL", "LIVESTOCK"};
    /**
     * Filled in receiveListResponse at the position of the matching INDEX_SYMBOLS entry. The
     * buttons read it by that position and do nothing while that entry is null.
     */
    private List<SymbolOverview> indexSymbols = Arrays.asList(new SymbolOverview[3]);
    
    /**
     * The host must be a MainActivity, because the activity is cast to it here and in the button
     * handlers. Before the view is built, the activity gets a news page size of 5 and no selected
     * security or watch list, so the dashboard starts without a leftover selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        super.onCreateView(inflater, container, savedInstanceState);
        
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.Dashboard_Title));
        ((MainActivity) getActivity()).setNewsListRecordSize(5);
        ((MainActivity) getActivity()).setSelectedSecurityId(null);
        ((MainActivity) getActivity()).setSelectedWatchListId(null);
        
        // The child fragment manager ties the news and watch list fragments to this fragment's
        // lifecycle, and both replacements go out in one transaction.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        
        Fragment newsListFragment = new NewsListFragment();
        fragmentTransaction.replace(R.id.dasboard_news_fragment, newsListFragment);
        
        WatchListFragment watchListFragment = new WatchListFragment();
        Bundle watchListArguments = new Bundle();
        // The watch list is told which row layout to use through its arguments, keyed by
        // SELECTED_LAYOUT.
        watchListArguments.putSerializable(WatchListFragment.SELECTED_LAYOUT, R.layout.market_security_fragment);
        watchListFragment.setArguments(watchListArguments);
        fragmentTransaction.replace(R.id.dasboard_watchlist_fragment, watchListFragment);
        
        fragmentTransaction.commit();
        
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View mainView = inflater.inflate(R.layout.dashboard, container, false);
        
        //Associate the security to the index symbols.
        new GetIndexSymbolData(this).execute();
        // The chart helper gets the inflated view directly because getView() stays null until
        // onCreateView returns; the overview results arrive later and use getView() instead.
        new GetIndexGraphData(mainView).execute();
        
        // Each button reads one slot of indexSymbols. Until that overview arrives the slot is null
        // and a tap does nothing; once it has loaded, a tap stores the security id and overview on
        // the activity and switches to view 5.
        Button btn1 = (Button) mainView.findViewById(R.id.orderPriceType);
        btn1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SymbolOverview symbolOverview = (indexSymbols.size() > 0 ? indexSymbols.get(0) : null);
                if(symbolOverview != null){
                    ((MainActivity) getActivity()).setSelectedSecurityId(symbolOverview.getSecurityId());
                    ((MainActivity) getActivity()).setSelectedSymbolOverview(symbolOverview);
                    ((MainActivity) getActivity()).displayView(5);
                }
            }
            
        });
        
        // Second slot, the METAL entry of INDEX_SYMBOLS.
        Button btn2 = (Button) mainView.findViewById(R.id.shares);
        btn2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SymbolOverview symbolOverview = (indexSymbols.size() > 1 ? indexSymbols.get(1) : null);
                if(symbolOverview != null){
                    ((MainActivity) getActivity()).setSelectedSecurityId(symbolOverview.getSecurityId());
                    ((MainActivity) getActivity()).setSelectedSymbolOverview(symbolOverview);
                    ((MainActivity) getActivity()).displayView(5);
                }
            }
            
        });
        
        // Third slot, the LIVESTOCK entry of INDEX_SYMBOLS.
        Button btn3 = (Button) mainView.findViewById(R.id.get_quote_from_equity_order);
        btn3.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SymbolOverview symbolOverview = (indexSymbols.size() > 2 ? indexSymbols.get(2) : null);
                if(symbolOverview != null){
                    ((MainActivity) getActivity()).setSelectedSecurityId(symbolOverview.getSecurityId());
                    ((MainActivity) getActivity()).setSelectedSymbolOverview(symbolOverview);
                    ((MainActivity) getActivity()).displayView(5);
                }
            }
            
        });

        return mainView;
        
    }

    /**
     * Callback for the overview lookup started by GetIndexSymbolData. A null list shows an error
     * dialog. Any other list is walked one overview at a time, and each is matched to its slot by
     * symbol, so arrival order and a missing or extra symbol do not shift the rows. Everything is
     * skipped when the fragment is no longer added, since getString and getResources need an
     * attached activity.
     */
    @Override
    public void receiveListResponse(List list) {
        
        if (list == null) {
            if (isAdded()) {
                StringDateUtil.displayApplicationError(getString(R.string.error_title),
                        getString(R.string.error_message), getActivity());
            }
        } else {
            if (isAdded()) {
                
                for (SymbolOverview symbolOverview : (List<SymbolOverview>) list) {
                    
                    // Looked up on each pass; it is null once the view has been destroyed, and
                    // then the overview is skipped.
                    View mainView = getView();
                    
                    if (symbolOverview != null && mainView != null) {
                        
                        if (symbolOverview.getSymbol().equals(INDEX_SYMBOLS[0])) {
                            
                            // Position 0 is the one btn1 reads, whatever order the overviews arrive in.
                            indexSymbols.set(0, symbolOverview);
                            
                            ((TextView) mainView.findViewById(R.id.index1Value)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getLastPrice()));
                            
                            ((TextView) mainView.findViewById(R.id.index1Change)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChange()));
                            ((TextView) mainView.findViewById(R.id.index1ChangePercent)).setText(
                                    "("+StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChangeP())+"%)");
                            ((TextView) mainView.findViewById(R.id.index1Volume)).setText(
                                    StringDateUtil.getBigNumber(symbolOverview.getVolume()));
                            
                            // The sign of today's change picks the colour of the change and
                            // percent texts. For example, -1.5 gives the loss colour, 0 gives the
                            // unchanged colour, and any positive value gives the gain colour.
                            if (symbolOverview.getTodaysChange() > 0) {
                                ((TextView) mainView.findViewById(R.id.index1Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                                ((TextView) mainView.findViewById(R.id.index1ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                            } else if (symbolOverview.getTodaysChange() < 0) {
                                ((TextView) mainView.findViewById(R.id.index1Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                                ((TextView) mainView.findViewById(R.id.index1ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                            } else {
                                ((TextView) mainView.findViewById(R.id.index1Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                                ((TextView) mainView.findViewById(R.id.index1ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                            }
                            
                        } else if (symbolOverview.getSymbol().equals(INDEX_SYMBOLS[1])) {
                            
                            // Stores the overview for the second button; the block mirrors the
                            // first row using the index2 views.
                            indexSymbols.set(1, symbolOverview);
                            
                            ((TextView) mainView.findViewById(R.id.index2Value)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getLastPrice()));
                            
                            ((TextView) mainView.findViewById(R.id.index2Change)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChange()));
                            ((TextView) mainView.findViewById(R.id.index2ChangePercent)).setText(
                                    "("+StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChangeP())+"%)");
                            ((TextView) mainView.findViewById(R.id.index2Volume)).setText(
                                    StringDateUtil.getBigNumber(symbolOverview.getVolume()));
                            
                            if (symbolOverview.getTodaysChange() > 0) {
                                ((TextView) mainView.findViewById(R.id.index2Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                                ((TextView) mainView.findViewById(R.id.index2ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                            } else if (symbolOverview.getTodaysChange() < 0) {
                                ((TextView) mainView.findViewById(R.id.index2Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                                ((TextView) mainView.findViewById(R.id.index2ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                            } else {
                                ((TextView) mainView.findViewById(R.id.index2Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                                ((TextView) mainView.findViewById(R.id.index2ChangePercent)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                            }
                            
                        } else if (symbolOverview.getSymbol().equals(INDEX_SYMBOLS[2])) {
                            
                            // The third row writes its percentage and colour to the view whose id
                            // is headerBackground, not to an index3 percent view.
                            indexSymbols.set(2, symbolOverview);
                            
                            ((TextView) mainView.findViewById(R.id.index3Value)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getLastPrice()));
                            
                            ((TextView) mainView.findViewById(R.id.index3Change)).setText(
                                    StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChange()));
                            ((TextView) mainView.findViewById(R.id.headerBackground)).setText(
                                    "("+StringDateUtil.formatNumberTo2DP(symbolOverview.getTodaysChangeP())+"%)");
                            ((TextView) mainView.findViewById(R.id.index3Volume)).setText(
                                    StringDateUtil.getBigNumber(symbolOverview.getVolume()));
                            
                            if (symbolOverview.getTodaysChange() > 0) {
                                ((TextView) mainView.findViewById(R.id.index3Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                                ((TextView) mainView.findViewById(R.id.headerBackground)).setTextColor(
                                        getResources().getColor(R.color.symbol_gain));
                            } else if (symbolOverview.getTodaysChange() < 0) {
                                ((TextView) mainView.findViewById(R.id.index3Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                                ((TextView) mainView.findViewById(R.id.headerBackground)).setTextColor(
                                        getResources().getColor(R.color.symbol_loss));
                            } else {
                                ((TextView) mainView.findViewById(R.id.index3Change)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                                ((TextView) mainView.findViewById(R.id.headerBackground)).setTextColor(
                                        getResources().getColor(R.color.symbol_unchanged_black));
                            }
                        }

                    }
                }
            }
        }
        
    }

    /**
     * This screen uses only list responses, so object responses are ignored.
     */
    @Override
    public void receiveObjectResponse(MTraderDocument document) {
        
    }
    
    /**
     * Resolves INDEX_SYMBOLS to security ids from the cached security list, then hands the
     * overview request to the fragment, so results arrive in DashboardFragment.receiveListResponse
     * rather than here.
     */
    private class GetIndexSymbolData implements AsyncResponse {
        
        private DashboardFragment parent;
        
        public GetIndexSymbolData(DashboardFragment parent) {
            this.parent = parent;
        }
        
        public void execute() {
            Security.getInstance().findCachedIndexSymbols(this);
        }

        @Override
        public void receiveListResponse(List list) {
            
            // A null security list is dropped without an error dialog; isAdded is the enclosing
            // fragment's check.
            if (list != null && isAdded()) {
                
                List<String> foundSecurityIds = new ArrayList<String>();
                
                // Symbols are the outer loop, so the ids follow INDEX_SYMBOLS order, and each
                // symbol contributes at most the first security whose name equals it. A symbol
                // with no match is left out: if only GRAINS and LIVESTOCK are found, two ids are
                // sent, and matching slots by symbol still keeps LIVESTOCK in row 3.
                for (String symbolCode : INDEX_SYMBOLS) {
                    for (Security security : (List<Security>) list) {
                        if (security.getName().equals(symbolCode)) {
                            foundSecurityIds.add(security.getObjectId());
                            break;
                        }
                    }
                }
                
                // getStringSequence joins the ids into one string, and the parent fragment is
                // passed as the callback.
                SymbolOverview.getInstance().findSecurityOverviewWithIdList(
                        StringDateUtil.getStringSequence(foundSecurityIds.toArray()), parent);
                
            }
            
        }

        @Override
        public void receiveObjectResponse(MTraderDocument document) {

        }
        
    }
    
    /**
     * Fetches price series for all three symbols in a single request and renders them, using the
     * dashboard-chart.html asset, inside the WebView of the view it was given.
     */
    private class GetIndexGraphData implements AsyncResponse {
        
        View rootView;
        
        public GetIndexGraphData(View rootView) {
            this.rootView = rootView;
        }
        
        public void execute() {
            SymbolOverview.getInstance().findOHLCDataForSymbolList(
                    StringDateUtil.getStringSequence(DashboardFragment.INDEX_SYMBOLS),
                    null, "d,c", null, null, this);
        }

        @Override
        public void receiveListResponse(List list) {
            
            // Skips drawing when the series lookup fails or the fragment has been detached.
            if (list != null && DashboardFragment.this.isAdded()) {
                
                WebView graphWebview = (WebView) rootView.findViewById(R.id.symbol_graph_webview);
                graphWebview.getSettings().setJavaScriptEnabled(true);
                
                try {
                    
                    // Each __symbol_N__ placeholder in the template gets the symbol at position
                    // N-1 of INDEX_SYMBOLS. replaceAll treats these placeholders as regular
                    // expressions, which works because the placeholders and symbols hold only
                    // letters, digits and underscores.
                    String graphContents = StringDateUtil.streamToString(getResources().getAssets().open("dashboard-chart.html"))
                            .replaceAll("__symbol_1__", DashboardFragment.INDEX_SYMBOLS[0])
                            .replaceAll("__symbol_2__", DashboardFragment.INDEX_SYMBOLS[1])
                            .replaceAll("__symbol_3__", DashboardFragment.INDEX_SYMBOLS[2]);
                    
                    // Series are filled in only when at least three entries came back; each entry
                    // is cast to String and matched to a symbol by position. With fewer entries,
                    // the __series_N__ placeholders stay in the page.
                    if (list.size() >= 3) {
                        graphContents = graphContents.replace("__series_1__", (String) list.get(0))
                                .replace("__series_2__", (String) list.get(1))
                                .replace("__series_3__", (String) list.get(2));
                    }
                    
                    // The asset base URL lets relative references in the page resolve against the
                    // app's assets folder.
                    graphWebview.loadDataWithBaseURL(
                            "file:///android_asset/", graphContents, "text/html", "UTF-8", null);
                    
                } catch (IOException ex) {
                    // If the template cannot be read, the error is logged and nothing is loaded
                    // into the WebView.
                    Log.e(TAG, ex.getMessage());
                }
                
            }
            
        }

        @Override
        public void receiveObjectResponse(MTraderDocument document) {
            
        }
        
    }

}
