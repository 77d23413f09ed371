/*
 * Swaps screen fragments into a single container by menu position and keeps the selections the
 * fragments share: security, symbol overview, watch list, news article, news page size and the
 * add-to-watch-list flag. The fragments read and write these through the getters and setters here.
 * On a fresh start it registers the device with the server, then shows either the security carried
 * by a search intent or the Dashboard. Later search results arrive through onNewIntent. Menu item
 * ids equal the positions displayView switches on, so the menu_items array and the switch must
 * stay in the same order.
 */
package com.solrazo.ncx.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solrazo.ncx.R;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.MarketNews;
import com.solrazo.ncx.domain.ServerResponse;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.mds.notification.DeviceRegistration;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.fragments.DashboardFragment;
import com.solrazo.ncx.fragments.WatchListFragment;
import com.solrazo.ncx.fragments.accounts.AccountFragment;
import com.solrazo.ncx.fragments.market.MarketMoverFragment;
import com.solrazo.ncx.fragments.market.MarketOverviewFragment;
import com.solrazo.ncx.fragments.news.MarketNewsFragment;
import com.solrazo.ncx.fragments.news.NewsReaderFragment;
import com.solrazo.ncx.fragments.orders.OrdersFragment;
import com.solrazo.ncx.fragments.portfolio.PortfoliosFragment;
import com.solrazo.ncx.fragments.profile.LoginFragment;
import com.solrazo.ncx.fragments.symbol.SymbolAlertFragment;
import com.solrazo.ncx.fragments.symbol.SymbolChartFragment;
import com.solrazo.ncx.fragments.symbol.SymbolNewsFragment;
import com.solrazo.ncx.fragments.symbol.SymbolOverviewFragment;
import com.solrazo.ncx.fragments.trade.EnterEquityTradeOrderFragment;
import com.solrazo.ncx.util.Constants;
import com.solrazo.ncx.util.StringDateUtil;

import java.util.List;

/**
 * Hosts every screen in frame_container and holds the selections the fragments share. The options
 * menu lists the screens in displayView order.
 */
