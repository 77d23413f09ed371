/*
 * Loads brokers from the auth service and keeps two pieces of process-wide state: a cache of the
 * broker list and the broker the user chose. Account and Client read currentBroker() for end point
 * URLs, credentials and the broker code. setCurrentBroker must therefore be called before their
 * requests. Fetches run in AsyncTasks. The cache is filled in onPostExecute, on the main thread.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A broker (firm) with its contact details and the end point of its web services. The shared
 * instance starts the fetches and holds the broker the user has chosen.
 */
public class Broker extends MTraderDocument {

    public final static String TAG = Broker.class.getSimpleName();

    /**
     * The instance returned by getInstance only starts fetches and holds no broker data of its
     * own.
     */
    private static Broker _instance;
    /**
     * Static, so every caller sees the same choice; it lasts only as long as the process.
     */
    private static Broker currentBroker;

    /**
     * Filled by the first non-empty broker list; findCachedBrokerList serves from it afterwards.
     */
    private static final ArrayList<Broker> cachedBrokers = new ArrayList<>();

    private Long objectId;
    private String brokerId;
    private String name;
    private String label;
    private Boolean active;
    private Boolean allowTrading;
    private String logo;
    private String primaryAddress1;
    private String emailAddress1;
    private String officePhone;
    private String webSite;
    private String termsAndConditionsURL;
    private String endPointURL;
    private String endPointUsername;
    private String endPointPassword;

    private Broker() {}

    public static Broker getInstance() {
        if (_instance == null) {
            _instance = new Broker();
        }
        return _instance;
    }

    /**
     * The broker chosen by the user, or null before one is chosen.
     */
    public Broker currentBroker() {
        return Broker.currentBroker;
    }

    public void setCurrentBroker(Broker broker) {
        Broker.currentBroker = broker;
    }

    /**
     * A cache hit answers the delegate at once on the caller's thread; a miss answers later with
     * the fetched list, or null when the fetch failed.
     */
    public void findCachedBrokerList(AsyncResponse delegate) {
        // After one successful fetch, each later call answers before returning and hands the
        // delegate the cache list itself.
        if (cachedBrokers.size() > 0) {
            delegate.receiveListResponse(cachedBrokers);
        } else {
            new GetBrokerList(delegate).execute(Constants.ZTE_AUTH_URL + "broker/list");
        }
    }

    /**
     * The delegate receives the broker with this code, or null when there is none.
     */
    public void findBrokerWithBrokerCode(String code, AsyncResponse delegate) {
        new GetBroker(delegate).execute(Constants.ZTE_AUTH_URL + "broker/code/" + code);
    }

    private static Broker getBrokerFromJSONObject(JSONObject jsonObject) throws JSONException {
        Broker broker = new Broker();

        broker.objectId = jsonObject.optLong("id");
        // The brokerId is required: getString throws when it is missing and fails the whole parse.
        // The other fields fall back to "", false or 0.
        broker.brokerId = jsonObject.getString("brokerId");
        broker.name = jsonObject.optString("name");
        broker.label = jsonObject.optString("label");
        broker.active = jsonObject.optBoolean("active");
        broker.allowTrading = jsonObject.optBoolean("allowTrading");
        broker.logo = jsonObject.optString("logo");
        broker.primaryAddress1 = jsonObject.optString("primaryAddress1");
        broker.emailAddress1 = jsonObject.optString("emailAddress1");
        broker.officePhone = jsonObject.optString("officePhone");
        broker.webSite = jsonObject.optString("webSite");
        broker.termsAndConditionsURL = jsonObject.optString("termsAndConditionsURL");
        broker.endPointURL = jsonObject.optString("endPointURL");
        broker.endPointUsername = jsonObject.optString("endPointUsername");
        broker.endPointPassword = jsonObject.optString("endPointPassword");

        return broker;
    }

    private class GetBrokerList extends AsyncTask<String, Void, List<Broker>> {
        private AsyncResponse delegate;

        public GetBrokerList(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<Broker> doInBackground(String... params) {
            // Stays null when no response arrives.
            List<Broker> brokers = null;
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            if (jsonString != null) {
                try {
                    // The list is expected as a top-level JSON array.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    brokers = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        brokers.add(getBrokerFromJSONObject(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                    // Reset to null so that brokers parsed before the error are neither cached nor
                    // delivered; the delegate sees the same null as a failed fetch.
                    brokers = null;
                }
            }
            return brokers;
        }

        @Override
        protected void onPostExecute(List<Broker> brokers) {
            // A null or empty result leaves the previous cache untouched; clearing before addAll
            // replaces the cache instead of extending it.
            if (brokers != null && brokers.size() > 0) {
                cachedBrokers.clear();
                cachedBrokers.addAll(brokers);
            }
            // The delegate gets the fetched list, not the cache.
            delegate.receiveListResponse(brokers);
        }
    }

    private class GetBroker extends AsyncTask<String, Void, Broker> {
        private AsyncResponse delegate;

        public GetBroker(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Broker doInBackground(String... params) {
            Broker broker = null;
            String jsonString = WebServiceUtil.getJSONData(params[0], TAG);

            if (jsonString != null) {
                try {
                    // Bad JSON or a missing brokerId leaves broker null, which is the same answer
                    // as "no such broker".
                    broker = getBrokerFromJSONObject(new JSONObject(jsonString));
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return broker;
        }

        @Override
        protected void onPostExecute(Broker broker) {
            delegate.receiveObjectResponse(broker);
        }
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getAllowTrading() {
        return allowTrading;
    }

    public String getLogo() {
        return logo;
    }

    public String getPrimaryAddress1() {
        return primaryAddress1;
    }

    public String getEmailAddress1() {
        return emailAddress1;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getTermsAndConditionsURL() {
        return termsAndConditionsURL;
    }

    public String getEndPointURL() {
        return endPointURL;
    }

    public String getEndPointUsername() {
        return endPointUsername;
    }

    public String getEndPointPassword() {
        return endPointPassword;
    }
}
