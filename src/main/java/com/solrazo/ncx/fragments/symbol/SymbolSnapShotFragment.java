/*
 * Builds a read-only snapshot of the symbol currently selected in MainActivity: company name,
 * exchange and symbol, last price, today's change with its percentage, and volume. A background
 * colour on the centre cell shows the direction of the change. Every value is read from the
 * activity once, in onCreateView, so the view changes only when the fragment is recreated. A
 * button asks the activity to display view 1.
 */
package com.solrazo.ncx.fragments.symbol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.util.StringDateUtil;

public class SymbolSnapShotFragment extends Fragment {

	public SymbolSnapShotFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.symbol_snapshot_fragment, container, false);

		// The host must be MainActivity or this cast throws ClassCastException. When no symbol is
		// selected, every label keeps its layout text, but the button below is still wired.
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

			// The colour follows the sign of today's change, not its percentage: 1.25 picks
			// symbol_gain, -0.40 picks symbol_loss, and exactly 0 falls to symbol_unchanged. This
			// view gets only a background here, never text.
			if (selectedSO.getTodaysChange() > 0) {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_gain));
			} else if (selectedSO.getTodaysChange() < 0) {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_loss));
			} else {
				centerIndexValue.setBackgroundColor(getResources().getColor(R.color.symbol_unchanged));
			}
		}

		((Button) rootView.findViewById(R.id.orderPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).displayView(1);
			}
		});

		return rootView;
	}
}
