/*
 * Holds one security's quote, fundamental and chart data, and fetches such snapshots from REST
 * endpoints without blocking the UI. Each find method builds a request URL and starts a new
 * AsyncTask. The task downloads JSON through WebServiceUtil on a background thread, parses it, and
 * in onPostExecute passes the result to the caller's AsyncResponse, either as one object or as a
 * list. Parsing goes through getSecurityOverview, which fills a fresh SymbolOverview for each JSON
 * object and derives P/E, dividend yield and market cap from the parsed numbers. When no response
 * arrives, the callback receives null.
 */
package com.solrazo.ncx.domain.mds.symbol;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are boxed and nullable. Parsed instances get 0.0 defaults for most numbers instead of
 * null. Fields that no parse step sets (expirationDate, issueDate, exDividend,
 * dividendPayableDate, totalContracts, settlementType) stay null unless a setter is called.
 */
public class SymbolOverview extends MTraderDocument {

    /**
     * Serves as the Android log tag and is also passed as the tag argument to
     * WebServiceUtil.getJSONData by every task.
     */
    public static final String TAG = SymbolOverview.class.getSimpleName();

    // Singleton
    private static SymbolOverview _instance;

    // General Data
    private String securityId;
    private String companyName;
    private String symbol;
    private String exchange;
    private String sector;
    private Boolean isIndex;
    /**
     * Read through getters that fall back to lastPriceDttm while these are null.
     */
    private Date expirationDate;
    private Date issueDate;

    // Quote data
    private Double bestBid;
    private Double bidSize;
    private Double bestAsk;
    private Double askSize;
    private Double lastPrice;
    /**
     * Parsing sets this to the current time when lastTradeDttm is absent. It is also the fallback
     * value for the expiration and issue dates.
     */
    private Date lastPriceDttm;
    private Double todaysChange;
    private Double todaysChangeP;
    private Double todaysLow;
    private Double todaysHigh;
    private Double todaysOpen;
    private Double volume;

    // 52 weeks info
    private Double y52WeekLow;
    private Double y52WeekHigh;
    /**
     * Null when the JSON value is missing or equals 0.
     */
    private Date y52WeekLowDate;
    private Date y52WeekHighDate;

    // Fundamental data
    private Double earningsPerShare;
    /**
     * Derived from lastPrice and earningsPerShare during parsing rather than read from JSON.
     * dividendYield is derived the same way.
     */
    private Double priceEarnings;
    private Double dividendYield;
    private Double declaredDividend;
    private Double exDividend;
    private Date dividendPayableDate;
    private Double avg10dayVolume;
    private Double beta;
    private Double issuedShares;
    /**
     * Any value parsed from JSON is replaced by issuedShares times lastPrice.
     */
    private Double marketCap;

    // Derivatives
    private Integer totalContracts;
    private String settlementType;

    //Historical data
    private String chartData;



    /**
     * Private, so instances come only from getInstance and from getSecurityOverview.
     */
    private SymbolOverview() {

    }
    /**
     * Creates the shared instance lazily on the first call, and later calls return that same
     * object. The fetch methods are instance methods, so callers reach them through this object,
     * but their results are separate instances.
     */
    public static SymbolOverview getInstance() {
        if (_instance == null) {
            _instance = new SymbolOverview();
        }

        return _instance;
    }

    public String getChartData() {
        return chartData;
    }

    public void setChartData(String chartData) {
        this.chartData = chartData;
    }

    public Double getPriceEarnings() {
        return priceEarnings;
    }

    public void setPriceEarnings(Double priceEarnings) {
        this.priceEarnings = priceEarnings;
    }

    public Double getEarningsPerShare() {
        return earningsPerShare;
    }

    public void setEarningsPerShare(Double earningsPerShare) {
        this.earningsPerShare = earningsPerShare;
    }

    public Double getDividendYield() {
        return dividendYield;
    }

    public void setDividendYield(Double dividendYield) {
        this.dividendYield = dividendYield;
    }

    public Double getDeclaredDividend() {
        return declaredDividend;
    }

    public void setDeclaredDividend(Double declaredDividend) {
        this.declaredDividend = declaredDividend;
    }

    public Double getExDividend() {
        return exDividend;
    }

    public void setExDividend(Double exDividend) {
        this.exDividend = exDividend;
    }

