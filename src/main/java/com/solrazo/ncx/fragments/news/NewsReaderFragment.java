/*
 * Shows one news article, taking its header fields from the MarketNews passed in the arguments
 * under CURRENT_ARTICLE and fetching the body separately by object id. onCreateView fills the
 * headline, date and source, shows the progress bar and asks the MarketNews singleton for the full
 * article with itself as callback. receiveObjectResponse then hides the bar and renders the body
 * as HTML in the WebView, adding a link when the article has a URL.
 */
package com.solrazo.ncx.fragments.news;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.MarketNews;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class NewsReaderFragment extends Fragment implements AsyncResponse {

    public static final String CURRENT_ARTICLE = "CURRENT_ARTICLE";
    public static final String TAG = NewsReaderFragment.class.getSimpleName();

    private MarketNews news;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.NewsReader_Title));


        View view = inflater.inflate(R.layout.news_reader_fragment, container, false);

        Bundle bundle = getArguments();
        // Missing arguments or a missing key leave news null, in which case the header stays blank
        // and no request is made.
        news = bundle != null && bundle.containsKey(CURRENT_ARTICLE) ? (MarketNews) bundle.get(CURRENT_ARTICLE) : null;


        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarNewsReader);
        // Hidden by default and shown only when a request is actually started below.
        mProgressBar.setVisibility(View.INVISIBLE);

        if (news != null) {

            TextView headLine = (TextView) view.findViewById(R.id.headLine);
            TextView newsDate = (TextView) view.findViewById(R.id.newsDate);
            TextView newsSource = (TextView) view.findViewById(R.id.newsSource);

            headLine.setText(news.getTitle());
            newsDate.setText(StringDateUtil.formatDateWithNewsDateFormat(news.getTime()));
            newsSource.setText(news.getSource());

            mProgressBar.setVisibility(View.VISIBLE);
            MarketNews marketNews = MarketNews.getInstance();
            marketNews.findMarketNewsWithId(news.getObjectId(),this);

        }

        return view;

    }

    @Override
    public void receiveObjectResponse(MTraderDocument objectResponse) {
        mProgressBar.setVisibility(View.INVISIBLE);

        // A null response is treated as a failed fetch; the dialog is shown only while attached.
        if (objectResponse == null) {
            if (isAdded()) {
                StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
            }
            return;
        }

        if (!isAdded()) {
            return;
        }

        // This local shadows the news field; it is the fetched article whose body and URL are
        // rendered.
        MarketNews news = (MarketNews)objectResponse;
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        String text = news.getBody();
        // Only a URL accepted by isValidString gets a trailing "Read More..." anchor, three line
        // breaks below the body.
        if (StringDateUtil.isValidString(news.getUrl())) {
            text = text + "<br/><br/><br/>" + "<a href='" + news.getUrl() + "'>Read More...</a>";
        }
        // With a null base URL and the text/html type, the WebView renders the string itself as
        // UTF-8 HTML.
        webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);



    }

    /**
     * Only an object lookup is issued here, so list responses are ignored.
     */
    @Override
    public void receiveListResponse(List listResponse) {
    }

}
