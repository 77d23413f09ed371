/*
 * Shows the details of one transaction, taken from the argument bundle under CURRENT_TRANSACTION,
 * which AccountFragment sets when a row is tapped. The amount and its colour follow the same
 * debit/credit rules as the list rows, and the close button pops the back stack to return to the
 * list.
 */
package com.solrazo.ncx.fragments.accounts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.ebroker.Transaction;
import com.solrazo.ncx.util.StringDateUtil;

public class TransactionFragment extends Fragment
{
	/**
	 * Bundle key shared with AccountFragment for passing the selected transaction.
	 */
	public static final String CURRENT_TRANSACTION = "CURRENT_TRANSACTION";
	public static final String TAG = TransactionFragment.class.getSimpleName();
	
	private Transaction transaction;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		((MainActivity) getActivity())
				.setActionBarTitle(getString(R.string.Transaction_Title));

		Bundle arguments = getArguments();
		// Without the argument the transaction is null and the fields keep their layout defaults.
		if (arguments != null && arguments.containsKey(CURRENT_TRANSACTION))
			transaction  = (Transaction) arguments.get(CURRENT_TRANSACTION);
		else transaction = null;

		View rootView = inflater.inflate(R.layout.transaction, container,
				false);

		//initialise the view control

		TextView reference = (TextView)  rootView.findViewById(R.id.reference);
		TextView transDate = (TextView) rootView.findViewById(R.id.transDate);
		TextView valueDate = (TextView) rootView.findViewById(R.id.bestBid);
		TextView currency = (TextView) rootView.findViewById(R.id.currency);
		TextView transAmount  = (TextView)  rootView.findViewById(R.id.transAmount);
		TextView description  = (TextView)  rootView.findViewById(R.id.description);
		TextView balance  = (TextView)  rootView.findViewById(R.id.balance);

		if (transaction != null)
		{
			reference.setText(transaction.getName());
			transDate.setText(StringDateUtil.formatDateWithAppDateFormat(transaction.getTransactionDate()));
			valueDate.setText(StringDateUtil.formatDateWithAppDateFormat(transaction.getValueDate()));
			currency.setText(transaction.getCurrency());
			// Shows the debit when it is positive and otherwise the credit, as the list rows do.
			transAmount.setText(transaction.getDebitAmount()>0? StringDateUtil.formatNumberTo2DP(transaction.getDebitAmount()):
				StringDateUtil.formatNumberTo2DP(transaction.getCreditAmount()));

			description.setText(transaction.getDescrp());
			balance.setText(StringDateUtil.formatNumberTo2DP((transaction.getBalance())));

			// Credit is checked first, so a positive credit gets the gain colour. When neither
			// amount is positive, the colour is left as laid out.
			if(transaction.getCreditAmount()>0)transAmount.setTextColor(getResources().getColor(R.color.symbol_gain));
			else if(transaction.getDebitAmount()>0)transAmount.setTextColor(getResources().getColor(R.color.symbol_loss));


		}

		Button close = (Button) rootView.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View view)
			{

				// Pops the entry that AccountFragment added under its TAG, bringing the
				// transaction list back.
				getFragmentManager().popBackStack();

			}

		});

		return rootView;

	}
}