public class MainActivity extends Activity implements AsyncResponse {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Id of the security the symbol screens show; a search result sets it and the fragments read
     * it.
     */
    private String selectedSecurityId;
    /**
     * Overview of the selected security; it is cleared whenever a search delivers a new id, so a
     * screen cannot show the previous security's data under the new id.
     */
    private SymbolOverview selectedSymbolOverview;
    private Long selectedWatchListId;
    private MarketNews selectedNewsArticle;
    /**
     * Articles per news fetch, 50 unless a fragment changes it through the setter.
     */
    private int newsListRecordSize = 50;
    /**
     * Set by menu position 13 before the watch list opens and read through the getter by the watch
     * list screen.
     */
    private boolean addSelectedSecurityToWatchList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Only on a fresh start: after a configuration change the framework restores the fragment
        // in frame_container, and replacing it here would discard the restored screen and register
        // the device again.
        if (savedInstanceState == null) {
            registerDevice();
            // A security handed over by the launching intent wins; without one the Dashboard is
            // shown.
            if (!displaySearchResult(getIntent())) {
                displayView(0);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent instead of the one the activity was created
        // with.
        setIntent(intent);
        // SymbolSearchActivity starts this activity with CLEAR_TOP and SINGLE_TOP, so an existing
        // instance receives its result here instead of being recreated.
        displaySearchResult(intent);
    }

    /**
     * SymbolSearchActivity returns the chosen security and the layout of the view to show it in.
     */
    private boolean displaySearchResult(Intent intent) {
        // An intent without the security extra, such as a launcher start, returns false so
        // onCreate falls back to the Dashboard.
        if (!intent.hasExtra(Constants.SELECTED_SECURITY_ID)) {
            return false;
        }
        setSelectedSecurityId(intent.getStringExtra(Constants.SELECTED_SECURITY_ID));
        setSelectedSymbolOverview(null);
        // A missing DESTINATION_VIEW counts as symbol_overview, so no extra gives position 4
        // (Quote) and any other layout id gives position 0 (Dashboard).
        int destinationView = intent.getIntExtra(Constants.DESTINATION_VIEW, R.layout.symbol_overview);
        displayView(destinationView == R.layout.symbol_overview ? 4 : 0);
        return true;
    }

    private void registerDevice() {
        // Values saved earlier under USER_INFO_SETTINGS; when one is missing, "N/A" is sent, or
        // "0" for the client id.
        SharedPreferences prefs = getSharedPreferences(Constants.USER_INFO_SETTINGS, MODE_PRIVATE);
        DeviceRegistration deviceRegistration = DeviceRegistration.newDeviceRegistration();
        deviceRegistration.setType("ANDROID");
        deviceRegistration.setDeviceToken(prefs.getString(Constants.USER_INFO_DEVICE_TOKEN, "N/A"));
        deviceRegistration.setClientId(String.valueOf(prefs.getLong(Constants.USER_INFO_CLIENT_ID, 0)));
        deviceRegistration.setBrokerCode(prefs.getString(Constants.USER_INFO_BROKER_ID, "N/A"));
        deviceRegistration.setUserId(StringDateUtil.getUserDeviceId(this));
        deviceRegistration.setDeviceModel(Build.MODEL);
        // If the package lookup fails, the app version stays unset and the registration is still
        // sent.
        try {
            deviceRegistration.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The server's answer comes back through receiveObjectResponse.
        DeviceRegistration.getInstance().registerDevice(deviceRegistration, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id and order equal its array index, so onOptionsItemSelected can pass the id
        // straight to displayView.
        String[] menuItems = getResources().getStringArray(R.array.menu_items);
        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        displayView(item.getItemId());
        return true;
    }

    /**
     * Positions follow the menu_items array: 0 Dashboard, 1 Trade, 2 Watch List, 3 Portfolio,
     * 4 Quote, 5 Chart, 6 Orders, 7 Accounts, 8 Market Overview, 9 Market Movers, 10 News,
     * 11 Symbol News, 12 Set Alert, 13 Add to Watch List, 14 Login.
     */
    public void displayView(int position) {
        Fragment fragment;
        switch (position) {
            case 0: fragment = new DashboardFragment(); break;
            case 1: fragment = new EnterEquityTradeOrderFragment(); break;
            // No break here: position 13 sets the flag and then falls through to build the same
            // watch list screen as position 2.
            case 13:
                // The watch list adds the selected security when it opens.
                setAddSelectedSecurityToWatchList(true);
            case 2:
                // WatchListFragment reads its arguments without a null check.
                fragment = new WatchListFragment();
                fragment.setArguments(new Bundle());
                // WatchListFragment sets no title: the Dashboard embeds it too.
                setActionBarTitle(getResources().getStringArray(R.array.menu_items)[2]);
                break;
            case 3: fragment = new PortfoliosFragment(); break;
            case 4: fragment = new SymbolOverviewFragment(); break;
            case 5: fragment = new SymbolChartFragment(); break;
            case 6: fragment = new OrdersFragment(); break;
            case 7: fragment = new AccountFragment(); break;
            case 8: fragment = new MarketOverviewFragment(); break;
            case 9: fragment = new MarketMoverFragment(); break;
            case 10: fragment = new MarketNewsFragment(); break;
            case 11: fragment = new SymbolNewsFragment(); break;
            case 12: fragment = new SymbolAlertFragment(); break;
            case 14: fragment = new LoginFragment(); break;
            // Positions outside 0 to 14 leave the current screen unchanged.
            default: return;
        }
        // Not on the back stack: the replaced screen goes away with its child fragments, so their
        // late answers find them no longer added.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /**
     * The reader goes on the back stack, so Back returns to the list it was opened from.
     */
    public void displaySelectedNewsArticle() {
        // Uses the article stored with setSelectedNewsArticle before this call; if none was
        // stored, the reader receives a null article.
        NewsReaderFragment fragment = new NewsReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewsReaderFragment.CURRENT_ARTICLE, selectedNewsArticle);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    /**
     * Screens that need a signed-in user call this; without one the Login screen is shown.
     */
    public void verifyUserStatus() {
        // Client keeps the logged-in user in a static field, which stays null until a login
        // succeeds.
        if (Client.getInstance().currentUser() == null) {
            displayView(14);
        }
    }

    public int getWidth() {
        // Width of the whole display in pixels, not the width of the fragment container.
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void receiveObjectResponse(MTraderDocument document) {
        // The device registration is the only request started here with this activity as delegate;
        // its answer is read as a ServerResponse and only logged.
        Log.i(TAG, "Device registration sent: " + ((ServerResponse) document).isSuccess());
    }

    @Override
    public void receiveListResponse(List list) {
    }

    public String getSelectedSecurityId() {
        return selectedSecurityId;
    }

    public void setSelectedSecurityId(String selectedSecurityId) {
        this.selectedSecurityId = selectedSecurityId;
    }

    public SymbolOverview getSelectedSymbolOverview() {
        return selectedSymbolOverview;
    }

    public void setSelectedSymbolOverview(SymbolOverview selectedSymbolOverview) {
        this.selectedSymbolOverview = selectedSymbolOverview;
    }

    public Long getSelectedWatchListId() {
        return selectedWatchListId;
    }

    public void setSelectedWatchListId(Long selectedWatchListId) {
        this.selectedWatchListId = selectedWatchListId;
    }

    public void setSelectedNewsArticle(MarketNews selectedNewsArticle) {
        this.selectedNewsArticle = selectedNewsArticle;
    }

    public int getNewsListRecordSize() {
        return newsListRecordSize;
    }

    public void setNewsListRecordSize(int newsListRecordSize) {
        this.newsListRecordSize = newsListRecordSize;
    }

    public boolean getAddSelectedSecurityToWatchList() {
        return addSelectedSecurityToWatchList;
    }

    public void setAddSelectedSecurityToWatchList(boolean addSelectedSecurityToWatchList) {
        this.addSelectedSecurityToWatchList = addSelectedSecurityToWatchList;
    }
}
