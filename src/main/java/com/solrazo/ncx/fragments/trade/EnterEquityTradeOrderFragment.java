/*
 * Builds and submits an equity trade order form. On view creation it embeds a symbol snapshot
 * child fragment, fills the order type, price type and order term spinners, and starts the two
 * inner loaders that fetch firm portfolios and order terms. Each loader repopulates its spinner
 * when its list arrives. Pressing submit runs the checks in validateAndSubmitOrder, which fills a
 * new Order and sends it for server validation with this fragment as the callback.
 * receiveObjectResponse then handles either a looked-up SymbolOverview, which refreshes the
 * snapshot and quote fields, or the validation ServerResponse, which on success opens the
 * confirmation screen with the order.
 */
package com.solrazo.ncx.fragments.trade;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.ebroker.Order;
import com.solrazo.ncx.domain.ebroker.OrderTerm;
import com.solrazo.ncx.domain.ebroker.Portfolio;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.fragments.orders.OrdersFragment;
import com.solrazo.ncx.fragments.symbol.SymbolSnapShotNoNavFragment;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements AsyncResponse so that both the symbol lookup result and the order validation result
 * arrive in receiveObjectResponse; list results are handled by the inner loader classes instead.
 */
public class EnterEquityTradeOrderFragment extends Fragment implements AsyncResponse {

