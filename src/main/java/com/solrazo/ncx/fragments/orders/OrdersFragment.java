/*
 * Shows a broker firm's trade orders for a chosen portfolio, filtered by order status and a date
 * range, and opens a detail screen when an order is tapped. When a user is signed in and the
 * network is available, onCreateView starts the inner portfolio loader. Its callback fills the
 * portfolio spinner, selects the first portfolio, defaults the dates and runs the first search.
 * loadPortfolioOrders runs every search and passes the fragment itself as the callback, so results
 * arrive in receiveListResponse, which rebuilds the list adapter. The date buttons open a picker
 * dialog targeted at this fragment, which reports back through setSelectedDate. The fields
 * selectedPortfolio, orderStatusFilter, startDate and endDate hold the current query between these
 * steps.
 */
package com.solrazo.ncx.fragments.orders;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.ebroker.Order;
import com.solrazo.ncx.domain.ebroker.Portfolio;
import com.solrazo.ncx.fragments.DatePickerFragment;
import com.solrazo.ncx.fragments.DatePickerListener;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class OrdersFragment extends ListFragment implements AsyncResponse, DatePickerListener {
    /**
     * Key under which the tapped Order is stored in the detail fragment's arguments; the detail
     * screen must read it back with the same key.
     */
    public static final String CURRENT_ORDER = "CURRENT_ORDER";
    /**
     * Simple class name, used as the name of the back-stack entry when the detail screen replaces
     * this list.
     */
    public static final String TAG = OrdersFragment.class.getSimpleName();
    private ProgressBar mProgressBar;
    /**
     * Last order result given to the adapter; onListItemClick indexes it by row position, so it
     * must hold the same orders, in the same order, as the adapter.
     */
    private List<Order> orderList;
    private Button startDateButton;
    private Button endDateButton;
    private Spinner portfolio;
    private Spinner orderStatus;
    /**
     * Null until the portfolio callback sets a default or the picker returns a date; passed
     * unchanged to the order search.
     */
    private Date startDate;
    private Date endDate;
    private List<Portfolio> portfolioList;
    /**
     * Portfolio whose orders are searched; null until portfolios load, and while null
     * loadPortfolioOrders does nothing.
     */
    private Portfolio selectedPortfolio;
    /**
     * Enum name picked in the status spinner; it stays null until the spinner reports a selection.
     */
    private String orderStatusFilter;
    /**
     * List order is the spinner's row order, and the selection listener maps a position back to a
     * name by index, so the filter sent to the search is one of these enum names.
     */
    List<String> orderStatusValues =   new ArrayList<String>(Arrays.asList(Order.RestOrdStatus.ALL.name(),
                                                                          Order.RestOrdStatus.NEW.name(),
                                                                          Order.RestOrdStatus.PARTIALLY_FILLED.name(),
                                                                          Order.RestOrdStatus.FILLED.name(),
                                                                          Order.RestOrdStatus.CANCELED.name(),
                                                                          Order.RestOrdStatus.EXPIRED.name()));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.Orders_Title));
        View rootView = inflater.inflate(R.layout.orders_fragment, container, false);
        // Portfolio loading, and with it the first order search, starts only when a user is signed
        // in and the network is reachable; mProgressBar is looked up only inside this branch.
        if (Client.getInstance().currentUser() != null) {
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarOrders);
            if (WebServiceUtil.isNetworkAvailable(getActivity())) {
                new GetFirmPortfolios().execute();
            }
        }
         ((MainActivity)getActivity()).verifyUserStatus();
         // Captured so the anonymous click listeners can make this fragment the picker's target;
         // inside them, this would refer to the listener.
         final Fragment ordersFragment = this;
         startDateButton =  ((Button)rootView.findViewById(R.id.shares));
         startDateButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                   android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                   DatePickerFragment datePicker = new DatePickerFragment();
                   Bundle args = new Bundle();
                   // The picker receives the current start date, possibly null, and request code
                   // 0, which comes back through setSelectedDate to mark the result as the start
                   // date.
                   args.putSerializable(DatePickerListener.CURRENT_DATE, startDate);
                   args.putSerializable(DatePickerListener.REQUEST_CODE, 0);
                   datePicker.setArguments(args);
                   datePicker.setTargetFragment(ordersFragment, 0);
                   datePicker.show(ft, "dialog");
              }
         });

         endDateButton = (Button)rootView.findViewById(R.id.get_quote_from_equity_order);
         endDateButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                   android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                   DatePickerFragment datePicker = new DatePickerFragment();
                   Bundle args = new Bundle();
                   args.putSerializable(DatePickerListener.CURRENT_DATE, endDate);
                   // Request code 1 tells setSelectedDate that the picked date is the end date.
                   args.putSerializable(DatePickerListener.REQUEST_CODE, 1);
                   datePicker.setArguments(args);
                   datePicker.setTargetFragment(ordersFragment, 1);
                   datePicker.show(ft, "dialog");
              }
         });
         
         portfolio = (Spinner) rootView.findViewById(R.id.selectedPortfolio);

         orderStatus = (Spinner) rootView.findViewById(R.id.orderStatus);

         // The adapter is built on orderStatusValues itself, so spinner positions equal list
         // indexes.
         ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, orderStatusValues);
         spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         orderStatus.setAdapter(spinnerArrayAdapter);
         orderStatus.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // Position is read from the spinner rather than from the parameter; both give
                   // the index into orderStatusValues.
                   int currentPosition = orderStatus.getSelectedItemPosition();
                   orderStatusFilter = orderStatusValues.get(currentPosition);
              }
              @Override
              public void onNothingSelected(AdapterView<?> parent) {
              }
         });
         // A search uses whatever portfolio, filter and dates are current; changing only a date or
         // the status triggers no query until this button is pressed.
         Button searchButton = (Button) rootView.findViewById(R.id.search);
         searchButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                   loadPortfolioOrders();
              }
        });
         return rootView;
    }
    
     /**
      * Callback from DatePickerFragment; request codes other than 0 and 1 are ignored. For
      * example, a date picked in the end-date dialog arrives with code 1, replaces endDate and
      * relabels the end button.
      */
     public void setSelectedDate(Date date, int requestCode) {
          switch (requestCode) {
               case 0:
                    startDate = date;
                    startDateButton.setText(StringDateUtil.formatDateWithAppDateFormat(startDate));
                    break;
               case 1:
                    endDate = date;
                    endDateButton.setText(StringDateUtil.formatDateWithAppDateFormat(endDate));
                    break;
          }
     }

    /**
     * Single search entry used by the search button, the portfolio spinner and the initial load.
     * It shows the progress bar and passes the portfolio id, status filter, both dates, 0, 100 and
     * this fragment as the callback.
     */
    public void loadPortfolioOrders() {
         if (selectedPortfolio != null) {
              Order instance = Order.getInstance();
              mProgressBar.setVisibility(View.VISIBLE);
              instance.findTradeOrdersInBackgroundForPortfolio(selectedPortfolio.getObjectId(), orderStatusFilter, startDate, endDate, 0, 100, this);
         }
    }
    
    /**
     * Shows the error dialog and also sets the list's empty-view text, so the empty list area says
     * no records were found.
     */
    private void displayError() {
         StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
         TextView emptyText = (TextView)getListView().getEmptyView();
         emptyText.setText(getString(R.string.no_records_found));
    }

    @Override
    public void receiveListResponse(List list) {
         // The progress bar is hidden first, so it stops for both failed and successful responses.
         mProgressBar.setVisibility(View.INVISIBLE);
         // A null list is treated as a failure; an empty list is treated as a normal result with
         // no records.
         if (list == null) {
              // isAdded guards getString and getListView, which need an attached activity; the
              // response can arrive after the fragment has left the screen.
              if (isAdded()) displayError();
         } else {
              if (isAdded()) {
                   // orderList is replaced only while attached, in the same branch that sets the
                   // adapter, so row positions keep matching it.
                   orderList = (List<Order>)list;
                   if (isAdded()) {
                        // An empty result still gets an adapter below, so earlier rows are cleared
                        // and the empty view shows its text.
                        if (list.size() == 0) {
                             TextView emptyText = (TextView)getListView().getEmptyView();
                             emptyText.setText(getString(R.string.no_records_found));
                        }
                        setListAdapter(new OrderListAdapter(getActivity(),
                                                            R.layout.orders_list,
                                                            orderList));
                   }
              }
         }
    }
    
    @Override
    public void receiveObjectResponse(MTraderDocument object) {
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
         // The row position indexes orderList, which is valid because the adapter was built from
         // that same list.
         super.onListItemClick(l, v, position, id);
         Order order = orderList.get(position);
         OrderDetailFragment detailFragment = new OrderDetailFragment();

         Bundle bundleForArguments = new Bundle();
         bundleForArguments.putSerializable(CURRENT_ORDER, order);
         detailFragment.setArguments(bundleForArguments);
         FragmentManager fragmentManager = this.getFragmentManager();
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         // Replacing the container and adding to the back stack lets the back button return to
         // this list.
         fragmentTransaction.replace(R.id.frame_container, detailFragment)
         .addToBackStack(OrdersFragment.TAG)
         .commit();
    }
    
    /**
     * Holds its own copy of the orders, added through addAll, and binds one row layout per order,
     * reusing recycled rows.
     */
    private class OrderListAdapter extends ArrayAdapter<Order> {
         private int layoutResourceId;
         public OrderListAdapter(Context context,
                                 int layoutResourceId,
                                 List<Order> orderList) {
              // The superclass is given no list, so the adapter starts empty and owns the list
              // that addAll fills; a null orderList leaves it empty.
              super(context, layoutResourceId);
              this.layoutResourceId = layoutResourceId;
              if (orderList != null) {
                   addAll(orderList);
              }
         }
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
              Order order = getItem(position);
              View row = convertView;
              // A row is inflated only when there is none to recycle; every view is rebound below,
              // so a recycled row keeps no stale text.
              if (row == null) {
                   LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   row = inflater.inflate(layoutResourceId, null);
              }
              final TextView header = (TextView) row.findViewById(R.id.orderDate);
              final TextView status = (TextView) row.findViewById(R.id.orderStatus);
              final TextView orderNumber = (TextView) row.findViewById(R.id.orderNumber);
              final TextView security = (TextView) row.findViewById(R.id.orderSecurity);
              final TextView orderType = (TextView) row.findViewById(R.id.orderType);
              final TextView quantity = (TextView) row.findViewById(R.id.orderQuantity);
              final TextView priceType = (TextView) row.findViewById(R.id.orderPriceType);
              final TextView price = (TextView) row.findViewById(R.id.orderPrice);
              
              header.setText(StringDateUtil.formatDateWithAppDateFormat(order.getOrderDate()));
              status.setText(StringDateUtil.nullSafeGet(order.getOrderStatus()));
              orderNumber.setText(StringDateUtil.nullSafeGet(order.getName()));
              security.setText(StringDateUtil.nullSafeGet(order.getSecurityName()) + " - " +
                               StringDateUtil.nullSafeGet(order.getSecurityLabel()));
              orderType.setText(StringDateUtil.nullSafeGet(order.getOrderType()));
              quantity.setText(StringDateUtil.formatNumber(order.getQuantityRequested(), 0));
              priceType.setText(StringDateUtil.nullSafeGet(order.getPriceType()));
              // Only the LIMIT price type shows the limit price, to two decimals; any other price
              // type, null included, shows Market.
              if ("LIMIT".equals(order.getPriceType())) {
                   price.setText(StringDateUtil.formatNumberTo2DP(order.getLimitPrice()));
              } else {
                   price.setText("Market");
              }
              // NEW and PARTIALLY_FILLED use the executing colour, CANCELED and EXPIRED the
              // cancelled colour, and FILLED the executed colour. Any other status takes the
              // header's colours, which resets a recycled row that was coloured for another order.
              if (order.getOrderStatus().equals("NEW") ||
                  order.getOrderStatus().equals("PARTIALLY_FILLED")) {
                   status.setTextColor(getResources().getColor(R.color.order_executing));
              } else {
                   if (order.getOrderStatus().equals("CANCELED") ||
                       order.getOrderStatus().equals("EXPIRED")) {
                        status.setTextColor(getResources().getColor(R.color.order_cancelled));
                   } else {
                        if (order.getOrderStatus().equals("FILLED")) {
                             status.setTextColor(getResources().getColor(R.color.order_executed));
                        } else {
                             status.setTextColor(header.getTextColors());
                        }
                   }
              }
              return row;
         }
    }
    
    /**
     * Loads the current broker's firm portfolios. It has its own AsyncResponse, so its list
     * callback stays separate from the order results that arrive in the fragment's
     * receiveListResponse.
     */
    private class GetFirmPortfolios implements AsyncResponse {
         public void execute() {
              Portfolio instance = Portfolio.getInstance();
              mProgressBar.setVisibility(View.VISIBLE);
              instance.findFirmPortfoliosWithObjectId(Broker.getInstance().currentBroker().getObjectId(), this);
         }
         
         @Override
         public void receiveObjectResponse(MTraderDocument object) {
         }
         
         @Override
         public void receiveListResponse(List list) {
              mProgressBar.setVisibility(View.INVISIBLE);
              if (list == null) {
                   if (isAdded()) displayError();
              } else {
                   if (isAdded()) {
                        // With no portfolios, only the empty text is set; the spinner stays
                        // unfilled and selectedPortfolio stays null, so the search button does
                        // nothing.
                        if (list.size() == 0) {
                             TextView emptyText = (TextView)getListView().getEmptyView();
                             emptyText.setText(getString(R.string.no_records_found));
                        } else {
                             portfolioList = (List<Portfolio>)list;
                             if (portfolioList.size() > 0) {
                                  // The first portfolio is selected before the listener is
                                  // attached, so the initial search below has a target.
                                  selectedPortfolio = portfolioList.get(0);
                                  String[] portfolioValues = new String[portfolioList.size()];
                                  for (int i = 0 ; i < portfolioList.size() ; i++) {
                                       Portfolio item = portfolioList.get(i);
                                       // Spinner text is label, then " - ", then name; entries
                                       // keep portfolioList's indexes so the listener can map a
                                       // position back to a Portfolio.
                                       portfolioValues[i] = portfolioList.get(i).getLabel() + " - " + item.getName();
                                  }

                                  ArrayAdapter<String> adapter =
                                  new ArrayAdapter<String>(getActivity(),
                                                           android.R.layout.simple_spinner_dropdown_item,
                                                           portfolioValues);

                                  portfolio.setAdapter(adapter);
                                  portfolio.setSelection(0, true);
                                  portfolio.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                                       @Override
                                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            int currentPosition = portfolio.getSelectedItemPosition();
                                            // Choosing another portfolio reloads its orders at
                                            // once with the current filter and dates.
                                            selectedPortfolio = portfolioList.get(currentPosition);
                                            loadPortfolioOrders();
                                       }
                                       @Override
                                       public void onNothingSelected(AdapterView<?> parent) {
                                       }
                                  });

                                  // Default search range: the last seven days
                                  if (endDate == null) {
                                       endDate = StringDateUtil.getTodaysDate();
                                  }
                                  // The start date is derived from the end date, so if an end date
                                  // was already picked the start becomes seven days before it;
                                  // dates already set are left alone.
                                  if (startDate == null) {
                                       startDate = StringDateUtil.addDaysToDate(endDate, -7);
                                  }
                                  // Both buttons show the defaults before the first search, so the
                                  // displayed range matches the query.
                                  startDateButton.setText(StringDateUtil.formatDateWithAppDateFormat(startDate));
                                  endDateButton.setText(StringDateUtil.formatDateWithAppDateFormat(endDate));
                                  loadPortfolioOrders();
                                  
                             }
                        }
                   }
              }
         }
    }
}