    public Double getY52WeekHigh() {
        return y52WeekHigh;
    }

    public void setY52WeekHigh(Double y52WeekHigh) {
        this.y52WeekHigh = y52WeekHigh;
    }

    public Double getY52WeekLow() {
        return y52WeekLow;
    }

    public void setY52WeekLow(Double y52WeekLow) {
        this.y52WeekLow = y52WeekLow;
    }

    public Date getY52WeekHighDate() {
        return y52WeekHighDate;
    }

    public void setY52WeekHighDate(Date y52WeekHighDate) {
        this.y52WeekHighDate = y52WeekHighDate;
    }

    public Date getY52WeekLowDate() {
        return y52WeekLowDate;
    }

    public void setY52WeekLowDate(Date y52WeekLowDate) {
        this.y52WeekLowDate = y52WeekLowDate;
    }

    public Date getDividendPayableDate() {
        return dividendPayableDate;
    }

    public void setDividendPayableDate(Date dividendPayableDate) {
        this.dividendPayableDate = dividendPayableDate;
    }

    /**
     * Returns 0 rather than null when totalContracts was never set, so callers can unbox the
     * result directly.
     */
    public Integer getTotalContracts() {
        if (totalContracts == null) {
            return 0;
        } else {
            return totalContracts.intValue();
        }

    }

