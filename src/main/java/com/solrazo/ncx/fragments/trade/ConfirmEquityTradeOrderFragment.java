/*
 * Previews an equity order passed in through the fragment arguments, next to the selected symbol's
 * quote, and lets the user submit, change or abandon it. Submission goes through
 * Order.getInstance().submitTradeOrder, with this fragment as the AsyncResponse callback. The
 * result returns to receiveObjectResponse: a SymbolOverview refreshes the quote section and the
 * embedded snapshot, and a ServerResponse reports success or failure. The selected overview is
 * shared through MainActivity, so the snapshot child and this screen read the same object.
 */
package com.solrazo.ncx.fragments.trade;

import android.app.Fragment;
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
import com.solrazo.ncx.fragments.orders.OrdersFragment;
import com.solrazo.ncx.fragments.symbol.SymbolSnapShotNoNavFragment;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

public class ConfirmEquityTradeOrderFragment extends Fragment implements AsyncResponse {

	public static final String TAG = ConfirmEquityTradeOrderFragment.class.getSimpleName();
	/**
	 * Visible only while a submission is pending; it is hidden at creation and again on each
	 * response that arrives while the fragment is added.
	 */
	private ProgressBar mProgressBar;
	private Button mSubmitButton;
	/**
	 * The order under preview, taken from the arguments in onCreateView and handed unchanged to
	 * submitTradeOrder.
	 */
	private Order tradeOrder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		((MainActivity) getActivity()).setActionBarTitle(getString(R.string.OrderPreview_Title));

		View rootView = inflater.inflate(R.layout.equity_order_confirmation, container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarConfirmOrder);
		mProgressBar.setVisibility(View.INVISIBLE);

		/*
		 * Fetch the order from the arguments bundle
		 */
		Bundle args = getArguments();

		// The arguments must hold an Order under OrdersFragment.CURRENT_ORDER. Without it,
		// tradeOrder is null and the first getter call in the order summary throws
		// NullPointerException.
		tradeOrder = (args != null && args.containsKey(OrdersFragment.CURRENT_ORDER) ? (Order) args.get(OrdersFragment.CURRENT_ORDER)
				: null);

		SymbolSnapShotNoNavFragment symbolSnapFragment = new SymbolSnapShotNoNavFragment();
		// The child reads the selected overview from MainActivity when its view is created, so it
		// shows the same symbol as the quote lines below. Using the child manager ties the child's
		// lifetime to this fragment.
		getChildFragmentManager().beginTransaction().replace(R.id.symbol_snapshot_fragment, symbolSnapFragment).commit();

		// Unlike the snapshot fragments, this code has no null check, so a selected overview must
		// exist before this screen opens.
		SymbolOverview selectedSO = ((MainActivity) getActivity()).getSelectedSymbolOverview();
		// Symbol Overview
		((TextView) rootView.findViewById(R.id.quoteTime)).setText("Last Price : "
				+ StringDateUtil.formatDateWithNewsDateFormat(selectedSO.getLastPriceDttm()));
		((TextView) rootView.findViewById(R.id.bestBid)).setText(StringDateUtil.formatNumberTo2DP(selectedSO
				.getBestBid()) + " x " + StringDateUtil.formatNumberTo0DP(selectedSO.getBidSize()));
		((TextView) rootView.findViewById(R.id.bestOffer)).setText(StringDateUtil.formatNumberTo2DP(selectedSO
				.getBestAsk()) + " x " + StringDateUtil.formatNumberTo0DP(selectedSO.getAskSize()));

		// Order summary
		((TextView) rootView.findViewById(R.id.accountLabel)).setText(tradeOrder.getPortfolioLabel());
		((TextView) rootView.findViewById(R.id.orderType)).setText(tradeOrder.getOrderType());
		((TextView) rootView.findViewById(R.id.symbol)).setText(tradeOrder.getSecurityName());
		((TextView) rootView.findViewById(R.id.quantity)).setText(StringDateUtil.formatNumberTo0DP(tradeOrder
				.getQuantityRequested()));
		((TextView) rootView.findViewById(R.id.priceType)).setText(tradeOrder.getPriceType());

		TextView priceLabel = ((TextView) rootView.findViewById(R.id.price));
		// Only these four price types set text, matched case-sensitively; any other value leaves
		// the price view with its layout text. STOP_LIMIT shows the formatted limit first and the
		// formatted stop in brackets.
		if (tradeOrder.getPriceType().equals("MARKET")) {
			priceLabel.setText("Market");
		} else if (tradeOrder.getPriceType().equals("LIMIT")) {
			priceLabel.setText(StringDateUtil.formatNumberTo2DP(tradeOrder.getLimitPrice()));
		} else if (tradeOrder.getPriceType().equals("STOP")) {
			priceLabel.setText("Market (Stop - " + StringDateUtil.formatNumberTo2DP(tradeOrder.getStopPrice()) + ")");
		} else if (tradeOrder.getPriceType().equals("STOP_LIMIT")) {
			priceLabel.setText(StringDateUtil.formatNumberTo2DP(tradeOrder.getLimitPrice()) + " (Stop - "
					+ StringDateUtil.formatNumberTo2DP(tradeOrder.getStopPrice()) + ")");
		}

