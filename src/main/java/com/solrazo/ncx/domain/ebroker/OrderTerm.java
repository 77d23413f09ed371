/*
 * Loads the order terms listed at the order-routing service's time-in-force path, and offers a
 * static list as a cache. findCachedOrderTerms answers straight from cachedTerms when it holds
 * entries; otherwise it calls findActiveOrderTerms, whose background task parses the reply's
 * "result" array and gives the list to the delegate. clearCachedOrderTerms empties the list that
 * every instance shares. Each term is a plain id, name and label.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTerm extends MTraderDocument {
    private static OrderTerm _instance;
    public final static String TAG = OrderTerm.class.getSimpleName();

    private static final String ORDER_ROUTING_URI = "https://broker-ws.example/trading/orderrouting";

    /**
     * Static, so it is shared by every OrderTerm, including the singleton.
     */
    private static final ArrayList<OrderTerm> cachedTerms = new ArrayList<>();

    private Long objectId;
    private String name;
    private String label;
    /**
     * The private no-arg constructor serves the singleton and JSON parsing, and the public one
     * lets callers build a term directly.
     */
    private OrderTerm(){}
    public OrderTerm(String name, String label){
        this.name = name;
        this.label = label;
    }

    public static OrderTerm getInstance () {
        if ( OrderTerm._instance == null ) {
            OrderTerm._instance = new OrderTerm();
        }
        return OrderTerm._instance;
    }

    public void clearCachedOrderTerms(){
        OrderTerm.cachedTerms.clear();
    }

    /**
     * Fetches from base/order/tif/list every time, whatever the cache holds.
     */
    public void findActiveOrderTerms(AsyncResponse delegate){
        StringBuilder orderTermsURIBuilder = new StringBuilder(ORDER_ROUTING_URI);
        orderTermsURIBuilder.append("/order/tif/list");

        new GetTradeOrderTerms(delegate).execute(orderTermsURIBuilder.toString());
    }

    /**
     * With a non-empty cache the delegate is called at once on the caller's thread; otherwise the
     * reply arrives later from the background task.
     */
    public void findCachedOrderTerms(AsyncResponse delegate){
        if (OrderTerm.cachedTerms.size() > 0) {
            delegate.receiveListResponse(OrderTerm.cachedTerms);
        } else {
            findActiveOrderTerms(delegate);
        }
    }

    /**
     * Absent keys give an id of 0 and an empty name or label, the fallbacks of optLong and
     * optString.
     */
    private static OrderTerm getOrderTermFromJSONObject(JSONObject jsonObject) throws JSONException {
        OrderTerm orderTerm = new OrderTerm();

        orderTerm.setObjectId(jsonObject.optLong("id"));
        orderTerm.setName(jsonObject.optString("name"));
        orderTerm.setLabel(jsonObject.optString("label"));

        return orderTerm;
    }

    private class GetTradeOrderTerms extends AsyncTask<String, Void, List<OrderTerm>> {
        private AsyncResponse delegate;

        public GetTradeOrderTerms(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<OrderTerm> doInBackground(String... params) {
            ArrayList<OrderTerm> orderTerms = new ArrayList<>();

            String jsonResponse = WebServiceUtil.getJSONData(params[0], TAG,
                    Broker.getInstance().currentBroker().getEndPointUsername(),
                    Broker.getInstance().currentBroker().getEndPointPassword(),
                    Client.getInstance().currentUser().getAuthToken());
            if (jsonResponse != null) {
                try {
                    // The reply must be an object with a "result" array; bad JSON or a missing
                    // array is logged, and the list parsed so far is returned (empty if none),
                    // never null.
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    JSONArray jsonResponseArray = jsonObject.getJSONArray("result");
                    for (int i=0; i<jsonResponseArray.length(); i++) {
                        JSONObject jsonObjectResult = jsonResponseArray.getJSONObject(i);
                        OrderTerm orderTerm = getOrderTermFromJSONObject(jsonObjectResult);
                        orderTerms.add(orderTerm);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return orderTerms;
        }

        @Override
        protected void onPostExecute(List<OrderTerm> orderTerms) {
            this.delegate.receiveListResponse(orderTerms);
        }
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
