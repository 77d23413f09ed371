/*
 * Retrieves ledger entries for one account, limited by a date range and a row window, from the
 * broker's web service and maps each JSON entry to a Transaction. findTransactionsForAccount
 * builds the query URL and starts an AsyncTask. The task downloads the feed off the UI thread with
 * the current broker's credentials and the user's auth token. It then reads the "result" array and
 * passes the parsed list to the caller's AsyncResponse on the UI thread. Transaction is both the
 * shared request issuer and the record type in that list.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends MTraderDocument {

	public final static String TAG = Transaction.class.getSimpleName();
	
	private static Transaction _instance;

	private Long objectId;
	private String name;
	private String label;
	/**
	 * Filled from the reply's "description".
	 */
	private String descrp;
	private String currency;
	
	private Double debitAmount;
	private Double creditAmount;
	private Double balance;
	
	private Date transactionDate;
	private Date valueDate;
	
	/**
	 * Private, so instances come only from getInstance or the JSON parser.
	 */
	private Transaction() { }
	
	/**
	 * Creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static Transaction getInstance() {
		if(_instance == null) {
			_instance = new Transaction();
		}
		return _instance;
	}
	
	public void findTransactionsForAccount(Long accountId, Date startDate, Date endDate, Integer rangeStart, Integer rangeEnd, AsyncResponse delegate) {
		// Query parameters: a is the account id, b and c the range bounds, and sd and ed the dates
		// formatted as yyyy-MM-dd. For example, accountId 7, rangeStart 0 and rangeEnd 50 give
		// "?a=7&b=0&c=50&sd=...". A null id or bound is concatenated as the text "null".
		String fullURL = Broker.getInstance().currentBroker().getEndPointURL() + "finance/filedger/list/account/id?a=" + accountId + "&b=" + rangeStart + "&c=" + rangeEnd + "&sd=" + StringDateUtil.formatDateValue(startDate, "yyyy-MM-dd") + "&ed=" + StringDateUtil.formatDateValue(endDate, "yyyy-MM-dd");
		new GetTransactionsForAccount(delegate).execute(fullURL);
	}
	
	private class GetTransactionsForAccount extends AsyncTask<String, Void, List<Transaction>> {
		private AsyncResponse delegate = null;
		
        public GetTransactionsForAccount(AsyncResponse delegate) {
            this.delegate = delegate;
        }
        
        @Override
        protected List<Transaction> doInBackground(String... urls) {
			List<Transaction> foundList = new ArrayList<Transaction>();
				
				// Credentials are read from the Broker and Client singletons when the task runs,
				// not when it was created. A null feed delivers an empty list.
				String webFeed = WebServiceUtil.getJSONData(urls[0], Transaction.TAG, Broker.getInstance().currentBroker().getEndPointUsername(), Broker.getInstance().currentBroker().getEndPointPassword(), Client.getInstance().currentUser().getAuthToken());
				
				if(webFeed != null) {
					try {
						/*
						 * Find the Array with tag "result"
						 */
						JSONObject baseObj = new JSONObject(webFeed);
						// The reply must be a JSON object holding a "result" array. Otherwise a
						// JSONException is logged and an empty list is delivered.
						JSONArray jsonArray = baseObj.getJSONArray("result");
						
						for(int i = 0; i < jsonArray.length(); i++) {
							// If an element fails to parse, the entries added before it are kept
							// and the rest are dropped.
							Transaction parsedObj = getTransactionFromJSONObject(jsonArray.getJSONObject(i));
							if(parsedObj != null) {
								foundList.add(parsedObj);
							}
						}
						
					} catch (JSONException e) {
						Log.e(Transaction.TAG, "Error processing JSON Response", e);
					}
				}
			
            return foundList;
        }

        /**
         * Runs on the UI thread and calls the delegate without a null check.
         */
        protected void onPostExecute(List<Transaction> result) {
            delegate.receiveListResponse(result);
        }
	}
	
	/**
	 * Uses opt getters, so a missing id gives 0, missing amounts become NaN, and missing dates
	 * become epoch 0 rather than throwing.
	 */
	private static Transaction getTransactionFromJSONObject(JSONObject jsonObject) throws JSONException {
		Transaction parsedObj = new Transaction();
		
		parsedObj.objectId = jsonObject.optLong("id");
		parsedObj.name = jsonObject.optString("name");
		parsedObj.label = jsonObject.optString("label");
		parsedObj.descrp = jsonObject.optString("description");
		
		parsedObj.debitAmount = jsonObject.optDouble("debitAmount");
		parsedObj.creditAmount = jsonObject.optDouble("creditAmount");
		parsedObj.balance = jsonObject.optDouble("balance");
		parsedObj.currency = jsonObject.optString("currency");
		
		// Both dates are read as epoch milliseconds.
		parsedObj.transactionDate = new Date(jsonObject.optLong("transactionDate"));
		parsedObj.valueDate = new Date(jsonObject.optLong("valueDate"));
		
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

	public String getDescrp() {
		return descrp;
	}

	public void setDescrp(String descrp) {
		this.descrp = descrp;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Double getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(Double debitAmount) {
		this.debitAmount = debitAmount;
	}

	public Double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(Double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}

}