    public void setTotalContracts(Integer totalContracts) {
        this.totalContracts = totalContracts;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public Boolean getIsIndex() {
        return isIndex;
    }

    public void setIsIndex(Boolean isIndex) {
        this.isIndex = isIndex;
    }

    public Double getAskSize() {
        return askSize;
    }

    public void setAskSize(Double askSize) {
        this.askSize = askSize;
    }

    public Double getBestAsk() {
        return bestAsk;
    }

    public void setBestAsk(Double bestAsk) {
        this.bestAsk = bestAsk;
    }

    public Double getBidSize() {
        return bidSize;
    }

    public void setBidSize(Double bidSize) {
        this.bidSize = bidSize;
    }

    public Double getBestBid() {
        return bestBid;
    }

    public void setBestBid(Double bestBid) {
        this.bestBid = bestBid;
    }

    public Double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(Double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public Double getAvg10dayVolume() {
        return avg10dayVolume;
    }

    public void setAvg10dayVolume(Double avg10dayVolume) {
        this.avg10dayVolume = avg10dayVolume;
    }

    public Double getBeta() {
        return beta;
    }

    public void setBeta(Double beta) {
        this.beta = beta;
    }

    public Double getMarketCap() {
        return marketCap;
    }

    public void setMarketCap(Double marketCap) {
        this.marketCap = marketCap;
    }

    public Double getIssuedShares() {
        return issuedShares;
    }

    public void setIssuedShares(Double issuedShares) {
        this.issuedShares = issuedShares;
    }

    public Double getTodaysChange() {
        return todaysChange;
    }

    public void setTodaysChange(Double todaysChange) {
        this.todaysChange = todaysChange;
    }

    public Double getTodaysChangeP() {
        return todaysChangeP;
    }

    public void setTodaysChangeP(Double todaysChangeP) {
        this.todaysChangeP = todaysChangeP;
    }

    public Double getTodaysHigh() {
        return todaysHigh;
    }

    public void setTodaysHigh(Double todaysHigh) {
        this.todaysHigh = todaysHigh;
    }

    public Double getTodaysLow() {
        return todaysLow;
    }

    public void setTodaysLow(Double todaysLow) {
        this.todaysLow = todaysLow;
    }

    public Double getTodaysOpen() {
        return todaysOpen;
    }

    public void setTodaysOpen(Double todaysOpen) {
        this.todaysOpen = todaysOpen;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public Date getLastPriceDttm() {
        return lastPriceDttm;
    }

    public void setLastPriceDttm(Date lastPriceDttm) {
        this.lastPriceDttm = lastPriceDttm;
    }

    public static String getTag() {
        return TAG;
    }

    public String getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(String settlementType) {
        this.settlementType = settlementType;
    }

    /**
     * Falls back to lastPriceDttm. A parsed instance with no expiration date therefore reports its
     * last trade time, and the result is null only when both fields are unset.
     */
    public Date getExpirationDate() {
        if (expirationDate == null) {
            return lastPriceDttm;
        }
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Uses the same fallback as getExpirationDate: the last trade time when no issue date is set.
     */
    public Date getIssueDate() {
        if (issueDate == null) {
            return lastPriceDttm;
        }
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    /* async method to get stocks/symbol information using REST */

    /**
     * Get the symbol overview information for a security using REST WS
     */
    public void findSecurityOverviewWithId(String symbolId, AsyncResponse delegate) {
        // Appends the id verbatim as the last path segment. The parsed object reaches
        // delegate.receiveObjectResponse, or null on a missing response or a parse error.
        String finalUrl = "https://ws.example/api/marketdata/security/overview/id/"+symbolId;

        // execute returns at once. An AsyncTask instance can run only once, so each call creates a
        // new task.
        new GetSecurityOverviewObject(delegate).execute(finalUrl);
    }

    /**
     * Find symbol information and the associated chart data
     */
    public void findSecurityOverviewAndChartData(String exchange, String symbolList, String fields, AsyncResponse delegate) {
        // Exchange, symbols and fields are concatenated as given into the x, s and f query
        // parameters. The response is parsed as one object, and getSecurityOverview keeps its
        // chartData array when present.
        String finalUrl = "https://ws.example/api/marketdata/security/overview-and-chart-data"+"?x="+exchange+"&s="+symbolList+"&f="+fields;

        new GetSecurityOverviewAndChartDataObject(delegate).execute(finalUrl);
    }

    /**
     * Async method to get the symbol overview information for a list of securities.
     */
    public void findSecurityOverviewWithIdList(String symbolIdList, AsyncResponse delegate) {
        // The endpoint's response is parsed as a JSON array of overview objects and delivered
        // through receiveListResponse.
        String finalUrl = "https://ws.example/api/marketdata/security/overview/list?s="+symbolIdList;

        new GetSecurityOverviewList(delegate).execute(finalUrl);
    }

    public void findSecurityOverviewForIndexSymbolsInBackground(AsyncResponse delegate) {
        // Uses a fixed query with no caller input and the same list task as the id-list lookup.
        String finalUrl = "https://ws.example/api/marketdata/security/overview/index?c=3";

        new GetSecurityOverviewList(delegate).execute(finalUrl);
    }

    public void findSecurityOverviewInBackgroundForMovers(String type, String exchange, int count, AsyncResponse delegate) {
        // Maps type, exchange and count onto the t, x and c query parameters, with no validation
        // of count.
        String finalUrl = "https://ws.example/api/marketdata/security/market-movers"+"?x="+exchange+"&t="+type+"&c="+count;

        new GetSecurityOverviewList(delegate).execute(finalUrl);
    }

    /* Chart data support */

    /**
     * Async method to get the OHLC data formatted for charting for a list of securities.
     */
    public void findOHLCDataForSymbolList(String symbolList, String exchange, String fields, Date startDate, Integer sampleSize, AsyncResponse delegate) {

        String finalUrl;

        // A null exchange drops the x parameter. For example, exchange null, symbolList "A,B" and
        // fields "c" give the chart-list-data path followed by "?s=A,B&f=c".
        if (exchange != null) {
            finalUrl = "https://ws.example/api/marketdata/security/chart-list-data"+"?x="+exchange+"&s="+symbolList+"&f="+fields;
        } else {
            finalUrl = "https://ws.example/api/marketdata/security/chart-list-data"+"?s="+symbolList+"&f="+fields;
        }

        // Delivers a list with one JSON string per element of the response's outer array.
        new GetSymbolChartData(delegate).execute(finalUrl);
    }

    /* JSON parsing helper method */

    private SymbolOverview getSecurityOverview(JSONObject jsonObject) throws JSONException {
        // Always builds a new instance, never the singleton. getString throws JSONException when
        // securityId, companyName, symbol or exchange is missing, which aborts the whole parse of
        // this object.
        SymbolOverview overview = new SymbolOverview();

        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, so chartData then stays null.
        JSONArray chartData = jsonObject.optJSONArray("chartData");

        if (chartData != null) {
            overview.setChartData(chartData.toString());
        }

        overview.securityId = jsonObject.getString("securityId");
        overview.companyName = jsonObject.getString("companyName");
        overview.symbol = jsonObject.getString("symbol");
        overview.exchange = jsonObject.getString("exchange");
        // Defaults to "N/A" when the key is missing.
        overview.sector = jsonObject.optString("sector", "N/A");
        overview.isIndex = jsonObject.optBoolean("index"); //false when missing
        overview.askSize = jsonObject.optDouble("bestOfferQty", 0.0); //not always available
        overview.bestAsk = jsonObject.optDouble("bestOfferPrice", 0.0); //not always available
        overview.bidSize = jsonObject.optDouble("bestBidQty", 0.0); //not always available
        overview.bestBid = jsonObject.optDouble("bestBidPrice", 0.0); //not always available
        overview.lastPrice = jsonObject.optDouble("lastTradePrice", 0.0);

        // Treats the value as epoch milliseconds. A missing lastTradeDttm becomes the time of
        // parsing.
        overview.lastPriceDttm = new Date(jsonObject.optLong("lastTradeDttm", (new Date()).getTime()));
        overview.avg10dayVolume = jsonObject.optDouble("avg10dayVolume", 0.0); //not always available
        overview.beta = jsonObject.optDouble("beta", 0.0); //not always available
        overview.marketCap = jsonObject.optDouble("marketCap", 0.0);
        overview.todaysChange = jsonObject.optDouble("priceChange", 0.0);
        overview.todaysChangeP = jsonObject.optDouble("priceChangeP", 0.0);
        overview.todaysHigh = jsonObject.optDouble("highPrice", 0.0);
        overview.todaysLow = jsonObject.optDouble("lowPrice", 0.0);
        overview.todaysOpen = jsonObject.optDouble("openPrice", 0.0);
        overview.volume = jsonObject.optDouble("volumeTraded", 0.0);
        overview.y52WeekHigh = jsonObject.optDouble("y52WeekHigh", 0.0); //not always available

        overview.y52WeekLow = jsonObject.optDouble("y52WeekLow", 0.0); //not always available

        // A missing value or 0 is treated as no date and yields null. The key is read twice, once
        // for the test and once to build the Date.
        overview.y52WeekHighDate = ((jsonObject.optLong("y52WeekHighDate", 0) != 0) ? new Date(jsonObject.optLong("y52WeekHighDate", 0)) : null);
        overview.y52WeekLowDate = ((jsonObject.optLong("y52WeekLowDate",0) != 0) ? new Date(jsonObject.optLong("y52WeekLowDate", 0)) : null);
        overview.earningsPerShare = jsonObject.optDouble("earningsPerShare", 0.0); //not always available
        overview.declaredDividend = jsonObject.optDouble("declaredDividend", 0.0); //not always available
        overview.issuedShares = jsonObject.optDouble("issuedShares", 0.0); //not always available

        //calculate Price Earnings ratio
        if (overview.earningsPerShare > 0) {
            // For example, lastPrice 50 and earningsPerShare 2.5 give 20.0. Zero or negative
            // earnings give 0.0. Unboxing here cannot hit null because optDouble always returns a
            // number.
            overview.priceEarnings = overview.lastPrice / overview.earningsPerShare;
        } else {
            overview.priceEarnings = 0.0;
        }

        //calculate dividend yield
        if (overview.declaredDividend > 0 && overview.lastPrice > 0) {
            // Computes the yield as a percentage: a declared dividend of 1.5 on a price of 50
            // gives 1.5 / 50 × 100 = 3.0. If either value is not positive, the result is 0.0,
            // which also avoids dividing by a zero price.
            overview.dividendYield = (overview.declaredDividend / overview.lastPrice) * 100;
        } else {
            overview.dividendYield = 0.0;
        }

        //calculate market cap
        if (overview.issuedShares > 0) {
            // Overwrites the marketCap read from JSON a few lines earlier. For example, 1,000,000
            // shares at 50 give 50,000,000. Zero issued shares give 0.0 whatever the JSON
            // supplied.
            overview.marketCap = overview.issuedShares * overview.lastPrice;
        } else {
            overview.marketCap = 0.0;
        }

        return overview;
    }


    /* ASYNC Tasks for REST calls */

    /**
     * Background task to call the REST service to get a list of security overview objects
     */
    private class GetSecurityOverviewList extends AsyncTask<String, Void, List<SymbolOverview>> {
        /**
         * The delegate is held until onPostExecute hands it the parsed list.
         */
        private AsyncResponse delegate;

        public GetSecurityOverviewList(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<SymbolOverview> doInBackground(String... params) {
            List<SymbolOverview> symbolOverviewList = null;
            String jsonString = null;
            JSONObject jsonObject;

            // Runs on the background thread. A null response skips all parsing, so the callback
            // receives a null list.
            jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            try {
                if (jsonString != null) {
                    // The list is created before parsing starts, so a JSONException returns
                    // whatever was built so far. If the third object lacks "symbol", the callback
                    // gets a list of two. If the text is not a JSON array at all, it gets an empty
                    // list.
                    symbolOverviewList = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        SymbolOverview symbolOverview = getSecurityOverview(jsonObject);
                        symbolOverviewList.add(symbolOverview);
                    }
                }

            } catch (JSONException jsonE) {
                Log.e(TAG, "Error processing JSON Response", jsonE);
            }

            return symbolOverviewList;
        }

        @Override
        protected void onPostExecute(List<SymbolOverview> symbolOverviews) {
            // Runs on the main thread and can pass null, so receiveListResponse must accept a null
            // list.
            delegate.receiveListResponse(symbolOverviews);
        }

    }


    /**
     * Fetches a single overview for one security id and returns it through receiveObjectResponse.
     */
    private class GetSecurityOverviewObject extends AsyncTask<String, Void, SymbolOverview> {
        private AsyncResponse delegate;

        public GetSecurityOverviewObject(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected SymbolOverview doInBackground(String... params) {
            SymbolOverview symbolOverview = null;
            // A null response leaves symbolOverview null, and that null is what the delegate
            // receives.
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            try {
                if (jsonString != null) {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // A missing required key throws here, and the catch below leaves the result
                    // null.
                    symbolOverview = getSecurityOverview(jsonObject);
                }

            } catch (JSONException jsonE) {
                Log.e(TAG, "Error processing JSON Response", jsonE);
            }

            return symbolOverview;
        }

        @Override
        protected void onPostExecute(SymbolOverview symbolOverview) {
            delegate.receiveObjectResponse(symbolOverview);
        }
    }

    /**
     * Follows the same flow as GetSecurityOverviewObject. The chart data arrives only through the
     * chartData key, which getSecurityOverview copies into the result.
     */
    private class GetSecurityOverviewAndChartDataObject extends AsyncTask<String, Void, SymbolOverview> {
        private AsyncResponse delegate;

        public GetSecurityOverviewAndChartDataObject(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected SymbolOverview doInBackground(String... params) {
            SymbolOverview symbolOverview = null;
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            try {
                if (jsonString != null) {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    symbolOverview = getSecurityOverview(jsonObject);
                }

            } catch (JSONException jsonE) {
                Log.e(TAG, "Error processing JSON Response", jsonE);
            }

            return symbolOverview;
        }

        @Override
        protected void onPostExecute(SymbolOverview symbolOverview) {
            delegate.receiveObjectResponse(symbolOverview);
        }
    }



    /**
     * Fetches chart data for several symbols. The response must be an array of arrays, and each
     * inner array is kept as raw JSON text instead of being parsed into objects.
     */
    private class GetSymbolChartData extends AsyncTask<String, Void, List<String>> {
        private AsyncResponse delegate;

        public GetSymbolChartData(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<String> doInBackground(String... params) {
            String jsonString = null;
            List<String> chartDataList = null;

            jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            try {
                if (jsonString != null) {
                    chartDataList = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONArray throws when an element is not an array. That ends the loop,
                        // and the strings collected so far are returned.
                        JSONArray symbolChartDataJson = jsonArray.getJSONArray(i);

                        // toString re-serializes the inner array as compact JSON text, which is
                        // the same form stored in chartData by getSecurityOverview.
                        chartDataList.add(symbolChartDataJson.toString());
                    }
                }

            } catch (JSONException jsonE) {
                Log.e(TAG, "Error processing JSON Response", jsonE);
            }

            return chartDataList;
        }


        @Override
        protected void onPostExecute(List<String> chartData) {
            // Passes the list of JSON strings to the delegate. The list is null when no response
            // arrived and can be partial after a parse error.
            delegate.receiveListResponse(chartData);
        }

    }
}
