/*
 * Builds the web service URLs for news lists and single articles. Each fetch runs in an AsyncTask
 * that downloads and parses the JSON off the main thread, then passes the result to the delegate
 * in onPostExecute on the main thread. The instance returned by getInstance only starts fetches.
 * The articles returned are fresh instances filled by getMarketNewsFromJSONObject.
 */
package com.solrazo.ncx.domain;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news article. The shared instance starts the fetches; the parser builds a new MarketNews for
 * each article.
 */
public class MarketNews extends MTraderDocument {

    public static final String TAG = MarketNews.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MarketNews _instance;

    private String objectId;
    private String title;
    private Date time;
    private String source;
    private String url;
    private String body;

    /**
     * Private, so instances come only from getInstance and the parser.
     */
    private MarketNews() {}

    public static MarketNews getInstance() {
        if (_instance == null) {
            _instance = new MarketNews();
        }
        return _instance;
    }

    /**
     * Market news, newest first: size articles from offset begin. The delegate gets null when the
     * fetch failed.
     */
    public void findMarketNews(int size, int begin, AsyncResponse delegate) {
        // For example, size 50 and begin 100 give news/list?c=50&b=100, the 50 articles that
        // follow the first 100.
        String finalUrl = Constants.ZTE_MD_URL + "news/list?c=" + size + "&b=" + begin;
        new GetMarketNewsList(delegate).execute(finalUrl);
    }

    /**
     * Same as findMarketNews, but only the news of the security with this id.
     */
    public void findMarketNews(int size, int begin, String securityId, AsyncResponse delegate) {
        String finalUrl = Constants.ZTE_MD_URL + "news/list?c=" + size + "&b=" + begin + "&s=" + securityId;
        new GetMarketNewsList(delegate).execute(finalUrl);
    }

    /**
     * One article with its body, or null to the delegate when it cannot be fetched.
     */
    public void findMarketNewsWithId(String id, AsyncResponse delegate) {
        String finalUrl = Constants.ZTE_MD_URL + "news/id/" + id;
        new GetMarketNewsObject(delegate).execute(finalUrl);
    }

    private static MarketNews getMarketNewsFromJSONObject(JSONObject jsonObject) throws JSONException {
        MarketNews news = new MarketNews();

        // The id is required: getString throws when it is missing and stops the parse. The other
        // fields fall back to an empty string through optString.
        news.objectId = jsonObject.getString("id");
        news.title = jsonObject.optString("title");
        // The time is read as milliseconds since the epoch; a missing time gives 0, which is the
        // epoch itself.
        news.time = new Date(jsonObject.optLong("time"));
        news.source = jsonObject.optString("source");
        news.url = jsonObject.optString("url");
        news.body = jsonObject.optString("body");

        return news;
    }

    private class GetMarketNewsList extends AsyncTask<String, Void, List<MarketNews>> {
        private AsyncResponse delegate;

        public GetMarketNewsList(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<MarketNews> doInBackground(String... params) {
            // Stays null when no response arrives, so the delegate receives null. After a parse
            // error the list keeps the articles read before it, so a partial or empty list arrives
            // instead.
            List<MarketNews> newsList = null;
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            if (jsonString != null) {
                newsList = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        newsList.add(getMarketNewsFromJSONObject(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return newsList;
        }

        @Override
        protected void onPostExecute(List<MarketNews> newsList) {
            // Runs on the main thread, so the delegate may update views.
            delegate.receiveListResponse(newsList);
        }
    }

    private class GetMarketNewsObject extends AsyncTask<String, Void, MarketNews> {
        private AsyncResponse delegate;

        public GetMarketNewsObject(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected MarketNews doInBackground(String... params) {
            MarketNews news = null;
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            if (jsonString != null) {
                try {
                    // A single article is expected as one JSON object; bad JSON or a missing id
                    // leaves news null.
                    news = getMarketNewsFromJSONObject(new JSONObject(jsonString));
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return news;
        }

        @Override
        protected void onPostExecute(MarketNews news) {
            delegate.receiveObjectResponse(news);
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public Date getTime() {
        return time;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }
}