    /**
     * Also used as the back stack entry name when the confirmation fragment is pushed.
     */
    public static final String TAG = EnterEquityTradeOrderFragment.class.getSimpleName();
    private Spinner portfolio;
    private Spinner orderTerm;
    private Spinner orderType;
    private Spinner priceType;
    /**
     * Holds the picked spinner text ("BUY"/"SELL" and "MARKET"/"LIMIT"). The order builder and the
     * field visibility logic compare these against string literals.
     */
    private String orderTypeValue;
    private String priceTypeValue;
    /**
     * orderTermList starts as a built-in default list and is replaced by the fetched list. Both
     * order term listeners read this field, so positions always index whichever list was assigned
     * last.
     */
    private List<Portfolio> portfolioList;
    private List<OrderTerm> orderTermList;
    /**
     * Stays null until the portfolio loader returns a non-empty list. Submission rejects the order
     * while it is null.
     */
    private Portfolio selectedPortfolio;
    private OrderTerm selectedOrderTerm;
    /**
     * Kept as a field because the validation reply arrives later in receiveObjectResponse, which
     * serializes this same object into the confirmation fragment's arguments.
     */
    private Order tradeOrder;
    private ProgressBar mProgressBar;
    /**
     * Spinner positions index these lists directly, because each adapter is backed by the same
     * list.
     */
    List<String> orderTypeValues = new ArrayList<String>(Arrays.asList("BUY", "SELL"));
    List<String> priceTypeValues = new ArrayList<String>(Arrays.asList("MARKET", "LIMIT"));

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.EnterOrder_Title));
        // The layout is inflated with attachToRoot false, since the framework attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.enter_equity_trade, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarOrder);
        mProgressBar.setVisibility(View.INVISIBLE);

        // Get a handle to the Fragment Manager
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment symbolSnapShotFragment = new SymbolSnapShotNoNavFragment();

        // Perform the fragment transaction
        fragmentManager.beginTransaction().replace(R.id.symbol_snapshot_fragment, symbolSnapShotFragment).commit();

        // Loading runs only with a logged-in user and a network. Otherwise the portfolio spinner
        // stays empty, selectedPortfolio stays null, and submit answers with the portfolio
        // message.
        if (Client.getInstance().currentUser() != null) {
            if (WebServiceUtil.isNetworkAvailable(getActivity())) {
                new GetFirmPortfolios().execute();
                new GetOrderTerms().execute();
            }
        }

        ((MainActivity) getActivity()).verifyUserStatus();

        // When the activity carries a security id, the overview is looked up asynchronously. The
        // result comes back through receiveObjectResponse, which stores it as the activity's
        // selected symbol.
        String securityIdFromIntent = ((MainActivity) this.getActivity()).getSelectedSecurityId();
        if (securityIdFromIntent != null) {
            SymbolOverview symbol = SymbolOverview.getInstance();
            symbol.findSecurityOverviewWithId(securityIdFromIntent, this);
        }

        portfolio = (Spinner) rootView.findViewById(R.id.portfolio);
        orderTerm = (Spinner) rootView.findViewById(R.id.orderTerm);
        orderType = (Spinner) rootView.findViewById(R.id.orderType);
        priceType = (Spinner) rootView.findViewById(R.id.orderPriceType);

        // Populate the order type list
        ArrayAdapter<String> orderTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, orderTypeValues);
        orderTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderType.setAdapter(orderTypeAdapter);

        // Set before the listener is attached, so the value is defined from the start and matches
        // spinner position 0.
        orderTypeValue = orderTypeValues.get(0);

        orderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the spinner's own position rather than the position argument; both give
                // the same index into orderTypeValues.
                int selectedOrderTypePosition = orderType.getSelectedItemPosition();

                orderTypeValue = orderTypeValues.get(selectedOrderTypePosition);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Populate the price type list
        ArrayAdapter<String> priceTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, priceTypeValues);
        priceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceType.setAdapter(priceTypeAdapter);

        priceTypeValue = priceTypeValues.get(0);

        priceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int selectedPriceTypePosition = priceType.getSelectedItemPosition();

                priceTypeValue = priceTypeValues.get(selectedPriceTypePosition);

                // getView is used because rootView is a local of onCreateView, and this listener
                // runs after that method has returned.
                EditText limitPrice = (EditText) getView().findViewById(R.id.limitPrice);
                EditText stopPrice = (EditText) getView().findViewById(R.id.stopPrice);

                // INVISIBLE hides the price fields but keeps their layout space. With "MARKET"
                // both fields are hidden; with "LIMIT" only the limit field shows.
                if (priceTypeValue.equals("MARKET")) {
                    limitPrice.setVisibility(View.INVISIBLE);
                    stopPrice.setVisibility(View.INVISIBLE);
                } else if (priceTypeValue.equals("LIMIT")) {
                    limitPrice.setVisibility(View.VISIBLE);
                    stopPrice.setVisibility(View.INVISIBLE);
                } else if (priceTypeValue.equals("STOP")) {
                    limitPrice.setVisibility(View.INVISIBLE);
                    stopPrice.setVisibility(View.VISIBLE);
                } else if (priceTypeValue.equals("STOP_LIMIT")) {
                    limitPrice.setVisibility(View.VISIBLE);
                    stopPrice.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button submitOrderButton = (Button) rootView.findViewById(R.id.submitOrder);

        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validateAndSubmitOrder();
            }
        });

        // Default terms with codes "0", "1" and "6" make a term selectable, with "Day"
        // preselected, before GetOrderTerms returns and replaces this list.
        orderTermList = new ArrayList<OrderTerm>();
        orderTermList.add(new OrderTerm("0", "Day"));
        orderTermList.add(new OrderTerm("1", "Good Till Cancelled"));
        orderTermList.add(new OrderTerm("6", "Good Till Date"));

        selectedOrderTerm = orderTermList.get(0);

        // The label array is parallel to orderTermList, so the listener maps a spinner position
        // straight back to the OrderTerm at that index.
        String[] orderTermNames = new String[orderTermList.size()];

        for (int i = 0; i < orderTermList.size(); i++) {
            orderTermNames[i] = orderTermList.get(i).getLabel();
        }

        ArrayAdapter<String> orderTermAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, orderTermNames);

        orderTerm.setAdapter(orderTermAdapter);
        orderTerm.setSelection(0, true);

        orderTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int selectedOrderTermPosition = orderTerm.getSelectedItemPosition();
                selectedOrderTerm = orderTermList.get(selectedOrderTermPosition);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return rootView;
    }

    /**
     * Fetches the current broker's portfolios and, on a non-empty reply, fills the portfolio
     * spinner and shows the first portfolio's figures. It needs a current broker, because its
     * object id is dereferenced.
     */
    private class GetFirmPortfolios implements AsyncResponse {

        public void execute() {
            // This local shadows the portfolio spinner field only inside execute;
            // receiveListResponse below uses the spinner field.
            Portfolio portfolio = Portfolio.getInstance();

            mProgressBar.setVisibility(View.VISIBLE);
            portfolio.findFirmPortfoliosWithObjectId(Broker.getInstance().currentBroker().getObjectId(), this);
        }

        @Override
        public void receiveObjectResponse(MTraderDocument item) {
            // Not Needed
        }

        @Override
        public void receiveListResponse(List itemList) {
            // The progress bar is shared with GetOrderTerms, so whichever reply comes first hides
            // it while the other request may still be running.
            mProgressBar.setVisibility(View.INVISIBLE);
            if (itemList == null) {
                // A null list signals failure. isAdded guards against the fragment having been
                // detached, since getActivity would then be unavailable for the error dialog.
                if (isAdded()) displayError();
            } else {
                if (isAdded()) {
                    portfolioList = (List<Portfolio>) itemList;

                    // An empty list leaves the spinner without an adapter and selectedPortfolio
                    // null.
                    if (portfolioList.size() > 0) {
                        selectedPortfolio = portfolioList.get(0);

                        String[] portfolioNames = new String[portfolioList.size()];

                        for (int i = 0; i < portfolioList.size(); i++) {
                            Portfolio p = portfolioList.get(i);
                            // Each entry is the label, " - ", and the account number, so a
                            // portfolio labelled Growth with account 1001 shows as "Growth -
                            // 1001". The array stays parallel to portfolioList by index.
                            portfolioNames[i] = portfolioList.get(i).getLabel() + " - " + StringDateUtil.nullSafeGet(p.getAccountNo());
                        }

                        ArrayAdapter<String> portfolioAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, portfolioNames);

                        portfolio.setAdapter(portfolioAdapter);
                        portfolio.setSelection(0, true);
                        // Called directly because the listener is attached only afterwards, so the
                        // first portfolio's value, cash and credit show at once.
                        processSelectedPortfolio();

                        portfolio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The spinner position indexes portfolioList, and the figures are
                                // refreshed for each new choice.
                                int selectedPortfolioPosition = portfolio.getSelectedItemPosition();
                                selectedPortfolio = portfolioList.get(selectedPortfolioPosition);
                                processSelectedPortfolio();
                            }

                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Loads cached order terms and replaces the default list and adapter built in onCreateView
     * with the loaded ones.
     */
    private class GetOrderTerms implements AsyncResponse {

        public void execute() {
            OrderTerm orderTerm = OrderTerm.getInstance();

            mProgressBar.setVisibility(View.VISIBLE);
            orderTerm.findCachedOrderTerms(this);
        }

        @Override
        public void receiveObjectResponse(MTraderDocument item) {
            // Not Needed
        }

        @Override
        public void receiveListResponse(List itemList) {
            mProgressBar.setVisibility(View.INVISIBLE);
            if (itemList == null) {
                if (isAdded()) displayError();
            } else {
                if (isAdded()) {
                    // Replacing the field also changes the list read by the listener set in
                    // onCreateView. That listener is then replaced below by an equivalent one.
                    orderTermList = (List<OrderTerm>) itemList;

                    if (orderTermList.size() > 0) {
                        selectedOrderTerm = orderTermList.get(0);

                        String[] orderTermNames = new String[orderTermList.size()];

                        for (int i = 0; i < orderTermList.size(); i++) {
                            orderTermNames[i] = orderTermList.get(i).getLabel();
                        }

                        ArrayAdapter<String> orderTermAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, orderTermNames);

                        // orderTerm here is the spinner field, since the OrderTerm local belongs
                        // only to execute.
                        orderTerm.setAdapter(orderTermAdapter);
                        orderTerm.setSelection(0, true);

                        orderTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                int selectedOrderTermPosition = orderTerm.getSelectedItemPosition();
                                selectedOrderTerm = orderTermList.get(selectedOrderTermPosition);
                            }

                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The checks run in a fixed order: trading allowed, portfolio, symbol that is not an index,
     * limit and stop prices as the price type needs, positive quantity, then order term. The first
     * failure shows a validation message and returns without contacting the server.
     */
    private void validateAndSubmitOrder() {
        if (!Broker.getInstance().currentBroker().getAllowTrading()) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    Broker.getInstance().currentBroker().getLabel() + " currently does not support trading on this platform.",
                    getActivity());
            return;
        }

        // A fresh order is made on each attempt, and the field is replaced even when a later check
        // fails.
        tradeOrder = Order.getInstance().newOrder();

        // Verify the selected portfolio and place in the Trade Order
        if (selectedPortfolio == null) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    "Please select a portfolio for the order.",
                    getActivity());
            return;
        }
        tradeOrder.setPortfolioName(selectedPortfolio.getName());
        tradeOrder.setPortfolioLabel(selectedPortfolio.getLabel());
        tradeOrder.setAccountNo(selectedPortfolio.getAccountNo());

        // Verify the selected symbol
        SymbolOverview selectedSymbol = ((MainActivity) getActivity()).getSelectedSymbolOverview();

        if (selectedSymbol == null) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    "Please select a symbol for the order.",
                    getActivity());
            return;
        } else if (selectedSymbol.getIsIndex()) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    "Index symbols cannot be traded - " + selectedSymbol.getSymbol() + ".",
                    getActivity());
            return;
        }

        // The security id, not the ticker symbol, is stored as the order's security name.
        tradeOrder.setSecurityName(selectedSymbol.getSecurityId());
        tradeOrder.setSecurityExchange(selectedSymbol.getExchange());

        EditText limitPrice = (EditText) getView().findViewById(R.id.limitPrice);
        EditText stopPrice = (EditText) getView().findViewById(R.id.stopPrice);
        Double limitPriceValue = null;
        Double stopPriceValue = null;

        // A limit price is required for LIMIT and STOP_LIMIT. A null parse result is treated as
        // missing, so blank input is rejected.
        if (priceTypeValue.equals("LIMIT") || priceTypeValue.equals("STOP_LIMIT")) {
            limitPriceValue = StringDateUtil.getDoubleValue(limitPrice.getText().toString());
            if (limitPriceValue == null) {
                StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                        "Limit price required for limit orders.",
                        getActivity());
                return;
            }
            tradeOrder.setLimitPrice(limitPriceValue);
        }

        // The same rule applies to the stop price for STOP and STOP_LIMIT.
        if (priceTypeValue.equals("STOP") || priceTypeValue.equals("STOP_LIMIT")) {
            stopPriceValue = StringDateUtil.getDoubleValue(stopPrice.getText().toString());
            if (stopPriceValue == null) {
                StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                        "Stop price required for stop orders.",
                        getActivity());
                return;
            }
            tradeOrder.setStopPrice(stopPriceValue);
        }

        EditText shares = (EditText) getView().findViewById(R.id.shares);
        Double sharesValue = StringDateUtil.getDoubleValue(shares.getText().toString());
        // The quantity is parsed as a Double and must be greater than zero: "0" and "-5" are
        // rejected and "10" is accepted. Fractional values pass this check.
        if (sharesValue == null || sharesValue <= 0) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    "Please specify a valid order quantity.",
                    getActivity());
            return;
        }
        tradeOrder.setQuantityRequested(sharesValue);

        if (selectedOrderTerm == null) {
            StringDateUtil.displayApplicationMessage(getActivity().getString(R.string.AppValidationError),
                    "Please specify a valid order term.",
                    getActivity());
            return;
        }
        tradeOrder.setOrderTermName(selectedOrderTerm.getName());
        tradeOrder.setOrderTermLabel(selectedOrderTerm.getLabel());

        tradeOrder.setOrderType(orderTypeValue);
        tradeOrder.setPriceType(priceTypeValue);

        // Set the Client details on the Order
        Client c = Client.getInstance().currentUser();
        tradeOrder.setOrderOrigin("MOBILE");
        tradeOrder.setCustomerName(c.getName());
        tradeOrder.setCustomerLabel(c.getLabel());
        tradeOrder.setOrderDate(new Date());
        tradeOrder.setOrderCurrency(selectedPortfolio.getCurrency());

        Order orderManager = Order.getInstance();

        // The progress bar stays visible until receiveObjectResponse hides it, which happens only
        // if the fragment is still added.
        mProgressBar.setVisibility(View.VISIBLE);

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // getCurrentFocus can be null when no view has focus. The resulting exception is
            // caught so that submission still proceeds.
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Do nothing here if the keyboard happens to have not been active.
        }

        // Validation is asynchronous, and its ServerResponse is handled in receiveObjectResponse.
        orderManager.validateTradeOrder(tradeOrder, this);
    }

    /**
     * Requires both the view and selectedPortfolio to be non-null, since both are dereferenced.
     * The portfolio value is shown as the currency code, a space, and the amount to two decimals.
     */
    private void processSelectedPortfolio() {
        TextView portfolioValue = (TextView) getView().findViewById(R.id.portfolioValue);
        TextView availableCash = (TextView) getView().findViewById(R.id.availableCash);
        // The id spelling must match the layout resource as declared.
        TextView availableCredit = (TextView) getView().findViewById(R.id.avialableCredit);

        portfolioValue.setText(selectedPortfolio.getCurrency() + " " +
                StringDateUtil.formatNumberTo2DP(selectedPortfolio.getPortfolioValue()));
        availableCash.setText(StringDateUtil.formatNumberTo2DP(selectedPortfolio.getAvailableCash()));
        availableCredit.setText(StringDateUtil.formatNumberTo2DP(selectedPortfolio.getAvailableCredit()));
    }

    private void displayError() {
        StringDateUtil.displayApplicationError(getString(R.string.error_title),
                getString(R.string.error_message),
                getActivity());
    }

    /**
     * Dispatches on the runtime type of the reply. A SymbolOverview refreshes the snapshot and
     * quote, while a ServerResponse comes from order validation.
     */
    @Override
    public void receiveObjectResponse(MTraderDocument item) {
        if (isAdded()) {
            mProgressBar.setVisibility(View.INVISIBLE);
            if (item instanceof SymbolOverview) {
                SymbolOverview symbol = (SymbolOverview) item;

                // Assign this to the selected symbol overview
                ((MainActivity) getActivity()).setSelectedSymbolOverview(symbol);

                // Get a handle to the Fragment Manager
                FragmentManager fragmentManager = getChildFragmentManager();

                Fragment symbolSnapShotFragment = new SymbolSnapShotNoNavFragment();

                // Perform the fragment transaction
                fragmentManager.beginTransaction().replace(R.id.symbol_snapshot_fragment, symbolSnapShotFragment).commitAllowingStateLoss();

                View rootView = getView();

                // The child transaction has already been queued by this point; only the quote
                // fields are skipped when no view exists.
                if (rootView == null) {
                    return;
                }

                TextView dateTimeValue = (TextView) rootView.findViewById(R.id.quoteTime);
                TextView bestBidValue = (TextView) rootView.findViewById(R.id.bestBid);
                TextView bestOfferValue = (TextView) rootView.findViewById(R.id.bestOffer);
                Button securitySymbol = (Button) rootView.findViewById(R.id.get_quote_from_equity_order);

                // The quote line shows the last price time; bid and offer are shown as the price
                // to two decimals, " x ", and the size with no decimals.
                dateTimeValue.setText("Last Price : " + StringDateUtil.formatDateWithNewsDateFormat(symbol.getLastPriceDttm()));
                bestBidValue.setText(
                        StringDateUtil.formatNumberTo2DP(symbol.getBestBid())
                                + " x " +
                                StringDateUtil.formatNumberTo0DP(symbol.getBidSize())
                );
                bestOfferValue.setText(
                        StringDateUtil.formatNumberTo2DP(symbol.getBestAsk())
                                + " x " +
                                StringDateUtil.formatNumberTo0DP(symbol.getAskSize())
                );
                securitySymbol.setText(symbol.getSymbol());
            } else if (item instanceof ServerResponse) {
                ServerResponse response = (ServerResponse) item;

                // On success the order is serialized under OrdersFragment.CURRENT_ORDER. The
                // confirmation fragment replaces the main container and is added to the back
                // stack, so Back returns to this form.
                if (response.isSuccess()) {
                    ConfirmEquityTradeOrderFragment confirmOrderFragment =
                            new ConfirmEquityTradeOrderFragment();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(OrdersFragment.CURRENT_ORDER, tradeOrder);

                    confirmOrderFragment.setArguments(bundle);

                    // Get a handle to the Fragment Manager
                    FragmentManager fragmentManager = getFragmentManager();
                    // Create the Transaction
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();

                    // Perform the fragment transaction
                    fragmentTransaction.replace(R.id.frame_container, confirmOrderFragment).addToBackStack(TAG).commitAllowingStateLoss();
                } else {
                    // On failure the order stays on screen with the server's formatted message.
                    StringDateUtil.displayApplicationMessage(
                            null,
                            "Error validating your order - [" + StringDateUtil.formatServerResponseMessage(response.getMessage()) + "]",
                            getActivity());
                }
            }
        }
    }

    /**
     * Left empty because list replies are delivered to GetFirmPortfolios and GetOrderTerms
     * instead.
     */
    @Override
    public void receiveListResponse(List itemList) {
    }
}
