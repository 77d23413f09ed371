/*
 * Shows the signed-in user's accounts in a spinner and lists the chosen account's transactions for
 * a date range, opening a detail screen when a row is tapped. onCreateView starts
 * GetCustomerAccount, whose response fills the spinner, picks the first account, fills in missing
 * dates and calls loadAccountTransactions. That request passes the fragment itself as the
 * callback, so transactions arrive in the fragment's own receiveListResponse, which builds a
 * TransactionListAdapter. The two date buttons open DatePickerFragment with request codes 0 and 1,
 * which setSelectedDate maps back to startDate and endDate. The search button and spinner changes
 * reload using the shared selectedAccount, startDate and endDate fields.
 */
package com.solrazo.ncx.fragments.accounts;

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
import com.solrazo.ncx.domain.ebroker.Account;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.ebroker.Transaction;
import com.solrazo.ncx.fragments.DatePickerFragment;
import com.solrazo.ncx.fragments.DatePickerListener;
import com.solrazo.ncx.util.StringDateUtil;
import com.solrazo.ncx.util.WebServiceUtil;

import java.util.Date;
import java.util.List;

public class AccountFragment extends ListFragment implements AsyncResponse, DatePickerListener
{
	/**
	 * Used as the back-stack name when the transaction detail screen is opened.
	 */
	public static final String TAG = AccountFragment.class.getSimpleName();

	/**
	 * Assigned only when a user is signed in, which is also the only path that can set
	 * selectedAccount and so lead to a transaction request.
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Holds the last transaction response. onListItemClick indexes it by row position, so it must
	 * match what the adapter shows.
	 */
	private List<Transaction> transactionList;

	private Button startDateButton, endDateButton;

	/**
	 * Both are null until the first account response fills defaults or the user picks a date, and
	 * they are passed as they are to the transaction request.
	 */
	private Date startDate, endDate;

	private Spinner account;

	/**
	 * Kept in the same order as the spinner entries, so a spinner position indexes straight into
	 * it.
	 */
	private List<Account> accountList;

	/**
	 * Stays null until accounts arrive, and loadAccountTransactions does nothing while it is null.
	 */
	private Account selectedAccount;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		((MainActivity) getActivity())
				.setActionBarTitle(getString(R.string.Accounts_Title));

		final View rootView = inflater.inflate(R.layout.account_fragment,
				container, false);

		// With no user or no network, no account request is made, selectedAccount stays null and
		// the search button has no effect.
		if (Client.getInstance().currentUser() != null)
		{
			this.mProgressBar = ((ProgressBar) rootView
					.findViewById(R.id.progressBarAccount));

			if (WebServiceUtil.isNetworkAvailable(getActivity())) new GetCustomerAccount()
					.execute();

		}
		((MainActivity) getActivity()).verifyUserStatus();

