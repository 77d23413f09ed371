/*
 * Sends login, password recovery and account creation commands to the auth service as JSON POSTs.
 * Each command runs in a static AsyncTask and answers its delegate on the main thread. A
 * successful login parses the returned client and stores it as the process-wide current user;
 * other code reads that user's auth token. Every command takes its broker code from Broker's
 * current broker, so a broker must be chosen first.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.WebServiceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of the current broker. The shared instance starts the login, password recovery and
 * account creation calls, and holds the logged-in user.
 */
public class Client extends MTraderDocument {

    public final static String TAG = Client.class.getSimpleName();

    /**
     * The instance returned by getInstance only starts commands and answers currentUser().
     */
    private static Client _instance;
    /**
     * Static, so every caller sees the same user; in this code only a successful login sets it,
     * and nothing here clears it.
     */
    private static Client currentUser;

    private Long objectId;
    private String name;
    private String label;
    private String firstName;
    private String lastName;
    private String cellPhone;
    private String emailAddress1;
    private String username;
    private String password;
    private String brokerId;
    private String authToken;
    private String orderRoutingSCI;

    private Client() {}

    public static Client getInstance() {
        if (_instance == null) {
            _instance = new Client();
        }
        return _instance;
    }

    /**
     * The constructor is private, so this builds the blank client that callers fill through
     * setters and pass to createAccountForBroker.
     */
    public static Client newClient() {
        return new Client();
    }

    /**
     * The logged-in client, or null before a successful login.
     */
    public Client currentUser() {
        return Client.currentUser;
    }

    /**
     * Logs in with the current broker. The delegate receives the client, which becomes
     * currentUser(), or null when the login is refused.
     */
    public void loginClientInBackground(String username, String password, AsyncResponse delegate) {
        // The broker code is read now, on the calling thread, and passed to the task as its third
        // parameter.
        new LoginClient(delegate).execute(username, password, Broker.getInstance().currentBroker().getBrokerId());
    }

    /**
     * The delegate receives the server's success flag and msgCode, or null when there is no answer.
     */
    public void recoverPasswordForUserName(String username, AsyncResponse delegate) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("brokerId", Broker.getInstance().currentBroker().getBrokerId());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // PostClientCommand turns the reply into a ServerResponse.
        new PostClientCommand(delegate, jsonObject).execute(Constants.ZTE_AUTH_URL + "client/recover-password");
    }

    /**
     * Creates the client with the current broker. On success the msgCode is the new client's id.
     */
    public void createAccountForBroker(Client client, AsyncResponse delegate) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fields never set on the passed client are null; org.json's put with a null value
            // removes the key, so those fields are left out of the request.
            jsonObject.put("firstName", client.firstName);
            jsonObject.put("lastName", client.lastName);
            jsonObject.put("cellPhone", client.cellPhone);
            jsonObject.put("emailAddress1", client.emailAddress1);
            jsonObject.put("username", client.username);
            jsonObject.put("password", client.password);
            jsonObject.put("brokerId", Broker.getInstance().currentBroker().getBrokerId());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        new PostClientCommand(delegate, jsonObject).execute(Constants.ZTE_AUTH_URL + "client/create");
    }

    private static Client getClientFromJSONObject(JSONObject jsonObject) throws JSONException {
        Client client = new Client();

        // The id is required: getLong throws when it is missing, and the login then counts as
        // failed. The other fields fall back to "".
        client.objectId = jsonObject.getLong("id");
        client.name = jsonObject.optString("name");
        client.label = jsonObject.optString("label");
        client.firstName = jsonObject.optString("firstName");
        client.lastName = jsonObject.optString("lastName");
        client.cellPhone = jsonObject.optString("cellPhone");
        client.emailAddress1 = jsonObject.optString("emailAddress1");
        client.username = jsonObject.optString("username");
        client.brokerId = jsonObject.optString("brokerId");
        client.authToken = jsonObject.optString("authToken");
        client.orderRoutingSCI = jsonObject.optString("orderRoutingSCI");

        return client;
    }

    /**
     * Params: username, password, broker code.
     */
    private static class LoginClient extends AsyncTask<String, Void, Client> {
        private AsyncResponse delegate;

        public LoginClient(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Client doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("username", params[0]);
                jsonObject.put("password", params[1]);
                jsonObject.put("brokerId", params[2]);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            Client client = null;
            // Any non-null reply is parsed as a client; a reply that is not a JSON object with an
            // id leaves client null.
            String response = WebServiceUtil.postJSONData(Constants.ZTE_AUTH_URL + "client/login", jsonObject, TAG, null, null);
            if (response != null) {
                try {
                    client = getClientFromJSONObject(new JSONObject(response));
                    // The parser reads no password, so the password that was typed is kept on the
                    // returned client.
                    client.password = params[1];
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return client;
        }

        @Override
        protected void onPostExecute(Client client) {
            // A failed login leaves any earlier current user in place.
            if (client != null) {
                // Set before the delegate runs, so the delegate can already read currentUser().
                Client.currentUser = client;
            }
            delegate.receiveObjectResponse(client);
        }
    }

    private static class PostClientCommand extends AsyncTask<String, Void, ServerResponse> {
        private AsyncResponse delegate;
        private JSONObject jsonObject;

        public PostClientCommand(AsyncResponse delegate, JSONObject jsonObject) {
            this.delegate = delegate;
            this.jsonObject = jsonObject;
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            ServerResponse result = null;
            String response = WebServiceUtil.postJSONData(params[0], jsonObject, TAG, null, null);
            if (response != null) {
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    // The success flag is required, so a reply without it gives null, the same as
                    // no reply. A missing msgCode becomes "".
                    boolean success = jsonResult.getBoolean("success");
                    String msgCode = jsonResult.optString("msgCode");
                    result = new ServerResponse(success, msgCode);
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            // Runs on the main thread; the delegate receives null when the command got no usable
            // answer.
            delegate.receiveObjectResponse(result);
        }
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

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setEmailAddress1(String emailAddress1) {
        this.emailAddress1 = emailAddress1;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getOrderRoutingSCI() {
        return orderRoutingSCI;
    }
}
