/*
 * Shows the same symbol snapshot as SymbolSnapShotFragment, but from its own layout and with no
 * button, so it adds no navigation. ConfirmEquityTradeOrderFragment embeds it as a child. Values
 * come from MainActivity's selected overview once, when the view is created, so a caller that
 * changes the selection must replace this fragment to refresh it.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.StringDateUtil;

public class SymbolSnapShotNoNavFragment extends Fragment {

	public SymbolSnapShotNoNavFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.symbol_snapshot_nonav_fragment, container, false);

		// The host must be MainActivity for this cast to succeed. A null selection leaves every
		// label at its layout default.
		SymbolOverview selectedSO = ((MainActivity) getActivity()).getSelectedSymbolOverview();
		if (selectedSO != null) {
			((TextView) rootView.findViewById(R.id.index1Value)).setText(StringDateUtil.getTrimmedSymbolLabel(
					selectedSO.getCompanyName(), 25));
			((TextView) rootView.findViewById(R.id.index3Value)).setText(selectedSO.getExchange() + ":"
					+ selectedSO.getSymbol());
			((TextView) rootView.findViewById(R.id.index1Change)).setText(StringDateUtil.formatNumberTo2DP(selectedSO
					.getLastPrice()));
			((TextView) rootView.findViewById(R.id.index3Change)).setText(StringDateUtil.formatNumberTo2DP(selectedSO
					.getTodaysChange())
					+ " ("
					+ StringDateUtil.formatNumberTo2DP(selectedSO.getTodaysChangeP())
					+ "%)");
			((TextView) rootView.findViewById(R.id.index2ChangePercent)).setText(StringDateUtil.getBigNumber(selectedSO
					.getVolume()));
			TextView centerIndexValue = ((TextView) rootView.findViewById(R.id.index2Value));

			// Only a strictly positive or negative change picks gain or loss; a change of 0
			// selects symbol_unchanged.
			if (selectedSO.getTodaysChange() > 0) {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_gain));
			} else if (selectedSO.getTodaysChange() < 0) {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_loss));
			} else {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_unchanged));
			}
		}

		return rootView;
	}
}
