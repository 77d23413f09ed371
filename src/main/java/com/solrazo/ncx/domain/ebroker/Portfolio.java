/*
 * Fetches a broker's portfolios, and the holdings of one portfolio, from a remote web service and
 * turns the JSON replies into Portfolio and PortfolioHolding objects. Each public find method
 * builds a URL and starts an AsyncTask. The task downloads the feed on a background thread using
 * the current broker's endpoint credentials and the current user's auth token. It then parses each
 * array element with a static parser and hands the list to the caller's AsyncResponse on the UI
 * thread. The class is both a lazily created shared instance that issues requests and the value
 * type returned in portfolio lists.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portfolio extends MTraderDocument {

	public final static String TAG = Portfolio.class.getSimpleName();
	
	/*
	 * Singleton instance
	 */
	private static Portfolio _instance;

	private Long objectId;
	private String name;
	private String label;
	private String portfolioClass;
	private String exchange;
	private String accountNo;
	private String clearingHouseNo;
	private String currency;
	
	/**
	 * Set by the parser from epoch milliseconds in "dateOpened", or from the time of parsing when
	 * that key is absent.
	 */
	private Date dateOpened;
	
	/**
	 * The parser sets this and the other money totals to zero rather than reading them from the
	 * reply.
	 */
	private Double portfolioValue;
	private Double availableCash;
	private Double availableCredit;
	private Double costBasis;
	
	/**
	 * The parser starts this as an empty list; a holdings request returns its own list and does
	 * not fill this field.
	 */
	private List<PortfolioHolding> portfolioHoldings;
	
	/**
	 * Private, so instances come only from getInstance or the JSON parser.
	 */
	private Portfolio() { }
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards; its
	 * data fields stay unset unless a caller sets them.
	 */
	public static Portfolio getInstance() {
		if(_instance == null) {
			_instance = new Portfolio();
		}
		return _instance;
	}
	
	/**
	 * Returns at once, and the holdings list arrives later through delegate.receiveListResponse.
	 * For example, id 42 gives a URL ending "/positions/id/42".
	 */
	public void findHoldingsForPortfolioWithId(Long portfolioId, AsyncResponse delegate) {
		String fullURL = "https://ws.broker.example/ws/" + "orderrouting" + "/portfolio/positions/id/" + portfolioId;
		new GetHoldingsForPortfolio(delegate).execute(fullURL);
	}
	
	public void findFirmPortfoliosWithObjectId(Long firmId, AsyncResponse delegate) {
		// The URL uses the objectId of the broker current at call time, and the parsed Portfolio
		// list reaches the delegate later.
		String fullURL = "https://ws.broker.example/ws/" + "orderrouting" + "/portfolio/list/broker/id/" + Broker.getInstance().currentBroker().getObjectId();
		new GetPortfoliosForFirm(delegate).execute(fullURL);
	}
	
	/**
	 * An AsyncTask can be executed only once, so the find method creates a fresh task for each
	 * request.
	 */
	private class GetHoldingsForPortfolio extends AsyncTask<String, Void, List<PortfolioHolding>> {
		private AsyncResponse delegate = null;
		
        public GetHoldingsForPortfolio(AsyncResponse delegate) {
            this.delegate = delegate;
        }
        
        @Override
        protected List<PortfolioHolding> doInBackground(String... urls) {
			List<PortfolioHolding> foundList = new ArrayList<PortfolioHolding>();
				
				// Blocks the background thread for the HTTP call and reads credentials from the
				// Broker and Client singletons at this moment. A null feed skips parsing and
				// delivers an empty list.
				String webFeed = WebServiceUtil.getJSONData(urls[0], Portfolio.TAG, Broker.getInstance().currentBroker().getEndPointUsername(), Broker.getInstance().currentBroker().getEndPointPassword(), Client.getInstance().currentUser().getAuthToken());
				
				if(webFeed != null) {
					try {
						// The reply must be a top-level JSON array. Anything else throws
						// JSONException, which is logged, and the empty list is returned.
						JSONArray jsonArray = new JSONArray(webFeed);
						
						for(int i = 0; i < jsonArray.length(); i++) {
							// If an element fails to parse, the holdings added before it are kept
							// and the remaining elements are dropped.
							PortfolioHolding parsedObj = getHoldingFromJSONObject(jsonArray.getJSONObject(i));
							if(parsedObj != null) {
								foundList.add(parsedObj);
							}
						}
						
					} catch (JSONException e) {
						Log.e(Portfolio.TAG, "Error processing JSON Response", e);
					}
				}
			
            return foundList;
        }

        /**
         * Runs on the UI thread after doInBackground and calls the delegate without a null check,
         * so the task must be given a delegate.
         */
        protected void onPostExecute(List<PortfolioHolding> result) {
            delegate.receiveListResponse(result);
        }
	}
	
	private class GetPortfoliosForFirm extends AsyncTask<String, Void, List<Portfolio>> {
		private AsyncResponse delegate = null;
		
        public GetPortfoliosForFirm(AsyncResponse delegate) {
            this.delegate = delegate;
        }
        
        @Override
        protected List<Portfolio> doInBackground(String... urls) {
			List<Portfolio> foundList = new ArrayList<Portfolio>();
				
				String webFeed = WebServiceUtil.getJSONData(urls[0], Portfolio.TAG, Broker.getInstance().currentBroker().getEndPointUsername(), Broker.getInstance().currentBroker().getEndPointPassword(), Client.getInstance().currentUser().getAuthToken());
				
				if(webFeed != null) {
					try {
						// Same contract as the holdings task: a top-level array is required, and
						// on a JSON error the portfolios parsed so far are delivered.
						JSONArray jsonArray = new JSONArray(webFeed);
						
						for(int i = 0; i < jsonArray.length(); i++) {
							Portfolio parsedObj = getPortfolioFromJSONObject(jsonArray.getJSONObject(i));
							if(parsedObj != null) {
								foundList.add(parsedObj);
							}
						}
						
					} catch (JSONException e) {
						Log.e(Portfolio.TAG, "Error processing JSON Response", e);
					}
				}
			
            return foundList;
        }

        protected void onPostExecute(List<Portfolio> result) {
            delegate.receiveListResponse(result);
        }
	}
	
	/**
	 * Reads fields with opt getters, which return defaults instead of throwing, so a missing "id"
	 * gives 0. The name comes from "code" and the class from "accountType".
	 */
	private static Portfolio getPortfolioFromJSONObject(JSONObject jsonObject) throws JSONException {
		Portfolio parsedObj = new Portfolio();
		
		parsedObj.objectId = jsonObject.optLong("id");
		parsedObj.name = jsonObject.optString("code");
		parsedObj.label = jsonObject.optString("label");
		parsedObj.portfolioClass = jsonObject.optString("accountType");
		parsedObj.exchange = jsonObject.optString("exchange");
		parsedObj.accountNo = jsonObject.optString("accountNumber");
		parsedObj.clearingHouseNo = jsonObject.optString("clearingHouseNo");
		
		// Currency is a fixed code and every money total is zero, whatever the reply contains.
		parsedObj.currency = "NGN";
		parsedObj.portfolioValue = 0.0D;
		parsedObj.availableCash = 0.0D;
		parsedObj.availableCredit = 0.0D;
		parsedObj.costBasis = 0.0D;
		
		parsedObj.dateOpened = new Date(jsonObject.optLong("dateOpened", new Date().getTime()));
            
		// Gives each parsed portfolio a non-null, empty holdings list.
		parsedObj.setPortfolioHoldings(new ArrayList<PortfolioHolding>());
		
		return parsedObj;
	}
	
	/**
	 * Builds one holding. Missing numeric keys come back from optDouble as NaN, and a missing
	 * "valueDate" becomes epoch 0.
	 */
	private static PortfolioHolding getHoldingFromJSONObject(JSONObject jsonObject) throws JSONException {
		PortfolioHolding parsedObj = new PortfolioHolding();
		
		parsedObj.setPortfolioId(jsonObject.optLong("accountId"));
		// Provisional value, replaced below when a cached security matches this holding.
		parsedObj.setMdsSecurityObjectId(jsonObject.optString("securityId"));
		
		parsedObj.setSecurityId(jsonObject.optString("secID"));
		parsedObj.setSecurityName(jsonObject.optString("symbol"));
		parsedObj.setSecurityExchange(jsonObject.optString("exchange"));
		parsedObj.setSecuritySector(jsonObject.optString("sector"));
		
		parsedObj.setQuantityHeld(jsonObject.optDouble("quantity"));
		parsedObj.setCostBasis(jsonObject.optDouble("avgPrice"));
		parsedObj.setMarketValue(jsonObject.optDouble("mktValue"));
		parsedObj.setGain(jsonObject.optDouble("gain"));
		parsedObj.setPercentGain(jsonObject.optDouble("percGain"));
		parsedObj.setValueDate(new Date(jsonObject.optLong("valueDate")));
            
	    // Fixed filter entries passed to the cached security lookup.
	    Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("s", "A");
		keyMap.put("t", "l");
		
		/*
		 * Find the correct security object for this holding
		 */
		List<Security> allSecs = Security.getInstance().findCachedSecurityList(keyMap);
		// Linear scan in which the first cached security whose exchange and name equal the
		// holding's exchange and symbol supplies the objectId. If nothing matches, or the cache
		// returns null, the "securityId" value from JSON stays.
		if(allSecs != null) {
			for(Security sec : allSecs) {
				if(sec.getExchange().equals(parsedObj.getSecurityExchange()) && sec.getName().equals(parsedObj.getSecurityName())) {
					parsedObj.setMdsSecurityObjectId(sec.getObjectId());
					break;
				}
			}
		}
		
		return parsedObj;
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

	public String getPortfolioClass() {
		return portfolioClass;
	}

	public void setPortfolioClass(String portfolioClass) {
		this.portfolioClass = portfolioClass;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getClearingHouseNo() {
		return clearingHouseNo;
	}

	public void setClearingHouseNo(String clearingHouseNo) {
		this.clearingHouseNo = clearingHouseNo;
	}

	public Date getDateOpened() {
		return dateOpened;
	}

	public void setDateOpened(Date dateOpened) {
		this.dateOpened = dateOpened;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Double getPortfolioValue() {
		return portfolioValue;
	}

	public void setPortfolioValue(Double portfolioValue) {
		this.portfolioValue = portfolioValue;
	}

	public Double getAvailableCash() {
		return availableCash;
	}

	public void setAvailableCash(Double availableCash) {
		this.availableCash = availableCash;
	}

	public Double getAvailableCredit() {
		return availableCredit;
	}

	public void setAvailableCredit(Double availableCredit) {
		this.availableCredit = availableCredit;
	}

	public Double getCostBasis() {
		return costBasis;
	}

	public void setCostBasis(Double costBasis) {
		this.costBasis = costBasis;
	}

	public List<PortfolioHolding> getPortfolioHoldings() {
		return portfolioHoldings;
	}

	public void setPortfolioHoldings(List<PortfolioHolding> portfolioHoldings) {
		this.portfolioHoldings = portfolioHoldings;
	}

}
