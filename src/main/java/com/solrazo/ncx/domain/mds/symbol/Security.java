/*
 * Loads lists of securities from the market-data service and parses each JSON entry into a
 * Security. Two static caches hold the results: lists keyed by the full request URL, and a single
 * list of index symbols. A cache hit answers at once. A miss fetches either asynchronously through
 * GetSecurityList or GetIndexSymbolList, which deliver to an AsyncResponse on the main thread, or
 * synchronously through getSecurityListInSameThread. findSecurityByObjectId searches both caches
 * before falling back to a blocking fetch of a fixed list.
 */
package com.solrazo.ncx.domain.mds.symbol;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Security extends MTraderDocument {

  public static final String TAG = Security.class.getSimpleName();
  /**
   * Keyed by the URL from getSecurityListURL, so two filter maps share an entry only if they
   * produce identical text; an entry is written only after a whole response parses.
   */
  private static final Map<String, ArrayList<Security>> cachedSecurityList = new ConcurrentHashMap<String, ArrayList<Security>>();
  /**
   * GetIndexSymbolList replaces the contents as a whole while holding a lock on this list, and
   * findSecurityByObjectId reads it under the same lock.
   */
  private static final ArrayList<Security> cachedIndexSymbols = new ArrayList<Security>();
  private static Security _instance;

  private String securityID;
  private String symbol;
  private String objectId;
  private Double currentValue;
  private Date valueDate;
  private String currency;
  private Boolean isIndex;
  private String name, label, sector, exchange;

  private Security() {}

  /**
   * Lazily created shared object used to reach the instance methods; its own fields stay null
   * unless set.
   */
  public static Security getInstance() {
    if (_instance == null) {
      _instance = new Security();
    }

    return _instance;
  }

  public String getSecurityID() {
    return securityID;
  }

  public void setSecurityID(String securityID) {
    this.securityID = securityID;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public Double getCurrentValue() {
    return currentValue;
  }

  public void setCurrentValue(Double currentValue) {
    this.currentValue = currentValue;
  }

  public Date getValueDate() {
    return valueDate;
  }

  public void setValueDate(Date valueDate) {
    this.valueDate = valueDate;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public Boolean getIsIndex() {
    return isIndex;
  }

  public void setIsIndex(Boolean isIndex) {
    this.isIndex = isIndex;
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

  public String getSector() {
    return sector;
  }

  public void setSector(String sector) {
    this.sector = sector;
  }

  public String getExchange() {
    return exchange;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public static void findSecurityList(Map<String, String> filterPropertyMap, AsyncResponse delegate) {
    String url = getSecurityListURL(filterPropertyMap);
    new GetSecurityList(delegate).execute(url);
  }

  /**
   * On a miss or an empty entry, this fetches the list for filterPropertyMap with
   * getSecurityListInSameThread, which does network I/O on the calling thread.
   */
  public List<Security> findCachedSecurityList(Map<String, String> filterPropertyMap) {
    String url = getSecurityListURL(filterPropertyMap);
    List<Security> results = cachedSecurityList.get(url);
    if (results == null || results.size() == 0) {
      results = getSecurityListInSameThread(filterPropertyMap);
    }
    return results;
  }

  /**
   * On a hit the delegate is called at once on the caller's thread. On a miss or an empty entry it
   * is called later on the main thread, after an asynchronous fetch that also fills the cache.
   */
  public static void findCachedSecurityList(Map<String, String> filterPropertyMap, AsyncResponse delegate) {
    String url = getSecurityListURL(filterPropertyMap);
    List<Security> results = cachedSecurityList.get(url);
    if (results != null && results.size() > 0) {
      delegate.receiveListResponse(results);
    } else {
      Security.findSecurityList(filterPropertyMap, delegate);
    }
  }

  /**
   * Appends key=value& for each entry, in the map's iteration order and with no encoding, after
   * the list endpoint and a ?. For example, a map holding only t=l yields the endpoint followed by
   * ?t=l&, and an empty map yields the endpoint followed by a bare ?. Maps with no defined order
   * can give different cache keys for the same filters.
   */
  private static String getSecurityListURL(Map<String, String> filterPropertyMap) {
    StringBuilder sb = new StringBuilder();
    Iterator<String> keys = filterPropertyMap.keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      sb.append(key).append("=").append(filterPropertyMap.get(key)).append("&");
    }

    StringBuilder result = new StringBuilder();
    result.append("https://ws.example/zte/marketdata/security/list?").append(sb.toString());

    return result.toString();
  }

  /**
   * A non-empty list is delivered immediately; otherwise the index list is fetched and the cache
   * refilled, so an empty cache left by an earlier failed fetch is retried on the next call.
   */
  public void findCachedIndexSymbols(AsyncResponse delegate) {
    List<Security> results = cachedIndexSymbols;
    if (results != null && results.size() > 0) {
      delegate.receiveListResponse(results);
    } else {
      findIndexSymbols(delegate);
    }
  }

  public void findIndexSymbols(AsyncResponse delegate) {
    new GetIndexSymbolList(delegate).execute("https://ws.example/zte/marketdata/security/index/list");
  }

  /**
   * Searches the URL-keyed lists first and stops at the first match, then scans the index symbols,
   * where a match replaces one found earlier. Only when neither cache matches does it fetch, on
   * the calling thread, the list for the fixed filters s=A and t=l, which also caches that list.
   * Returns null if the ID is found in none of these.
   */
  public Security findSecurityByObjectId(String objectId) {
    boolean securityFound = false;
    Security security = null;
    for (ArrayList<Security> securities : cachedSecurityList.values()) {
      for (Security secObj : securities) {
        if (secObj.objectId.equals(objectId)) {
          securityFound = true;
          security = secObj;
          break;
        }
      }

      if (securityFound) {
        break;
      }
    }

    synchronized (Security.cachedIndexSymbols) {
      for (Security secObj : Security.cachedIndexSymbols) {
        if (secObj.objectId.equals(objectId)) {
          security = secObj;
          break;
        }
      }
    }

    if (security == null) {
      Map<String, String> filterPropertyMap = new HashMap<String, String>();
      filterPropertyMap.put("s", "A");
      filterPropertyMap.put("t", "l");
       // Blocks the calling thread on network I/O; on failure this returns an empty list, so the
       // loop finds nothing.
       ArrayList<Security> securities = getSecurityListInSameThread(filterPropertyMap);
      for (Security secObj : securities) {
        if(secObj.objectId.equals(objectId)) {
            security = secObj;
          break;
        }
      }
    }

    return security;
  }

  private ArrayList<Security> getSecurityListInSameThread(Map<String, String> filterPropertyMap) {
    String url = getSecurityListURL(filterPropertyMap);

    // StrictMode exists from API 9. permitAll lets the blocking request below run on the main
    // thread without throwing; the thread's own policy is put back after it.
    StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }

    ArrayList<Security> results = null;
    String response = WebServiceUtil.getJSONData(url, TAG);
    StrictMode.setThreadPolicy(threadPolicy);
    // The result is always a new list. When parsing stops on a JSONException, the entries parsed
    // so far are returned but nothing is cached.
    results = new ArrayList<Security>();
    if (response != null) {
      try {
        JSONArray jarray = new JSONArray(response);

        for (int i = 0; i < jarray.length(); i++) {
          results.add(getSecurityFromJSONObject(jarray.getJSONObject(i)));
        }

        cachedSecurityList.put(url, results);
      } catch (JSONException je) {
        Log.e(TAG, "Error processing JSON Response", je);
      }
    }
    return results;
  }

  /**
   * A key read with getString must be present or a JSONException is thrown, which aborts the
   * caller's whole list parse. name is copied from symbol. Missing optional fields default to a
   * price of 0.0, a value date of the current time in epoch milliseconds, an empty currency and
   * sector, and isIndex false.
   */
  private static Security getSecurityFromJSONObject(JSONObject jobject) throws JSONException {
    Security security = new Security();
    security.setName(jobject.getString("symbol"));
    security.setSecurityID(jobject.getString("securityID"));
    security.setSymbol(jobject.getString("symbol"));
    security.setLabel(jobject.getString("label"));
    security.setObjectId(jobject.getString("id"));
    security.setExchange(jobject.getString("exchangeCode")); // throw exception if it does not exist
    security.setCurrentValue(jobject.optDouble("lastPrice", 0.0d));
    security.setValueDate(new Date(jobject.optLong("lastPriceDttm", new Date().getTime())));
    security.setCurrency(jobject.optString("currency"));
    security.setIsIndex(jobject.optBoolean("isIndex"));
    security.setSector(jobject.optString("sector"));

    return security;
  }

  /**
   * Static, so it holds no reference to a Security object; the URL passed to execute also serves
   * as the cache key.
   */
  private static class GetSecurityList extends AsyncTask<String, Void, List<Security>> {

    private AsyncResponse delegate;

    public GetSecurityList(AsyncResponse delegate) {
      this.delegate = delegate;
    }

    @Override
    protected List<Security> doInBackground(String... params) {
      String url = params[0];

      List<Security> results = null;
      String response = WebServiceUtil.getJSONData(url, TAG);
      // The delegate receives an empty list when there is no response, and a partial list when
      // parsing fails partway.
      results = new ArrayList<Security>();
      if (response != null) {
        try {
          JSONArray jarray = new JSONArray(response);

          for (int i = 0; i < jarray.length(); i++) {
            results.add(getSecurityFromJSONObject(jarray.getJSONObject(i)));
          }

          // Written only after a full parse, like getSecurityListInSameThread.
          // findCachedSecurityList treats an empty entry as a miss.
          cachedSecurityList.put(url, (ArrayList<Security>) results);
        } catch (JSONException je) {
          Log.e(TAG, "Error processing JSON Response", je);
        }
      }

      return results;
    }

    @Override
    protected void onPostExecute(List<Security> result) {
      delegate.receiveListResponse(result);
    }

  }

  /**
   * Not static, so each task keeps a reference to the Security it was started from.
   */
  private class GetIndexSymbolList extends AsyncTask<String, Void, List<Security>> {

    private AsyncResponse delegate;

    public GetIndexSymbolList(AsyncResponse delegate) {
      this.delegate = delegate;
    }

    @Override
    protected List<Security> doInBackground(String... params) {
      String url = params[0];
      List<Security> results = null;

      String response = WebServiceUtil.getJSONData(url, TAG);

      results = new ArrayList<Security>();
      if (response != null) {
        try {
          JSONArray jarray = new JSONArray(response);
          for (int i = 0; i < jarray.length(); i++) {
            results.add(getSecurityFromJSONObject(jarray.getJSONObject(i)));
          }
        } catch (JSONException je) {
          Log.e(TAG, "Error processing JSON Response", je);
        }
      }

      // Runs even when the fetch or parse failed, so the cache is replaced by an empty or partial
      // list rather than keeping its previous entries.
      synchronized (cachedIndexSymbols) {
        cachedIndexSymbols.clear();
        cachedIndexSymbols.addAll(results);
      }

      return results;
    }

    @Override
    protected void onPostExecute(List<Security> result) {
      delegate.receiveListResponse(result);
    }

  }

}