		((TextView) rootView.findViewById(R.id.orderTerm)).setText(tradeOrder.getOrderTermLabel());
		((TextView) rootView.findViewById(R.id.estimatedTotal)).setText(tradeOrder.getOrderCurrency() + " "
				+ StringDateUtil.formatNumberTo2DP(tradeOrder.getOrderTotal()));

		// Action buttons
		// Submit order
		mSubmitButton = (Button) rootView.findViewById(R.id.submitOrder);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitOrder();
			}
		});

		// Change order
		((Button) rootView.findViewById(R.id.changeOrder)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Simply pop this fragment off the fragment stack
				getFragmentManager().popBackStack();
			}
		});

		// Cancel / Show All orders
		((Button) rootView.findViewById(R.id.cancelOrder)).setOnClickListener(new View.OnClickListener() {
			// Goes to the same destination as a successful submission: the activity's view 6.
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).displayView(6);
			}
		});

		return rootView;
	}

	/**
	 * The progress bar stays visible, and the submit button disabled, until receiveObjectResponse
	 * hides and enables them again.
	 */
	private void submitOrder() {
		Order orderUtil = Order.getInstance();
		// A disabled button ignores taps, so the same order cannot be sent a second time while the
		// first request is pending.
		mProgressBar.setVisibility(View.VISIBLE);
		mSubmitButton.setEnabled(false);
		orderUtil.submitTradeOrder(tradeOrder, this);
	}

	private void displayError() {
		StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message),
				getActivity());
	}

	@Override
	public void receiveObjectResponse(MTraderDocument objResponse) {
		// The response can arrive after the fragment has been detached, when getActivity() may be
		// null. In that case nothing is touched, and the progress bar and button stay as they
		// were.
		if (this.isAdded()) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mSubmitButton.setEnabled(true);

			// A response of any other type only resets the progress bar and the button.
			if (objResponse instanceof SymbolOverview) {

				SymbolOverview so = (SymbolOverview) objResponse;
				// Refresh symbolOverview object
				((MainActivity) getActivity()).setSelectedSymbolOverview(so);

				// Update Symbol Snapshot section
				SymbolSnapShotNoNavFragment symbolSnapFragment = new SymbolSnapShotNoNavFragment();
				// The new overview is stored in MainActivity before the child is replaced, because
				// the new child reads it on creation. commitAllowingStateLoss is used because the
				// callback may come after the activity has saved its state, when commit would
				// throw IllegalStateException.
				getChildFragmentManager().beginTransaction()
						.replace(R.id.symbol_snapshot_fragment, symbolSnapFragment).commitAllowingStateLoss();

				View rootView = getView();
				// The view can already be gone even though the fragment is still added.
				if (rootView == null)
					return;

				// Symbol Overview
				((TextView) rootView.findViewById(R.id.quoteTime)).setText("Last Price : "
						+ StringDateUtil.formatDateWithNewsDateFormat(so.getLastPriceDttm()));
				((TextView) rootView.findViewById(R.id.bestBid)).setText(StringDateUtil.formatNumberTo2DP(so
						.getBestBid()) + " x " + StringDateUtil.formatNumberTo0DP(so.getBidSize()));
				((TextView) rootView.findViewById(R.id.bestOffer)).setText(StringDateUtil.formatNumberTo2DP(so
						.getBestAsk()) + " x " + StringDateUtil.formatNumberTo0DP(so.getAskSize()));

				((Button) rootView.findViewById(R.id.get_quote_from_equity_order)).setText(so.getSymbol());

			} else if (objResponse instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) objResponse;
				if (sr.isSuccess()) {
					// The local order has no id yet; the server answers the new order's id as msgCode.
					StringDateUtil.displayApplicationMessage(null, "Your order # " + sr.getMessage()
							+ " has been submitted", getActivity());

					// Display all orders
					((MainActivity) getActivity()).displayView(6);

				} else {
					// The server message passes through formatServerResponseMessage and is shown
					// in brackets after a fixed prefix.
					StringDateUtil.displayApplicationMessage(null,
							"Error submitting your order - [" + StringDateUtil.formatServerResponseMessage(sr.getMessage()) + "]", getActivity());
				}
			}
		}
	}

	/**
	 * This screen does not use list responses and ignores them.
	 */
	@Override
	public void receiveListResponse(List list) {
	}
}
