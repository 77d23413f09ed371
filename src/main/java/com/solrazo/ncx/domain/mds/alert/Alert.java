/*
 * Builds a price alert for a security and posts it to the market-data service. getInstance hands
 * out one shared Alert that serves as the entry point. Callers build filled instances with
 * newAlert and send one with registerAlert. That starts a ProcessAlert task, which serializes the
 * alert and posts it on a background thread. The task then passes the parsed ServerResponse, or
 * null, to the caller's AsyncResponse on the main thread.
 */
package com.solrazo.ncx.domain.mds.alert;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.util.WebServiceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends MTraderDocument {

  public static final String TAG = Alert.class.getSimpleName();
  /**
   * Created on the first getInstance call and reused afterwards; its own fields stay null unless a
   * caller sets them.
   */
  private static Alert _instance;

  private String securityId;
  private Double alertPrice;
  private String deviceToken;
  private String clientId;
  private String brokerId;
  private String userId;

  private Alert() {}

  private Alert(String securityId, Double alertPrice, String deviceToken, String clientId, String brokerId, String userId) {
    this.securityId = securityId;
    this.alertPrice = alertPrice;
    this.deviceToken = deviceToken;
    this.clientId = clientId;
    this.brokerId = brokerId;
    this.userId = userId;
  }

  public static Alert getInstance() {
    if (_instance == null) {
      _instance = new Alert();
    }

    return _instance;
  }

  /**
   * An instance method only so it can be reached through getInstance; it ignores this object's
   * fields and returns a new, separate Alert.
   */
  public Alert newAlert(String securityId, Double alertPrice, String deviceToken, String clientId, String brokerId, String userId) {
    return new Alert(securityId, alertPrice, deviceToken, clientId, brokerId, userId);
  }

  public String getSecurityId() {
    return securityId;
  }

  public void setSecurityId(String securityId) {
    this.securityId = securityId;
  }

  public Double getAlertPrice() {
    return alertPrice;
  }

  public void setAlertPrice(Double alertPrice) {
    this.alertPrice = alertPrice;
  }

  public String getDeviceToken() {
    return deviceToken;
  }

  public void setDeviceToken(String deviceToken) {
    this.deviceToken = deviceToken;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getBrokerId() {
    return brokerId;
  }

  public void setBrokerId(String brokerId) {
    this.brokerId = brokerId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Each call starts a new task, because an AsyncTask can be executed only once.
   */
  public void registerAlert(Alert alert, AsyncResponse response) {
    new ProcessAlert(response).execute(alert);
  }

  private static class ProcessAlert extends AsyncTask<Alert, Void, ServerResponse> {

    private AsyncResponse delegate;

    public ProcessAlert(AsyncResponse delegate) {
      this.delegate = delegate;
    }

    @Override
    protected ServerResponse doInBackground(Alert... params) {
      Alert alert = params[0];
      // org.json drops a key whose value is null, so unset fields are absent from the body. A
      // JSONException, for example from a NaN alertPrice, stops filling at that key and is logged.
      // The partly filled object is still posted.
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("securityId", alert.getSecurityId());
        jsonObject.put("alertPrice", alert.getAlertPrice());
        jsonObject.put("deviceToken", alert.getDeviceToken());
        jsonObject.put("clientId", alert.getClientId());
        jsonObject.put("brokerId", alert.getBrokerId());
        jsonObject.put("userId", alert.getUserId());
      } catch (JSONException je) {
        Log.e(Alert.TAG, je.getMessage(), je);
      }

      // Stays null when no response arrives or the reply cannot be parsed, and the delegate then
      // receives null.
      ServerResponse result = null;
      String response = WebServiceUtil.postJSONData("https://ws.example/zte/marketdata/device/register-alert", jsonObject, Alert.TAG, null, null);
      if (response != null) {
        try {
          JSONObject jsonResult = new JSONObject(response);
          // getBoolean throws when success is missing or not a boolean, which lands in the catch
          // below; a missing msgCode becomes an empty string.
          boolean success = jsonResult.getBoolean("success");
          String msgCode = jsonResult.optString("msgCode");
          result = new ServerResponse(success, msgCode);
        } catch (JSONException je) {
          Log.e(Alert.TAG, "Error processing JSON Response", je);
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
      // Runs on the main thread after doInBackground returns.
      delegate.receiveObjectResponse(result);
    }

  }

}
