/*
 * Builds the full news screen by clearing MainActivity's selected security, setting the news title
 * and a record size of 50, then placing a new NewsListFragment in the news_list_fragment
 * container.
 */
package com.solrazo.ncx.fragments.news;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrazo.ncx.R;
import com.solrazo.ncx.activity.MainActivity;

public class MarketNewsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.market_news, container, false);

        ((MainActivity)getActivity()).setSelectedSecurityId(null);
        // Set here, not in NewsListFragment, so the dashboard's title and its 5 rows are kept.
        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.NewsList_Title));
        ((MainActivity)getActivity()).setNewsListRecordSize(50);

        // The activity values are set before the child is added because NewsListFragment reads the
        // security id and record size when it builds its view, so here it asks for 50 general
        // items.
        NewsListFragment newsListFragment = new NewsListFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.news_list_fragment, newsListFragment).commit();

        return view;
    }
}
