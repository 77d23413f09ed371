/*
 * Represents one trade order and also serves as the gateway for order-routing calls. The shared
 * instance from getInstance starts background tasks that list a portfolio's orders, validate an
 * order, submit it or cancel it, and each task reports to an AsyncResponse delegate through
 * onPostExecute. Listing builds a query URI, fetches a JSON array and turns each element into an
 * Order via getOrderFromJSONObject, which converts single-character FIX codes for status, side,
 * order type and time in force into readable names. Submission reverses this, turning those names
 * back into codes in a JSON body. Order totals come from matching the order's exchange and
 * security ID against the cached security list, then multiplying requested quantity by that
 * security's current value.
 */
package com.solrazo.ncx.domain.ebroker;

import android.os.AsyncTask;
import android.util.Log;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends MTraderDocument {
    /**
     * Created with every field null on the first getInstance call; it is used to reach the service
     * methods rather than to hold an order.
     */
    private static Order _instance;
    public final static String TAG = Order.class.getSimpleName();

    /**
     * Every endpoint this class calls starts with this base; the listing, cancel and submit paths
     * are appended to it.
     */
    private static final String ORDER_ROUTING_URI = "https://broker-ws.example/trading/orderrouting";

    /**
     * Status names the listing call accepts; ALL asks for orders of every status and maps to 'Z'
     * in getFixOrdStatus.
     */
    public static enum RestOrdStatus {ALL, NEW, PARTIALLY_FILLED, FILLED, CANCELED, EXPIRED}

    private String orderOrigin;
    private Long objectId;
    private String name;
    private String label;
    private String orderStatus;
    private String instrumentType;
    private String securityName;
    private String securityLabel;
    private String securityExchange;
    private String customerName;
    private String customerLabel;
    private String portfolioName;
    private String accountNo;
    private String portfolioLabel;
    private String orderCurrency;
    /**
     * Holds "BUY" or "SELL" when parsed, or null for an unrecognised side; SubmitTradeOrder sends
     * "1" for "BUY" and "2" for any other value.
     */
    private String orderType;
    /**
     * Holds a name such as "MARKET" or "LIMIT"; on submit only "MARKET" becomes "1" and every
     * other value is sent as "2".
     */
    private String priceType;
    /**
     * Keeps the raw timeInForce code exactly as received and sends it back unchanged on submit,
     * while orderTermLabel carries its readable name.
     */
    private String orderTermName;
    private String orderTermLabel;
    private String mdsSecurityObjectId;
    private Double quantityRequested;
    private Double quantityFilled;
    private Double quantityPending;
    private Double limitPrice;
    private Double stopPrice;
    /**
     * Requested quantity times the matched security's current value; it stays null until a cached
     * security matches.
     */
    private Double orderTotal;
    private Date orderDate;

    private Order() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static Order getInstance() {
        if (Order._instance == null) {
            Order._instance = new Order();
        }
        return Order._instance;
    }

    /**
     * Returns a fresh Order with all fields null, separate from the shared instance, for callers
     * to fill in before validating or submitting it.
     */
    public Order newOrder() {
        return new Order();
    }

    /**
     * Builds a GET URI of the form
     * base/portfolio/orders/id/{portfolioId}?begin=..&resultSize=..&startDate=..&endDate=..&ordStatus=..
     * and hands it to GetOrdersForPortfolio; begin and resultSize select the page of results and
     * both dates use the yyyy-MM-dd pattern.
     */
    public void findTradeOrdersInBackgroundForPortfolio(Long portfolioId, String ordStatus, Date startDate, Date endDate,
                                                        Integer begin, Integer resultSize, AsyncResponse delegate) {
        StringBuilder uriBuilder = new StringBuilder(ORDER_ROUTING_URI);
        uriBuilder.append("/").append("portfolio").append("/")
                .append("orders").append("/").append("id").append("/").append(portfolioId);
        uriBuilder.append("?");
        uriBuilder.append("begin").append("=").append(begin);
        uriBuilder.append("&");
        uriBuilder.append("resultSize").append("=").append(resultSize);
        uriBuilder.append("&");
        String startDateParam = StringDateUtil.formatDateValue(startDate, "yyyy-MM-dd");
        uriBuilder.append("startDate").append("=").append(startDateParam);
        uriBuilder.append("&");
        String endDateParam = StringDateUtil.formatDateValue(endDate, "yyyy-MM-dd");
        uriBuilder.append("endDate").append("=").append(endDateParam);
        uriBuilder.append("&");
        // A null status defaults to ALL, so the request carries ordStatus=Z. A non-null string
        // must match an enum name exactly, such as "FILLED"; otherwise valueOf throws
        // IllegalArgumentException before any request starts.
        ordStatus = ordStatus == null ? RestOrdStatus.ALL.name() : ordStatus;
        String ordStatusParam = String.valueOf(getFixOrdStatus(ordStatus));
        uriBuilder.append("ordStatus").append("=").append(ordStatusParam);

        // The request runs off the calling thread, and the parsed orders reach the delegate
        // through receiveListResponse.
        new GetOrdersForPortfolio(delegate).execute(uriBuilder.toString());
    }

    /**
     * Runs ValidateTradeOrder, which writes orderTotal onto the given Order from cached security
     * data and then hands the delegate a ServerResponse.
     */
    public void validateTradeOrder(Order order, AsyncResponse delegate) {
        new ValidateTradeOrder(delegate).execute(order);
    }

    /**
     * The delegate receives the success flag and message code parsed from the reply, or null if no
     * usable reply came back.
     */
    public void submitTradeOrder(Order order, AsyncResponse delegate) {
        new SubmitTradeOrder(delegate).execute(order);
    }

    /**
     * Cancels with a GET request to base/order/cancel/id/{orderId}; for example, orderId 57 gives
     * .../order/cancel/id/57.
     */
    public void cancelTradeOrder(Long orderId, AsyncResponse delegate) {
        StringBuilder uriBuilder = new StringBuilder(ORDER_ROUTING_URI);
        uriBuilder.append("/").append("order").append("/cancel/id").append("/").append(orderId);

        new CancelTradeOrder(delegate).execute(uriBuilder.toString());
    }

    // Maps to the FIX OrdStatus code; 'Z' requests orders of any status
    private static char getFixOrdStatus(String ordStatus) {
        RestOrdStatus restOrdStatus = RestOrdStatus.valueOf(ordStatus);
        switch (restOrdStatus) {
            case NEW:
                return '0';
            case PARTIALLY_FILLED:
                return '1';
            case FILLED:
                return '2';
            case CANCELED:
                return '4';
            case EXPIRED:
                return 'C';
            // ALL is the only constant without its own case, so it is the one that reaches this
            // default.
            default:
                return 'Z';
        }
    }

    /**
     * Inverse of getFixOrdStatus, used while parsing orders; any character without a case, for
     * example '3', leaves the initial ALL.
     */
    private static RestOrdStatus getRestOrdStatus(char ordStatus) {
        RestOrdStatus restOrdStatus = RestOrdStatus.ALL;
        switch (ordStatus) {
            case '0':
                restOrdStatus = RestOrdStatus.NEW;
                break;
            case '1':
                restOrdStatus = RestOrdStatus.PARTIALLY_FILLED;
                break;
            case '2':
                restOrdStatus = RestOrdStatus.FILLED;
                break;
            case '4':
                restOrdStatus = RestOrdStatus.CANCELED;
                break;
            case 'C':
                restOrdStatus = RestOrdStatus.EXPIRED;
                break;
            case 'Z':
                restOrdStatus = RestOrdStatus.ALL;
                break;
        }
        return restOrdStatus;
    }

    /**
     * Builds an Order from one element of the listing reply. For absent keys optString gives ""
     * and optLong gives 0, while optDouble gives NaN, so missing quantities or prices become NaN
     * rather than null. name and label both take orderID, and portfolioName and portfolioLabel
     * both take accountNo.
     */
    private static Order getOrderFromJSONObject(JSONObject jsonObject) throws JSONException {
        Order newOrder = new Order();

        newOrder.setObjectId(jsonObject.optLong("id"));
        newOrder.setName(jsonObject.optString("orderID"));
        newOrder.setLabel(jsonObject.optString("orderID"));
        // Each FIX code is read from the first character of its string; for example, ordStatus "2"
        // becomes "FILLED" and side "1" becomes "BUY".
        newOrder.setOrderStatus(getRestOrdStatus(jsonObject.optString("ordStatus").charAt(0)).name());
        newOrder.setInstrumentType(jsonObject.optString("instrumentType"));
        newOrder.setSecurityName(jsonObject.optString("securityID"));
        newOrder.setSecurityExchange(jsonObject.optString("exchange"));
        newOrder.setCustomerName(jsonObject.optString("customerName"));
        newOrder.setCustomerLabel(jsonObject.optString("customerLabel"));
        newOrder.setPortfolioName(jsonObject.optString("accountNo"));
        newOrder.setPortfolioLabel(jsonObject.optString("accountNo"));
        newOrder.setOrderCurrency(jsonObject.optString("currency"));
        newOrder.setOrderType(getOrdSide(jsonObject.optString("side").charAt(0)));
        newOrder.setOrderOrigin(jsonObject.optString("orderOrigin"));
        newOrder.setPriceType(getOrdType(jsonObject.optString("ordType").charAt(0)));
        newOrder.setOrderTermName(jsonObject.optString("timeInForce"));
        // orderTermName keeps the raw code, for example "0", and orderTermLabel keeps its name,
        // "DAY".
        newOrder.setOrderTermLabel(getOrdTIF(jsonObject.optString("timeInForce").charAt(0)));
        newOrder.setQuantityRequested(jsonObject.optDouble("orderQty"));
        newOrder.setQuantityFilled(jsonObject.optDouble("filledQty"));
        newOrder.setQuantityPending(jsonObject.optDouble("leavesQty"));
        newOrder.setLimitPrice(jsonObject.optDouble("price"));
        newOrder.setStopPrice(jsonObject.optDouble("price"));
        newOrder.setOrderDate(StringDateUtil.getDateFromJsonValue(jsonObject.optString("orderDate")));

        // Searches the cached security list filtered by these criteria, and the first entry with
        // the same exchange and security ID wins. Example: orderQty 100 and current value 12.5
        // give an orderTotal of 1250.0. If nothing matches, mdsSecurityObjectId, securityLabel and
        // orderTotal stay null.
        Map<String, String> criteria = new HashMap<>();
        criteria.put("s", "A");
        criteria.put("t", "l");
        List<Security> securities = Security.getInstance().findCachedSecurityList(criteria);
        for (Security security : securities) {
            if (security.getExchange().equals(newOrder.getSecurityExchange()) &&
                    security.getSecurityID().equals(newOrder.getSecurityName())) {
                newOrder.setMdsSecurityObjectId(security.getObjectId());
                newOrder.setSecurityLabel(security.getLabel());
                Double orderAmount = newOrder.getQuantityRequested() * security.getCurrentValue();
                newOrder.setOrderTotal(orderAmount);
                break;
            }
        }
        return newOrder;
    }

    /**
     * Computes the order total in the background, then passes the delegate a ServerResponse that
     * is built locally.
     */
    private static class ValidateTradeOrder extends AsyncTask<Order, Void, ServerResponse> {
        private AsyncResponse delegate;

        public ValidateTradeOrder(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ServerResponse doInBackground(Order... params) {
            Order order = params[0];

            JSONObject orderJSONObject = new JSONObject();
            try {
                orderJSONObject.put("quantityRequested", order.getQuantityRequested());
                orderJSONObject.put("exchange", order.getSecurityExchange());
                orderJSONObject.put("securityName", order.getSecurityName());
                orderJSONObject.put("portfolioName", order.getPortfolioName());
                orderJSONObject.put("orderType", order.getOrderType());
                orderJSONObject.put("priceType", order.getPriceType());
                orderJSONObject.put("orderOrigin", order.getOrderOrigin());
                orderJSONObject.put("orderCurrency", order.getOrderCurrency());
                orderJSONObject.put("limitPrice", order.getLimitPrice());
                orderJSONObject.put("stopPrice", order.getStopPrice());
                orderJSONObject.put("orderTermName", order.getOrderTermName());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Uses the same lookup as getOrderFromJSONObject, but writes the total onto the Order
            // the caller passed in, so that object carries it after the task runs; if nothing
            // matches, its orderTotal is left as it was.
            Map<String, String> criteria = new HashMap<>();
            criteria.put("s", "A");
            criteria.put("t", "l");
            List<Security> securities = Security.getInstance().findCachedSecurityList(criteria);

            for (Security security : securities) {
                if (security.getExchange().equals(order.getSecurityExchange()) &&
                        security.getSecurityID().equals(order.getSecurityName())) {
                    Double orderAmount = order.getQuantityRequested() * security.getCurrentValue();
                    order.setOrderTotal(orderAmount);
                    break;
                }
            }

            return new ServerResponse(true, "Successful");
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            this.delegate.receiveObjectResponse(serverResponse);
        }
    }

    /**
     * Posts the order as a FIX-style JSON body to base/order/submit, using the current broker's
     * endpoint credentials and the current user's auth token.
     */
    private static class SubmitTradeOrder extends AsyncTask<Order, Void, ServerResponse> {
        private AsyncResponse delegate;

        public SubmitTradeOrder(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ServerResponse doInBackground(Order... params) {
            Broker broker = Broker.getInstance().currentBroker();

            Order order = params[0];

            JSONObject orderJSONObject = new JSONObject();
            try {
                // The client order ID is the account number, an underscore and the current time in
                // milliseconds, so two submits from one account get different IDs as long as they
                // are at least a millisecond apart.
                orderJSONObject.put("clOrdID", order.getAccountNo() + "_" + new Date().getTime());
                orderJSONObject.put("account", order.getAccountNo());
                orderJSONObject.put("firm", Broker.getInstance().currentBroker().getName());
                orderJSONObject.put("securityID", order.getSecurityName());
                orderJSONObject.put("symbol", order.getSecurityName());
                orderJSONObject.put("currency", order.getOrderCurrency());
                orderJSONObject.put("exchange", order.getSecurityExchange());
                // Converts names back to FIX codes: "BUY" becomes "1" and any other side "2";
                // "MARKET" becomes "1" and any other price type, STOP included, becomes "2".
                orderJSONObject.put("side", order.getOrderType().equals("BUY") ? "1" : "2");
                orderJSONObject.put("ordType", order.getPriceType().equals("MARKET") ? "1" : "2");
                orderJSONObject.put("timeInForce", order.getOrderTermName());
                orderJSONObject.put("price", order.getLimitPrice());
                orderJSONObject.put("orderQty", order.getQuantityRequested());
                orderJSONObject.put("orderDate", StringDateUtil.formatDateValue(StringDateUtil.getTodaysDate(), "yyyy-MM-dd"));
                orderJSONObject.put("traderID", Client.getInstance().currentUser().getOrderRoutingSCI());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            StringBuilder uriBuilder = new StringBuilder(ORDER_ROUTING_URI);
            uriBuilder.append("/").append("order").append("/").append("submit");
            String uri = uriBuilder.toString();

            // Stays null when the call returns nothing or the reply lacks a boolean "success"
            // (getBoolean throws and the error is logged); the delegate then receives null.
            ServerResponse serverResponse = null;
            String jsonResponse = WebServiceUtil.postJSONData(uri, orderJSONObject, TAG, broker.getEndPointUsername(),
                    broker.getEndPointPassword(), Client.getInstance().currentUser().getAuthToken());
            if (jsonResponse != null) {
                try {
                    JSONObject result = new JSONObject(jsonResponse);
                    boolean success = result.getBoolean("success");
                    String msgCode = result.optString("msgCode");
                    serverResponse = new ServerResponse(success, msgCode);
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            this.delegate.receiveObjectResponse(serverResponse);
        }
    }

    /**
     * Fetches the listing URI and turns each element of the returned JSON array into an Order via
     * getOrderFromJSONObject.
     */
    private class GetOrdersForPortfolio extends AsyncTask<String, Void, List<Order>> {
        private AsyncResponse delegate;

        public GetOrdersForPortfolio(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<Order> doInBackground(String... params) {
            ArrayList<Order> orders = new ArrayList<>();

            String jsonResponse = WebServiceUtil.getJSONData(params[0], TAG,
                    Broker.getInstance().currentBroker().getEndPointUsername(),
                    Broker.getInstance().currentBroker().getEndPointPassword(),
                    Client.getInstance().currentUser().getAuthToken());
            if (jsonResponse != null) {
                // A JSONException partway through is logged and the orders parsed so far are still
                // returned, so the list can be partial; a null reply gives an empty list, never
                // null.
                try {
                    JSONArray jsonResponseArray = new JSONArray(jsonResponse);
                    for (int i = 0; i < jsonResponseArray.length(); i++) {
                        JSONObject jsonObject = jsonResponseArray.getJSONObject(i);
                        Order order = getOrderFromJSONObject(jsonObject);
                        orders.add(order);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return orders;
        }

        @Override
        protected void onPostExecute(List<Order> orders) {
            this.delegate.receiveListResponse(orders);
        }
    }

    /**
     * Sends the URI built by cancelTradeOrder and turns the reply's success and msgCode into a
     * ServerResponse.
     */
    private class CancelTradeOrder extends AsyncTask<String, Void, ServerResponse> {
        private AsyncResponse delegate;

        public CancelTradeOrder(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            ServerResponse serverResponse = null;

            String jsonResponse = WebServiceUtil.getJSONData(params[0], TAG,
                    Broker.getInstance().currentBroker().getEndPointUsername(),
                    Broker.getInstance().currentBroker().getEndPointPassword(),
                    Client.getInstance().currentUser().getAuthToken());
            // A null reply or malformed JSON leaves serverResponse null, and it is passed to the
            // delegate as it is.
            if (jsonResponse != null) {
                try {
                    JSONObject result = new JSONObject(jsonResponse);
                    boolean success = result.getBoolean("success");
                    String msgCode = result.optString("msgCode");
                    serverResponse = new ServerResponse(success, msgCode);
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing JSON Response", e);
                }
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            this.delegate.receiveObjectResponse(serverResponse);
        }
    }

    public String getOrderOrigin() {
        return orderOrigin;
    }

    public void setOrderOrigin(String orderOrigin) {
        this.orderOrigin = orderOrigin;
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

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(String instrumentType) {
        this.instrumentType = instrumentType;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getSecurityLabel() {
        return securityLabel;
    }

    public void setSecurityLabel(String securityLabel) {
        this.securityLabel = securityLabel;
    }

    public String getSecurityExchange() {
        return securityExchange;
    }

    public void setSecurityExchange(String securityExchange) {
        this.securityExchange = securityExchange;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerLabel() {
        return customerLabel;
    }

    public void setCustomerLabel(String customerLabel) {
        this.customerLabel = customerLabel;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getPortfolioLabel() {
        return portfolioLabel;
    }

    public void setPortfolioLabel(String portfolioLabel) {
        this.portfolioLabel = portfolioLabel;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public void setOrderCurrency(String orderCurrency) {
        this.orderCurrency = orderCurrency;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public String getOrderTermName() {
        return orderTermName;
    }

    public void setOrderTermName(String orderTermName) {
        this.orderTermName = orderTermName;
    }

    /**
     * Readable time-in-force name produced by getOrdTIF; null when the code was not recognised.
     */
    public String getOrderTermLabel() {
        return orderTermLabel;
    }

    public void setOrderTermLabel(String orderTermLabel) {
        this.orderTermLabel = orderTermLabel;
    }

    /**
     * Filled during parsing with the matched cached security's object ID; null when no security
     * matched.
     */
    public String getMdsSecurityObjectId() {
        return mdsSecurityObjectId;
    }

    public void setMdsSecurityObjectId(String mdsSecurityObjectId) {
        this.mdsSecurityObjectId = mdsSecurityObjectId;
    }

    public Double getQuantityRequested() {
        return quantityRequested;
    }

    public void setQuantityRequested(Double quantityRequested) {
        this.quantityRequested = quantityRequested;
    }

    public Double getQuantityFilled() {
        return quantityFilled;
    }

    public void setQuantityFilled(Double quantityFilled) {
        this.quantityFilled = quantityFilled;
    }

    public Double getQuantityPending() {
        return quantityPending;
    }

    public void setQuantityPending(Double quantityPending) {
        this.quantityPending = quantityPending;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    /**
     * Set during parsing and by ValidateTradeOrder; null until one of them finds a matching
     * security.
     */
    public Double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(Double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    /**
     * Maps a FIX OrdType character to the name stored in priceType; for example, '2' gives
     * "LIMIT", and any unlisted character gives null.
     */
    private static String getOrdType(char ordType) {
        switch (ordType) {
            case '1':
                return "MARKET";
            case '2':
                return "LIMIT";
            case '3':
                return "STOP";
            case '4':
                return "STOP_LIMIT";
            case '5':
                return "MARKET_ON_CLOSE";
            default:
                return null;
        }
    }

    /**
     * Maps a FIX TimeInForce character to the label stored in orderTermLabel; for example, '1'
     * gives "GOOD_TILL_CANCEL", and any unlisted character gives null.
     */
    private static String getOrdTIF(char ordTIF) {
        switch (ordTIF) {
            case '0':
                return "DAY";
            case '1':
                return "GOOD_TILL_CANCEL";
            case '2':
                return "AT_THE_OPENING";
            case '3':
                return "IMMEDIATE_OR_CANCEL";
            case '4':
                return "GOOD_TILL_DATE";
            case '5':
                return "AT_THE_CLOSE";
            default:
                return null;
        }
    }

    /**
     * Maps a FIX Side character to "BUY" or "SELL"; every other character gives null.
     */
    private static String getOrdSide(char ordSide) {
        switch (ordSide) {
            case '1':
                return "BUY";
            case '2':
                return "SELL";
            default:
                return null;
        }
    }
}
