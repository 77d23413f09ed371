/*
 * Loads the security list once through Security's cached lookup, then refilters it on every edit
 * of the search box. Each pass rebuilds both the adapter and a parallel list of the securities it
 * shows. A tap maps the clicked position back through that parallel list. The tap then sends the
 * security id, plus the destination layout this screen was started with, back to MainActivity and
 * finishes.
 */
package com.solrazo.ncx.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.solrazo.ncx.R;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the securities, narrowed to those whose symbol or label holds the typed text. A tap returns
 * the security to MainActivity with the view it should be shown in.
 */
public class SymbolSearchActivity extends ListActivity implements AsyncResponse {

    public static final String TAG = SymbolSearchActivity.class.getSimpleName();

    private EditText searchText;
    /**
     * The full list from the server; it stays empty until receiveListResponse, so text typed
     * before the answer shows no rows.
     */
    private List<Security> securityList = new ArrayList<Security>();
    /**
     * The rows on screen, in adapter order, so a clicked position indexes this list.
     */
    private List<Security> shownSecurities = new ArrayList<Security>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.symbol_search);
        searchText = (EditText) findViewById(R.id.searchText);
        // The filter reruns after each edit, using the whole current text.
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                showSecurities(s.toString());
            }
        });
        // The same filter as the other security list lookups, so the cached list is shared.
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("s", "A");
        criteria.put("t", "l");
        Security.findCachedSecurityList(criteria, this);
    }

    private void showSecurities(String text) {
        // Trimming and upper-casing make the match ignore case and surrounding spaces; for example
        // "ab " becomes "AB" and matches the symbol "XABC". Blank text is contained in every
        // string, so it shows all securities.
        String searchValue = text.trim().toUpperCase();
        // New lists on every pass keep positions in step with the adapter built below.
        shownSecurities = new ArrayList<Security>();
        List<String> rows = new ArrayList<String>();
        for (Security security : securityList) {
            if (security.getSymbol().toUpperCase().contains(searchValue)
                    || security.getLabel().toUpperCase().contains(searchValue)) {
                shownSecurities.add(security);
                rows.add(security.getSymbol() + " - " + security.getLabel());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.SELECTED_SECURITY_ID, shownSecurities.get(position).getObjectId());
        // Passes on the caller's destination, defaulting to symbol_overview as MainActivity does.
        intent.putExtra(Constants.DESTINATION_VIEW,
                getIntent().getIntExtra(Constants.DESTINATION_VIEW, R.layout.symbol_overview));
        // Brings back the MainActivity beneath this screen and delivers the result to its
        // onNewIntent, instead of stacking a second MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing keeps Back from returning to the search.
        finish();
    }

    @Override
    public void receiveListResponse(List list) {
        // A null or empty answer shows an error dialog and keeps the previous list.
        if (list == null || list.size() == 0) {
            StringDateUtil.displayApplicationError(getString(R.string.error_title), getString(R.string.error_message), this);
        } else {
            securityList = list;
            // Applies any text typed while the list was loading.
            showSecurities(searchText.getText().toString());
        }
    }

    @Override
    public void receiveObjectResponse(MTraderDocument document) {
    }
}
