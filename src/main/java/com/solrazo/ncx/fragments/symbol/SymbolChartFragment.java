/*
 * Shows a chart and a summary for the selected symbol, with three chart kinds picked from a bottom
 * action sheet. The selectedChart field ties the pieces together: updateChartAndSymbolData uses it
 * to choose which field list to request. receiveObjectResponse uses it again to choose which HTML
 * asset draws the returned series. Each response replaces the activity's selected overview,
 * refreshes the quote time and the snapshot child, and loads the filled-in page into a WebView.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.io.IOException;
import java.util.List;

public class SymbolChartFragment extends Fragment implements AsyncResponse {
    public final static String TAG = SymbolChartFragment.class.getSimpleName();
    private ProgressBar mProgressBar;
    /**
     * 0 is price history, 1 candlestick and 2 volume trend, matching both the action sheet rows
     * and the asset files picked in receiveObjectResponse.
     */
    private int selectedChart = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.SymbolChart_Title));

        View rootView = inflater.inflate(R.layout.symbol_chart, container,
                false);
        
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBarSO);
        mProgressBar.setVisibility(View.INVISIBLE);

        // The snapshot child is queued here, but the transaction is committed only after the data
        // request below has been started.
        SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.symbol_snapshot_fragment, ssFragment);

        Button selectChartScreen = (Button) rootView
                .findViewById(R.id.selectChartScreen);
        selectChartScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSymbolChartSelectActionSheet();
            }
        });

        if (WebServiceUtil.isNetworkAvailable(getActivity())) {
            updateChartAndSymbolData();
        }

        transaction.commit();
        updateChartAndSymbolData();

        return rootView;
    }

    /**
     * Builds the chart picker as a CustomTheme dialog anchored to the bottom of the window. Each
     * chart row dismisses the dialog, stores its index in selectedChart and requests fresh data,
     * so the chart only redraws once the response arrives. Cancel just dismisses and keeps the
     * current chart.
     */
    public void showSymbolChartSelectActionSheet() {
        final Dialog myDialog = new Dialog(getActivity(), R.style.CustomTheme);
        myDialog.setContentView(R.layout.chart_actionsheet);

        TextView priceHistory = (TextView) myDialog
                .findViewById(R.id.chartPriceHistory);
        priceHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
                selectedChart = 0;
                updateChartAndSymbolData();
            }
        });

        TextView candleStick = (TextView) myDialog
                .findViewById(R.id.chartCandleStick);
        candleStick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
                selectedChart = 1;
                updateChartAndSymbolData();
            }
        });
        
        TextView volume = (TextView)myDialog.findViewById(R.id.chartVolumeTrend);
        volume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               myDialog.dismiss();
               selectedChart = 2;
               updateChartAndSymbolData();
            }
        });

        TextView cancel = (TextView) myDialog
                .findViewById(R.id.chartCancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        LayoutParams params = myDialog.getWindow().getAttributes();
        // The width is written into the window's attribute object and taken from the activity's
        // getWidth.
        params.width = ((MainActivity) getActivity()).getWidth();

        myDialog.show();
        myDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Asks the selected overview to fetch overview and chart data for its own exchange and symbol,
     * with this fragment as the callback. With no selected overview it returns before the spinner
     * is shown.
     */
    private void updateChartAndSymbolData() {
        SymbolOverview symbolOverview = ((MainActivity) getActivity()).getSelectedSymbolOverview();
        if (symbolOverview == null) return;
        
        mProgressBar.setVisibility(View.VISIBLE);

        // Each chart kind sends its own field list string as the third argument; the request is
        // otherwise the same.
        switch (selectedChart) {
        case 0:
            symbolOverview.findSecurityOverviewAndChartData(
                    symbolOverview.getExchange(), 
                    symbolOverview.getSymbol(), 
                    "d,c,v", 
                    this);
            break;
        case 1:
            symbolOverview.findSecurityOverviewAndChartData(
                    symbolOverview.getExchange(), 
                    symbolOverview.getSymbol(), 
                    "d,o,h,l,c,v", 
                    this);
            break;
        case 2: 
            symbolOverview.findSecurityOverviewAndChartData(
                    symbolOverview.getExchange(), 
                    symbolOverview.getSymbol(), 
                    "d,v", 
                    this);
        }
        
    }

    /**
     * Hides the spinner first so it clears on every outcome, and treats a null document as a
     * failed request. Both branches check isAdded because the response arrives asynchronously and
     * the fragment may have been detached in the meantime.
     */
    @Override
    public void receiveObjectResponse(MTraderDocument document) {
        mProgressBar.setVisibility(View.INVISIBLE);

        if (document == null) {
            if (isAdded()) {
                StringDateUtil.displayApplicationError(getString(R.string.error_title),
                        getString(R.string.error_message), getActivity());
            }
        }else{
            if (isAdded()) {
                // Storing the response on the activity means the next updateChartAndSymbolData
                // request is built from this fresh overview.
                SymbolOverview symbolOverview = (SymbolOverview) document;
                ((MainActivity) getActivity())
                        .setSelectedSymbolOverview(symbolOverview);

                View viewInfo = getView();
                // The view can be gone while the fragment is still added, for example after
                // onDestroyView, and then there is nothing to update.
                if (viewInfo == null)
                    return;
                TextView txtQuoteTime = (TextView) viewInfo
                        .findViewById(R.id.quoteTime);
                String displayText = "Last Price : "
                        + StringDateUtil.formatDateWithNewsDateFormat(symbolOverview
                                .getLastPriceDttm());
                txtQuoteTime.setText(displayText);

                SymbolSnapShotFragment ssFragment = new SymbolSnapShotFragment();

                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();

                // commitAllowingStateLoss is used because this callback can run after the activity
                // has saved its state, when commit() would throw IllegalStateException; the cost
                // is that this replacement may be lost on restore.
                transaction.replace(R.id.symbol_snapshot_fragment, ssFragment)
                        .commitAllowingStateLoss();

                // Without chart data, the page already in the WebView stays as it was.
                if (symbolOverview.getChartData() != null) {
                    WebView myWebView = (WebView) getView().findViewById(
                            R.id.symbol_graph_webview);
                    WebSettings webSettings = myWebView.getSettings();
                    // The chart pages are HTML assets that need JavaScript to draw.
                    webSettings.setJavaScriptEnabled(true);
                    try {
                        String chartScript = "";
                        switch (selectedChart) {
                        case 0:
                            chartScript = StringDateUtil.streamToString(getResources()
                                    .getAssets()
                                    .open("symbol-chart-price-history.html"));
                            break;
                        case 1:
                            chartScript = StringDateUtil.streamToString(getResources()
                                    .getAssets()
                                    .open("symbol-chart-candle-stick.html"));
                            break;
                        case 2:    
                            chartScript = StringDateUtil.streamToString(getResources()
                                    .getAssets()
                                    .open("symbol-chart-volume-trend.html"));
                        }
                        String data = chartScript;
                        data = data.replace("__symbol__",symbolOverview.getSymbol());
                        data = data.replace("__series__", symbolOverview.getChartData());
                        myWebView.loadDataWithBaseURL("file:///android_asset/",
                                data, "text/html", "UTF-8", null);
                    } catch (IOException e) {
                        // A missing or unreadable asset is only logged, and the WebView keeps its
                        // earlier content.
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