		this.startDateButton = ((Button) rootView.findViewById(R.id.shares));
		// The anonymous listeners need the fragment as the picker's target, and inside them "this"
		// would be the listener.
		final AccountFragment accountFragment = this;
		this.startDateButton
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View view)
					{
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();

						DatePickerFragment dpf = new DatePickerFragment();
						Bundle b = new Bundle();

						b.putSerializable(DatePickerListener.CURRENT_DATE, startDate);
						// Request code 0 marks the start date in setSelectedDate. The current date
						// may be null if accounts have not loaded yet.
						b.putSerializable(DatePickerListener.REQUEST_CODE, 0);

						dpf.setArguments(b);
						dpf.setTargetFragment(accountFragment, 0);				

						dpf.show(ft, "dialog");
					}

				});

		this.endDateButton = ((Button) rootView
				.findViewById(R.id.get_quote_from_equity_order));
		this.endDateButton
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View view)
					{
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();

						DatePickerFragment dpf = new DatePickerFragment();
						Bundle b = new Bundle();

						b.putSerializable(DatePickerListener.CURRENT_DATE, endDate);
						// Request code 1 marks the end date in setSelectedDate.
						b.putSerializable(DatePickerListener.REQUEST_CODE, 1);

						dpf.setArguments(b);
						dpf.setTargetFragment(accountFragment, 1);
										
						dpf.show(ft, "dialog");
					}

				});

		this.account = ((Spinner) rootView.findViewById(R.id.selectedAccount));

		Button btn = (Button) rootView.findViewById(R.id.search);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v)
			{
				// Reloads with the current account and dates. Picking a date alone does not
				// reload.
				loadAccountTransactions();
			}
		});

		return rootView;

	}

	@Override
	public void receiveObjectResponse (MTraderDocument document)
	{

	}

	/**
	 * A separate callback object, so the account list lands here and not in the fragment's
	 * receiveListResponse, which treats any list as transactions.
	 */
	private class GetCustomerAccount implements AsyncResponse
	{
		public void execute ()
		{
			Account a = Account.getInstance();
			mProgressBar.setVisibility(View.VISIBLE);

			a.findClientAccountsWithObjectId(Client.getInstance().currentUser()
					.getObjectId(), this);
		}

		@Override
		public void receiveListResponse (List response)
		{
			mProgressBar.setVisibility(View.INVISIBLE);

			// A null response is the failure case. isAdded guards each branch because the reply
			// can arrive after the fragment is detached, when getString and getListView cannot be
			// used.
			if (response == null)
			{
				if (isAdded()) displayError();
			}
			else if (isAdded())
			{
				if (response.size() == 0)
				{
					((TextView) getListView().getEmptyView())
							.setText(getString(R.string.no_records_found));
				}
				else
				{
					accountList = response;
					if (accountList.size() > 0 && isAdded())
					{

						// Defaults to the first account so a balance and transactions show without
						// the user choosing.
						selectedAccount = accountList.get(0);

						String[] accountDescription = new String[accountList
								.size()];
						Account a;
						for (int i = 0; i < accountList.size(); i++)
						{
							a = accountList.get(i);
							// For a label "A1" and name "Savings" the entry reads "A1 - Savings".
							accountDescription[i] = accountList.get(i).getLabel() + " - "+ a.getName();
						}

						ArrayAdapter accntAdapter = new ArrayAdapter(
								getActivity(),
								android.R.layout.simple_spinner_dropdown_item,
								accountDescription);

						account.setAdapter(accntAdapter);
						account.setSelection(0, true);

						account.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{

							@Override
							public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
							{

								// Reads the spinner's own selected position. Both it and the
								// position argument index accountList.
								int index = account.getSelectedItemPosition();
								selectedAccount = accountList.get(index);
								((TextView) getView()
										.findViewById(R.id.portfolioLastPrice))
										.setText(selectedAccount.getCurrency() + " "
												+ StringDateUtil.formatNumber(
														selectedAccount
																.getClearedBalance(),
														2));

								// Every selection change sends a new transaction request with the
								// current dates.
								loadAccountTransactions();

							}

							@Override
							public void onNothingSelected (AdapterView<?> parent)
							{

							}

						});

						((TextView) getView().findViewById(
								R.id.portfolioLastPrice)).setText(selectedAccount.getCurrency()
								+ " "
								+ StringDateUtil.formatNumber(selectedAccount
										.getClearedBalance(), 2));

						
						// Defaults apply only to unset dates, so dates the user already chose are
						// kept. The start date is seven days before the end date, which defaults
						// to today.
						if(endDate ==null)
						endDate = StringDateUtil.getTodaysDate();

						if(startDate ==null)
						startDate = StringDateUtil.addDaysToDate(endDate, -7);

						startDateButton.setText(StringDateUtil
								.formatDateWithAppDateFormat(startDate));
						endDateButton.setText(StringDateUtil
								.formatDateWithAppDateFormat(endDate));

						// First transaction load for the default account.
						loadAccountTransactions();
					}

				}
			}
		}

		@Override
		public void receiveObjectResponse (MTraderDocument document)
		{
		}

	}

	@Override
	public void setSelectedDate (Date date, int requestCode)
	{
		// Codes match those the date buttons pass, and any other code is ignored. Only the button
		// text and field change here; no request is sent.
		switch (requestCode)
		{
		case 0:
			startDate = date;
			startDateButton.setText(StringDateUtil
					.formatDateWithAppDateFormat(startDate));
			break;
		case 1:
			endDate = date;
			endDateButton.setText(StringDateUtil
					.formatDateWithAppDateFormat(endDate));
			break;
		}

	}

	public void loadAccountTransactions ()
	{
		if (selectedAccount != null)
		{
			Transaction t = Transaction.getInstance();
			mProgressBar.setVisibility(View.VISIBLE);
			// The fragment is the callback, so results arrive in its receiveListResponse. The
			// values 0 and 100 are passed through unchanged.
			t.findTransactionsForAccount(selectedAccount.getObjectId(),
					startDate, endDate,0,100, this);
		}
	}

	private void displayError ()
	{
		// Shows an error dialog and also sets the list's empty text, so the screen does not appear
		// to be still loading.
		StringDateUtil.displayApplicationError(
				getString(R.string.error_title),
				getString(R.string.error_message), getActivity());

		((TextView) getListView().getEmptyView())
				.setText(getString(R.string.no_records_found));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void receiveListResponse (List response)
	{
		// Hides the bar shown by loadAccountTransactions, whatever the outcome.
		mProgressBar.setVisibility(View.INVISIBLE);

		if (response == null)
		{
			if (isAdded()) displayError();
		}
		else if (isAdded())
		{
			transactionList = response;
			if (isAdded())
			{
				// On an empty result the adapter is still replaced, so rows from an earlier search
				// are cleared.
				if (transactionList.size() == 0)
				{
					((TextView) getListView().getEmptyView())
							.setText(getString(R.string.no_records_found));
				}
				
				setListAdapter(new TransactionListAdapter(getActivity(),
						R.layout.transaction_list, transactionList));
			}

		}
	}

	private class TransactionListAdapter extends ArrayAdapter<Transaction>
	{
		private int layoutResourceId;

		public TransactionListAdapter(Context context, int layoutResourceId, List<Transaction> objects)
		{
			// Built without the list and filled by addAll, so a null list gives an empty adapter.
			super(context, layoutResourceId);

			this.layoutResourceId = layoutResourceId;

			if (objects != null)
			{
				addAll(objects);
			}
		}

		@Override
		public View getView (int position, View row, ViewGroup parent)
		{
			Transaction transaction = getItem(position);
			LayoutInflater inflater;

			// Inflates only when there is no recycled row to reuse.
			if (row == null)
			{
				inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, null);
			}

			TextView transDate, description, transAmount, balance;

			transDate = (TextView) row.findViewById(R.id.transactionDate);
			description = (TextView) row.findViewById(R.id.description);
			transAmount = (TextView) row.findViewById(R.id.transactionAmount);
			balance = (TextView) row.findViewById(R.id.balance);

			transDate.setText(StringDateUtil.formatDateWithAppDateFormat(transaction
					.getTransactionDate()));
			description
					.setText(StringDateUtil.nullSafeGet(transaction.getDescrp()));
			// Shows the debit when it is positive and otherwise the credit; for example, debit 0
			// and credit 250 shows 250.
			transAmount.setText(transaction.getDebitAmount()>0? 
					StringDateUtil.formatNumberTo2DP(transaction.getDebitAmount()):
					StringDateUtil.formatNumberTo2DP(transaction.getCreditAmount()));
			balance.setText(StringDateUtil.nullSafeGet(StringDateUtil
					.formatNumberTo2DP(transaction.getBalance())));

			// Credit is tested first, so a positive credit shows the gain colour. When neither
			// amount is positive, no colour is set here.
			if (transaction.getCreditAmount() > 0)
				transAmount.setTextColor(getResources().getColor(
						R.color.symbol_gain));
			else if (transaction.getDebitAmount() > 0) transAmount
					.setTextColor(getResources()
							.getColor(R.color.symbol_loss));

			return row;
		}
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// The position matches transactionList because the adapter was built from that list.
		Transaction transaction = transactionList.get(position);
		TransactionFragment nextFrag = new TransactionFragment();

		// pass the selected transaction to the new fragment
		Bundle b = new Bundle();
		b.putSerializable(TransactionFragment.CURRENT_TRANSACTION, transaction);

		nextFrag.setArguments(b);

		// replace the fragment
		final FragmentTransaction frgTran = getFragmentManager()
				.beginTransaction();

		// Replaces the whole container, and the back-stack entry lets back or the detail screen's
		// close button return to this list.
		frgTran.replace(R.id.frame_container, nextFrag);

		frgTran.addToBackStack(TAG);
		frgTran.commit();

	}

}
