/*
 * Fetches a client's cash accounts from the current broker's end point and parses each entry into
 * a new Account. The request needs a chosen broker for the URL and end point credentials. It also
 * needs a logged-in Client for the auth token. Both are read again on the background thread. The
 * instance returned by getInstance only starts the fetch.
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

/**
 * A client's cash account at the current broker. The shared instance starts the fetch; the parser
 * builds a new Account for each entry.
 */
public class Account extends MTraderDocument {

    public final static String TAG = Account.class.getSimpleName();

    private static Account _instance;

    private Long objectId;
    private String name;
    private String label;
    private String currency;
    private Double clearedBalance;

    private Account() {}

    public static Account getInstance() {
        if (_instance == null) {
            _instance = new Account();
        }
        return _instance;
    }

    /**
     * The delegate always gets a list, empty when the fetch failed.
     */
    public void findClientAccountsWithObjectId(Long clientId, AsyncResponse delegate) {
        // For example, clientId 42 gives the broker's end point URL followed by
        // finance/account/list/client/id/42; a broker must already be chosen.
        String fullURL = Broker.getInstance().currentBroker().getEndPointURL() + "finance/account/list/client/id/" + clientId;
        new GetClientAccounts(delegate).execute(fullURL);
    }

    private class GetClientAccounts extends AsyncTask<String, Void, List<Account>> {
        private AsyncResponse delegate;

        public GetClientAccounts(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<Account> doInBackground(String... urls) {
            List<Account> foundList = new ArrayList<Account>();

            // Authenticates with the broker's end point username and password plus the current
            // user's auth token, so a user must be logged in before this runs.
            String webFeed = WebServiceUtil.getJSONData(urls[0], Account.TAG, Broker.getInstance().currentBroker().getEndPointUsername(), Broker.getInstance().currentBroker().getEndPointPassword(), Client.getInstance().currentUser().getAuthToken());

            if (webFeed != null) {
                try {
                    JSONObject baseObj = new JSONObject(webFeed);
                    // The accounts sit under "result" in a wrapper object; a missing key or bad
                    // entry stops the loop and returns the accounts parsed before it.
                    JSONArray jsonArray = baseObj.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        foundList.add(getAccountFromJSONObject(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Log.e(Account.TAG, "Error processing JSON Response", e);
                }
            }

            return foundList;
        }

        @Override
        protected void onPostExecute(List<Account> result) {
            // Delivered on the main thread.
            delegate.receiveListResponse(result);
        }
    }

    private static Account getAccountFromJSONObject(JSONObject jsonObject) throws JSONException {
        Account account = new Account();

        // When a field is missing, optLong gives 0 for the id and optDouble gives NaN for the
        // balance.
        account.objectId = jsonObject.optLong("id");
        account.name = jsonObject.optString("name");
        account.label = jsonObject.optString("label");
        account.currency = jsonObject.optString("currency");
        account.clearedBalance = jsonObject.optDouble("clearedBalance");

        return account;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getClearedBalance() {
        return clearedBalance;
    }
}
