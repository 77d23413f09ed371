/*
 * Shows one trade order with a symbol snapshot and lets the user cancel an open order.
 * onCreateView reads the Order from the arguments, clears the selected symbol overview on
 * MainActivity, inserts a SymbolSnapShotFragment, fills the order fields and requests the security
 * overview by its object id. When that overview arrives, receiveObjectResponse stores it on
 * MainActivity and swaps in a new snapshot fragment. For NEW or PARTIALLY_FILLED orders a
 * confirmed tap on the cancel button runs CancelExecutingOrder, whose callback reports the outcome
 * and pops the back stack on success.
 */
package com.solrazo.ncx.fragments.orders;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.ebroker.Order;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.fragments.symbol.SymbolSnapShotFragment;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class OrderDetailFragment extends Fragment implements AsyncResponse {

    public static final String TAG = OrderDetailFragment.class.getSimpleName();

    /**
     * Set from the arguments in onCreateView; the cancel flow later reads its object id and name.
     */
    private Order order;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.OrderDetails_Title));

        View view = inflater.inflate(R.layout.order_details, container, false);

        Bundle bundle = getArguments();
        // The key constant lives on OrdersFragment; without it order is null, and only the layout
        // and snapshot are shown with no request made.
        order = bundle != null && bundle.containsKey(OrdersFragment.CURRENT_ORDER) ? (Order) bundle.get(OrdersFragment.CURRENT_ORDER) : null;


        ((MainActivity)getActivity()).setSelectedSymbolOverview(null);
        // The activity's selected overview is cleared before this first snapshot child is added;
        // receiveObjectResponse later stores this order's overview and swaps in a new snapshot.
        SymbolSnapShotFragment fragment = new SymbolSnapShotFragment();
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, at the cost of it being lost on restore.
        getChildFragmentManager().beginTransaction().replace(R.id.symbol_snapshot_fragment, fragment).commitAllowingStateLoss();


        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarOrderDetails);
        mProgressBar.setVisibility(View.INVISIBLE);

        // The security id is stored and the overview request is started before the fields are
        // filled; the result comes back through receiveObjectResponse.
        if (order != null) {
            ((MainActivity)getActivity()).setSelectedSecurityId(order.getMdsSecurityObjectId());
            SymbolOverview symbolOverview = SymbolOverview.getInstance();
            symbolOverview.findSecurityOverviewWithId(order.getMdsSecurityObjectId(), this);

            TextView orderType = (TextView) view.findViewById(R.id.orderType);
            TextView orderSymbol = (TextView) view.findViewById(R.id.orderSymbol);
            TextView orderQtyRequested = (TextView) view.findViewById(R.id.orderQtyRequested);
            TextView orderQtyFilled = (TextView) view.findViewById(R.id.orderQtyFilled);
            TextView orderPrice = (TextView) view.findViewById(R.id.orderPrice);
            TextView orderTerm = (TextView) view.findViewById(R.id.orderTerm);
            TextView orderStatus = (TextView) view.findViewById(R.id.orderStatus);
            TextView orderNumber = (TextView) view.findViewById(R.id.orderNumber);
            TextView orderDate = (TextView) view.findViewById(R.id.orderDate);
            TextView orderTotal = (TextView) view.findViewById(R.id.orderTotal);

            orderType.setText(order.getOrderType());
            orderSymbol.setText(order.getSecurityName());
            // Quantities are shown with zero decimals, while price and total use two.
            orderQtyRequested.setText(StringDateUtil.formatNumber(order.getQuantityRequested(), 0));
            orderQtyFilled.setText(StringDateUtil.formatNumber(order.getQuantityFilled(),0));
            // A LIMIT order shows its limit price with two decimals; any other price type shows
            // the word Market.
            orderPrice.setText("LIMIT".equals(order.getPriceType()) ? StringDateUtil.formatNumber(order.getLimitPrice(), 2) : "Market");
            orderTerm.setText(order.getOrderTermLabel());
            orderStatus.setText(order.getOrderStatus());
            orderNumber.setText(order.getName());
            orderDate.setText(StringDateUtil.formatDateWithAppDateFormat(order.getOrderDate()));
            orderTotal.setText(StringDateUtil.formatNumber(order.getOrderTotal(), 2));

            Button cancelOrderButton = (Button) view.findViewById(R.id.cancelOrder);
            if (order.getOrderStatus().equals("NEW") || order.getOrderStatus().equals("PARTIALLY_FILLED") ) {
                cancelOrderButton.setVisibility(View.VISIBLE);

                cancelOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts a cancel request; the negative
                                // one just lets the dialog close.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // A new CancelExecutingOrder is made for each confirmation
                                        // and uses this fragment's order and progress bar.
                                        CancelExecutingOrder cancelExecutingOrder = new CancelExecutingOrder();
                                        cancelExecutingOrder.execute(order.getObjectId());
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                    }
                });

            } else {
                // INVISIBLE hides the button but keeps its space in the layout.
                cancelOrderButton.setVisibility(View.INVISIBLE);
            }

        }

        return view;

    }

    /**
     * This fragment only issues object lookups, so list responses need no handling.
     */
    @Override
    public void receiveListResponse(List listResponse) {
    }

    @Override
    public void receiveObjectResponse(MTraderDocument objectResponse) {
        // Null means the overview lookup failed; the progress bar is left alone because this
        // request never showed it.
        if (objectResponse == null) {
            if (isAdded()) StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
            return;
        }

        if (!isAdded()) {
            return;
        }

        SymbolOverview symbolOverview = (SymbolOverview) objectResponse;
        ((MainActivity)getActivity()).setSelectedSymbolOverview(symbolOverview);

        TextView quoteTime = (TextView) getView().findViewById(R.id.quoteTime);
        // Shows "Last Price : " followed by the quote time in the news date format.
        quoteTime.setText("Last Price : " + StringDateUtil.formatDateWithNewsDateFormat(symbolOverview.getLastPriceDttm()));

        //repaint the market snapshot fragment
        SymbolSnapShotFragment marketSnapShotFragment = new SymbolSnapShotFragment();
        // A new instance replaces the old one so the snapshot view is rebuilt after the overview
        // has been stored on MainActivity.
        getChildFragmentManager().beginTransaction().replace(R.id.symbol_snapshot_fragment, marketSnapShotFragment).commitAllowingStateLoss();
    }


    /**
     * Sends the cancel request for one order and handles its ServerResponse; as an inner class it
     * shares the fragment's order, progress bar and attachment checks.
     */
    private class CancelExecutingOrder implements AsyncResponse {

        public void execute(Long objectId) {
            Order order = Order.getInstance();
            // Shown before the request and hidden in receiveObjectResponse whatever the outcome.
            mProgressBar.setVisibility(View.VISIBLE);
            order.cancelTradeOrder(objectId,this);
        }

        @Override
        public void receiveListResponse(List listResponse) {
        }

        @Override
        public void receiveObjectResponse(MTraderDocument objectResponse) {
            mProgressBar.setVisibility(View.INVISIBLE);

            if (objectResponse == null) {
                if (isAdded()) StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), getActivity());
                return;
            }

            if (!isAdded()) {
                return;
            }

            ServerResponse serverResponse = (ServerResponse) objectResponse;
            // On success the user is told the request was submitted and this screen is popped off
            // the back stack; on failure the server message is shown in brackets and the screen
            // stays.
            if (serverResponse.isSuccess()) {
                StringDateUtil.displayApplicationMessage(null, "Your request to cancel order # " + order.getName() + " has been submitted" , getActivity());
                getFragmentManager().popBackStack();
            } else {
                StringDateUtil.displayApplicationMessage(null,
                        "Your request to cancel order # " + order.getName() + " failed -> [" + serverResponse.getMessage() + "]" ,
                        getActivity());
            }

        }
    }
}
