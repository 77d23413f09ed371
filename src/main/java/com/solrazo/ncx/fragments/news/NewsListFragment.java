/*
 * Shows a list of market news loaded asynchronously and hands a tapped item to MainActivity for
 * display. When the view is created and a network is available, it reads the record size and
 * selected security id from MainActivity and asks the MarketNews singleton for the items, passing
 * itself as the AsyncResponse callback. receiveListResponse hides the progress bar, then reports
 * an error, sets the empty-view text, or stores the items and binds them through
 * MarketNewsListAdapter. Item clicks look up their position in the stored list.
 */
package com.solrazo.ncx.fragments.news;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.solrazo.ncx.activity.WebViewActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.MarketNews;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.List;

public class NewsListFragment extends ListFragment implements AsyncResponse {

    public static final String DISPLAY_PROGRESS_BAR = "DISPLAY_PROGRESS_BAR";
    public static final String TAG = NewsListFragment.class.getSimpleName();

    private ProgressBar mProgressBar;
    /**
     * Holds the last non-empty list received, so it stays null until a response with items
     * arrives; item clicks map positions back through it.
     */
    List<MarketNews> newsItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);


        View view = inflater.inflate(R.layout.news_list_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarNewsList);

        // With no network no request is made and the list is left empty.
        if (WebServiceUtil.isNetworkAvailable(getActivity())) {
            mProgressBar.setVisibility(View.VISIBLE);
            MarketNews marketNews = MarketNews.getInstance();

            int marketNewsRecordSize = ((MainActivity) getActivity()).getNewsListRecordSize();
            String securityId = ((MainActivity)getActivity()).getSelectedSecurityId();
            // A null security id selects the general news query, otherwise the query is narrowed
            // to that security; both use the activity's record size, for example 50 when opened
            // from MarketNewsFragment.
            if (securityId == null) {
                marketNews.findMarketNews(marketNewsRecordSize, 0, this);
            } else {
                marketNews.findMarketNews(marketNewsRecordSize, 0, securityId, this);
            }
        }

        return view;
    }

    public void onListItemClickOld(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        MarketNews marketNews = newsItems.get(position);
        if (marketNews.getUrl() != null) {
            Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
            browserIntent.setData(Uri.parse(marketNews.getUrl()));
            startActivity(browserIntent);
        }

    }

    /**
     * The tapped item is stored on MainActivity and the activity is asked to show it; position
     * matches newsItems because the adapter was filled from that same list in the same order.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        MarketNews marketNews = newsItems.get(position);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setSelectedNewsArticle(marketNews);
        mainActivity.displaySelectedNewsArticle();
    }


    /**
     * Shows the error dialog and also sets the empty view's text so the screen explains why
     * nothing is listed; callers check isAdded first because getString and getListView need an
     * attached fragment.
     */
    private void displayError() {
        StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
        ((TextView) getListView().getEmptyView()).setText(getString(R.string.no_news_articles));
    }


    @Override
    public void receiveListResponse(List listResponse) {
        // Hidden before any isAdded check since the field was set in onCreateView and can be
        // changed even after detaching.
        mProgressBar.setVisibility(View.INVISIBLE);

        // A null list stands for a failed request; the error is shown only while attached.
        if (listResponse == null) {
            if (isAdded()) {
                displayError();
            }
            return;
        }

        // Past this point the fragment is attached, so the later isAdded checks always pass.
        if (!isAdded()) {
            return;
        }

        if (listResponse.size() == 0) {
            if (isAdded()) {
                ((TextView) getListView().getEmptyView()).setText(getString(R.string.no_news_articles));
            }

        } else {
            // Stored so onListItemClick can map a position back to its item.
            newsItems = listResponse;
            if (isAdded()) {
                // simple_list_item_2 provides the text1 and text2 views that getView fills.
                MarketNewsListAdapter adapter = new MarketNewsListAdapter(getActivity(), android.R.layout.simple_list_item_2, newsItems);
                this.setListAdapter(adapter);
            }
        }
    }

    /**
     * This fragment only issues list queries, so object responses need no handling.
     */
    @Override
    public void receiveObjectResponse(MTraderDocument objectResponse) {

    }

    /**
     * Binds each MarketNews to a two-line row: the title on top, the formatted time and source
     * below.
     */
    private class MarketNewsListAdapter extends ArrayAdapter<MarketNews> {

        private int layoutResourceId;

        public MarketNewsListAdapter(Context context, int layoutResourceId, List<MarketNews> newsList) {
            // The superclass gets no list, so items are copied in with addAll; a null list leaves
            // the adapter empty.
            super(context, layoutResourceId);

            this.layoutResourceId = layoutResourceId;
            if (newsList != null) {
                this.addAll(newsList);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final MarketNews marketNews = getItem(position);

            // Recycled rows are reused; only a null convertView inflates a new row from the layout
            // given to the constructor.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResourceId, null);
            }

            // Styling is reapplied on every call so reused and new rows look the same.
            convertView.setMinimumHeight(25);

            TextView line1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView line2 = (TextView) convertView.findViewById(android.R.id.text2);

            line1.setTextSize(14);
            line1.setLines(1);
            line1.setText(marketNews.getTitle());

            // Joins the time, formatted with the pattern shown, and the source with " | ".
            line2.setText(StringDateUtil.formatDateValue(marketNews.getTime(), "MMM dd, yyyy HH:mm:ss") + " | " + marketNews.getSource());
            line2.setTextColor(getResources().getColor(R.color.news_item_color));
            line2.setTextSize(11);
            line2.setPadding(0, 0, 0, 35);

            return convertView;

        }
    }
}
