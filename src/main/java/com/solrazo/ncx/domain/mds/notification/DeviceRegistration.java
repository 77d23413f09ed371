/*
 * Sends a device's registration details to the market-data service, either as a new registration
 * or as an update. The details are type, token, client, broker code, user, model and app version.
 * Callers reach the shared instance through getInstance and fill a separate object from
 * newDeviceRegistration through its setters. They pass that object to registerDevice or
 * updateDeviceRegistration, each of which starts a background task that serializes it and posts it
 * to its own endpoint. The server's reply is not read, so the caller's AsyncResponse receives a
 * success result on the main thread whether or not the post went through.
 */
package com.solrazo.ncx.domain.mds.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.util.WebServiceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistration extends MTraderDocument {

  public static final String TAG = DeviceRegistration.class.getSimpleName();
  /**
   * Created lazily on the first getInstance call; newDeviceRegistration instead returns a new,
   * unshared object each time.
   */
  private static DeviceRegistration _instance;

  private String type;
  private String deviceToken;
  private String clientId;
  private String brokerCode;
  private String userId;
  private String deviceModel;
  private String appVersion;

  private DeviceRegistration() {}

  public static DeviceRegistration getInstance() {
    if (_instance == null) {
      _instance = new DeviceRegistration();
    }

    return _instance;
  }

  /**
   * The private constructor leaves every field null, so set the ones to send before passing the
   * object on.
   */
  public static DeviceRegistration newDeviceRegistration() {
    return new DeviceRegistration();
  }

  /**
   * Sends the same body as registerDevice; only the endpoint differs.
   */
  public void updateDeviceRegistration(DeviceRegistration deviceRegistration, AsyncResponse response) {
    new UpdateDeviceRegistration(response).execute(deviceRegistration);
  }

  public void registerDevice(DeviceRegistration deviceRegistration, AsyncResponse response) {
    new RegisterDevice(response).execute(deviceRegistration);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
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

  public String getBrokerCode() {
    return brokerCode;
  }

  public void setBrokerCode(String brokerCode) {
    this.brokerCode = brokerCode;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * Both task classes build identical JSON from the same seven fields, so a change to the payload
   * must be made in each.
   */
  private static class RegisterDevice extends AsyncTask<DeviceRegistration, Void, ServerResponse> {

    private AsyncResponse delegate;

    public RegisterDevice(AsyncResponse delegate) {
      this.delegate = delegate;
    }

    @Override
    protected ServerResponse doInBackground(DeviceRegistration... params) {
      DeviceRegistration deviceRegistration = params[0];
      // Every value is a String, so put either adds the key or, for a null value, drops it; unset
      // fields are therefore absent from the body.
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("type", deviceRegistration.getType());
        jsonObject.put("deviceToken", deviceRegistration.getDeviceToken());
        jsonObject.put("clientId", deviceRegistration.getClientId());
        jsonObject.put("brokerCode", deviceRegistration.getBrokerCode());
        jsonObject.put("userId", deviceRegistration.getUserId());
        jsonObject.put("deviceModel", deviceRegistration.getDeviceModel());
        jsonObject.put("appVersion", deviceRegistration.getAppVersion());
      } catch (JSONException je) {
        Log.e(DeviceRegistration.TAG, je.getMessage(), je);
      }

      // TODO: process the response and client should be able to reattempt the
      // registration if not successfull
      WebServiceUtil.postJSONData("https://ws.example/zte/marketdata/device/register", jsonObject, DeviceRegistration.TAG, null, null);

      // Fixed result of true with an empty message code, whatever postJSONData returned or whether
      // it failed.
      return new ServerResponse(true, "");
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
      // Called on the main thread; a null delegate makes this throw a NullPointerException.
      delegate.receiveObjectResponse(result);
    }

  }

  private static class UpdateDeviceRegistration extends AsyncTask<DeviceRegistration, Void, ServerResponse> {

    private AsyncResponse delegate;

    public UpdateDeviceRegistration(AsyncResponse delegate) {
      this.delegate = delegate;
    }

    @Override
    protected ServerResponse doInBackground(DeviceRegistration... params) {
      // Reads only the first argument; updateDeviceRegistration passes exactly one.
      DeviceRegistration deviceRegistration = params[0];
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("type", deviceRegistration.getType());
        jsonObject.put("deviceToken", deviceRegistration.getDeviceToken());
        jsonObject.put("clientId", deviceRegistration.getClientId());
        jsonObject.put("brokerCode", deviceRegistration.getBrokerCode());
        jsonObject.put("userId", deviceRegistration.getUserId());
        jsonObject.put("deviceModel", deviceRegistration.getDeviceModel());
        jsonObject.put("appVersion", deviceRegistration.getAppVersion());
      } catch (JSONException je) {
        Log.e(DeviceRegistration.TAG, je.getMessage(), je);
      }

      // TODO: process the response and client should be able to reattempt the
      // registration if not successfull
      WebServiceUtil.postJSONData("https://ws.example/zte/marketdata/device/update-registration", jsonObject, DeviceRegistration.TAG, null, null);

      // As in RegisterDevice, the delegate is told the update succeeded regardless of the reply.
      return new ServerResponse(true, "");
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
      delegate.receiveObjectResponse(result);
    }

  }

}
