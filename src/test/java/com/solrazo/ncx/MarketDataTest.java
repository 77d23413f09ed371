package com.solrazo.ncx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrazo.ncx.activity.SymbolSearchActivity;
import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.util.Constants;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The market data screens, driven through MainActivity against the stand-in.
 */
public class MarketDataTest extends AppTestBase implements AsyncResponse {

    /**
     * The last document delivered to receiveObjectResponse; signIn polls it to get the broker.
     */
    private MTraderDocument answer;

    /** Index rows with the server's values coloured by sign, filled chart, 5 news, watch list; GRAINS opens its chart. */
    @Test
    public void dashboardShowsIndexesChartNewsAndOpensIndexChart() throws Exception {
        startApp();
        // The assertions below read all three index rows once the third value has text.
        waitFor("index values", () -> text(R.id.index3Value).length() > 0);
        assertEquals("Dashboard", activity.getTitle().toString());
        // Each expected string is the listed fields joined by single spaces, as texts(int...)
        // builds it.
        assertEquals("1,598.50 14.30 (0.90%) 3.10M",
                texts(R.id.index1Value, R.id.index1Change, R.id.index1ChangePercent, R.id.index1Volume));
        assertEquals("798.60 -10.50 (-1.30%) 1.40M",
                texts(R.id.index2Value, R.id.index2Change, R.id.index2ChangePercent, R.id.index2Volume));
        assertEquals("626.10 3.70 (0.59%) 0.90M",
                texts(R.id.index3Value, R.id.index3Change, R.id.headerBackground, R.id.index3Volume));
        // The colours are resolved from the app's resources, so the check follows whatever values
        // the theme holds.
        int gain = activity.getColor(R.color.symbol_gain);
        int loss = activity.getColor(R.color.symbol_loss);
        assertEquals(gain, color(R.id.index1Change));
        assertEquals(gain, color(R.id.index1ChangePercent));
        assertEquals(loss, color(R.id.index2Change));
        assertEquals(loss, color(R.id.index2ChangePercent));
        assertEquals(gain, color(R.id.index3Change));
        assertEquals(gain, color(R.id.headerBackground));

        // The chart page loads apart from the index rows, so it gets its own wait, on the series
        // name S1.
        waitFor("dashboard chart", () -> page(R.id.symbol_graph_webview).contains("S1"));
        String page = page(R.id.symbol_graph_webview);
        // No placeholder tokens may remain once the series and symbols are filled into the page.
        assertFalse(page, page.contains("__series_") || page.contains("__symbol_"));
        assertTrue(page.contains("'GRAINS','METAL','LIVESTOCK'"));
        // The second column of each series' last row must match its index row, e.g. 1598.5 for the
        // 1,598.50 shown for index 1.
        assertEquals(1598.5, lastRow(series(page, "S1")).getDouble(1), 0.001);
        assertEquals(798.6, lastRow(series(page, "S2")).getDouble(1), 0.001);
        assertEquals(626.1, lastRow(series(page, "S3")).getDouble(1), 0.001);

        // The Dashboard's news list holds 5 rows, and the watch list is expected to be empty at
        // the start of this test.
        assertEquals(5, rows(R.id.dasboard_news_fragment).getAdapter().getCount());
        assertEquals(0, rows(R.id.dasboard_watchlist_fragment).getAdapter().getCount());

        // This tap is expected to open the GRAINS price history and retitle the screen Chart.
        click(R.id.orderPriceType);
        waitFor("GRAINS chart", () -> page(R.id.symbol_graph_webview).contains("GRAINS - Price History"));
        assertEquals("Chart", activity.getTitle().toString());
        assertTrue(screenText().contains("ZTE:GRAINS"));
    }

    /** Add to Watch List stores the quoted security once, it outlives a restart, a left swipe + Delete removes it. */
    @Test
    public void watchListAddsOnceKeepsAfterRestartAndSwipeDeletes() {
        startApp();
        pickMover("KOLAGRO");
        menu("Add to Watch List");
        // Adding the same security a second time must still leave a single row.
        menu("Add to Watch List");
        // rows(0) reads the ListFragment that now fills the screen, expected to be the watch list.
        assertEquals(Arrays.asList("KOLAGRO"), symbols(rows(0)));

        // Starting the activity again checks that the entry is stored and reloaded, here in the
        // Dashboard's watch list.
        startApp();
        assertEquals(Arrays.asList("KOLAGRO"), symbols(rows(R.id.dasboard_watchlist_fragment)));

        menu("Watch List");
        assertEquals("Watch List", activity.getTitle().toString());
        ListView list = rows(0);
        assertEquals(Arrays.asList("KOLAGRO"), symbols(list));
        assertFalse(rowTexts(list).contains("Delete"));
        // The vertical middle of the first visible row, so every event lands on row 0.
        int y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag of 280 px, from x 300 to x 20, should reveal the row's Delete
        // button.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
        assertTrue(rowTexts(list), rowTexts(list).contains("KOLAGRO | 9.65 | 0.61 | 6.75% | 0.18M | Delete"));
        // Clicking Delete on a row view built by the adapter must remove the entry and empty the
        // list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());

        // Reopening the screen checks that the deletion reached storage and not only the adapter.
        menu("Watch List");
        assertEquals(0, rows(0).getAdapter().getCount());
    }

    /** The index overviews are listed and a tap opens the Quote. */
    @Test
    public void marketOverviewListsIndexesAndOpensQuote() {
        startApp();
        menu("Market Overview");
        assertEquals("Market Overview", activity.getTitle().toString());
        ListView list = rows(R.id.security_list_fragment);
        // Symbols are read from each row's watchListSymbol view, in adapter order.
        assertEquals(Arrays.asList("GRAINS", "METAL", "LIVESTOCK"), symbols(list));
        clickRow(list, "METAL");
        quote("METAL");
    }

    /** Ten movers by volume; the action sheet's Top Percent Gainer re-sorts the list and relabels the button. */
    @Test
    public void marketMoversSortByChosenFilter() {
        startApp();
        menu("Market Movers");
        assertEquals("Most Active", text(R.id.selectMarketMoverFilter));
        assertEquals(Arrays.asList("NORBANK", "TELNET", "OILFLD", "IRONWK", "GRAINCO", "ZAMCEM", "PALMCO", "KOLAGRO",
                "SAVFOODS", "CATTLEX"), symbols(rows(R.id.security_list_fragment)));

        click(R.id.selectMarketMoverFilter);
        // The filter button opens an action sheet dialog, which is the most recent dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.topPercentGainer).performClick();
        idle();
        // Picking an entry must dismiss the sheet as well as change the sort.
        assertFalse(sheet.isShowing());
        assertEquals("Top Percent Gainer", text(R.id.selectMarketMoverFilter));
        // The wait ends once KOLAGRO is on top, which shows that the re-sorted answer has arrived;
        // then the full order is compared.
        waitFor("gainers", () -> symbols(list(R.id.security_list_fragment)).indexOf("KOLAGRO") == 0);
        assertEquals(Arrays.asList("KOLAGRO", "PALMCO", "CATTLEX", "ZAMCEM", "OILFLD", "TELNET", "SAVFOODS", "GRAINCO",
                "NORBANK", "IRONWK"), symbols(list(R.id.security_list_fragment)));
    }

    /** News newest first; the reader shows headline, date, source and body, with Read More only when there is a url. */
    @Test
    public void newsListsNewestFirstAndReaderShowsArticle() {
        startApp();
        menu("News");
        assertEquals("News", activity.getTitle().toString());
        ListView list = rows(R.id.news_list_fragment);
        // The texts are captured once, so the order check compares indexes within one snapshot.
        String rows = rowTexts(list);
        assertEquals(8, list.getAdapter().getCount());
        String[] newestFirst = {"ZTE grains index opens", "Kola Agro shares jump", "Jos Ironworks slides",
            "Metal index dips", "Northern Star Bank sees", "Livestock index steady", "Kola Agro announces",
            "ZTE extends trading hours"};
        // Each headline must appear before the next, which puts the rows in exactly the given
        // order.
        for (int i = 1; i < newestFirst.length; i++) {
            assertTrue(rows, rows.indexOf(newestFirst[i - 1]) < rows.indexOf(newestFirst[i]));
        }
        // Row texts are joined by " | ", so splitting on "| " puts the headline first and the date
        // second; the date is kept to compare with the reader.
        String date = rowOf(list, "Kola Agro shares jump").split("\\| ")[1].trim();

        clickRow(list, "Kola Agro shares jump");
        assertEquals("News Reader", activity.getTitle().toString());
        assertEquals("Kola Agro shares jump after export deal", text(R.id.headLine));
        assertEquals(date, text(R.id.newsDate));
        assertEquals("Market Watch NG", text(R.id.newsSource));
        waitFor("article body", () -> body().contains("three-year export agreement"));
        // An article with a url ends with a Read More link to it; the article checked next has no
        // url and no link.
        assertTrue(body(), body().contains("<a href='https://news.example/kolagro-export'>Read More...</a>"));

        menu("News");
        clickRow(rows(R.id.news_list_fragment), "Jos Ironworks slides");
        waitFor("article body", () -> body().contains("Jos Ironworks fell sharply"));
        assertFalse(body(), body().contains("Read More"));
    }

    /** The Quote shows the overview fields, the snapshot and its chart page; the snapshot's Trade button opens Trade. */
    @Test
    public void quoteShowsFieldsChartAndTradeButtonOpensTrade() throws Exception {
        startApp();
        pickMover("ZAMCEM");
        // Expected values follow the argument order: index1Volume must read 318.46 and
        // earningsPerShare must read Physical.
        assertEquals("318.46 5,646 319.74 5,545 314.00 320.40 320.40 273.50 Physical", texts(R.id.index1Volume,
                R.id.index3Volume, R.id.bestAsk, R.id.bestAskQty, R.id.lowPrice, R.id.highPrice, R.id.y52HighPrice,
                R.id.y52LowPrice, R.id.earningsPerShare));
        assertEquals("0", text(R.id.marketCap));
        // Only the nn/nn/nnnn shape is checked, not a fixed value.
        assertTrue(text(R.id.priceEarnings).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(text(R.id.quoteTime).startsWith("Last Price : "));
        // The snapshot row shows the price, the change with its percent, and the volume as
        // separate texts joined by " | ".
        assertTrue(screenText(), screenText().contains("319.10 | 3.80 (1.21%) | Vol  | 0.45M"));
        JSONArray series = series(page(R.id.symbol_overview_graph), "S");
        // The quote chart's rows have two columns, and the second holds the last price, 319.1.
        assertEquals(2, lastRow(series).length());
        assertEquals(319.1, lastRow(series).getDouble(1), 0.001);

        // The client is signed in before the Trade button is pressed, through the app's own calls
        // rather than the Login screen.
        signIn();
        click(R.id.orderPreview);
        assertEquals("Trade", activity.getTitle().toString());
        assertTrue(screenText().contains("ZTE:ZAMCEM"));
    }

    /** Quote with no selection opens the search; typing narrows it; a tap hands the security back to the Quote. */
    @Test
    public void symbolSearchFiltersAndReturnsSecurityToQuote() {
        startApp();
        menu("Quote");
        // Quote with no selected security starts SymbolSearchActivity. The intent is captured and
        // the activity is built from it by hand.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymbolSearchActivity.class.getName(), search.getComponent().getClassName());
        SymbolSearchActivity searchActivity = Robolectric.buildActivity(SymbolSearchActivity.class, search).setup().get();
        ListView list = searchActivity.getListView();
        // More than 10 rows shows that the full security list has arrived before any filtering.
        waitFor("securities", () -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        ((TextView) searchActivity.findViewById(R.id.searchText)).setText("grain");
        // The match ignores case, since lowercase "grain" keeps GRAINCO and GRAINS.
        assertEquals("GRAINCO - Benue Grain Company Plc\nGRAINS - ZTE Grains Index\n", rowTexts(list).replace(" | ", ""));
        ((TextView) searchActivity.findViewById(R.id.searchText)).setText("kola");
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the one remaining row must finish the search and start an intent carrying id
        // 1003 and the Quote layout as its destination.
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(searchActivity).getNextStartedActivity();
        assertTrue(searchActivity.isFinishing());
        assertEquals("1003", result.getStringExtra(Constants.SELECTED_SECURITY_ID));
        assertEquals(R.layout.symbol_overview, result.getIntExtra(Constants.DESTINATION_VIEW, 0));
        // The result intent is handed to the running MainActivity as a new intent, the way it
        // arrives on return.
        controller.newIntent(result);
        quote("KOLAGRO");
    }

    /** Each chart kind of the action sheet loads its own page with the fields it asks for. */
    @Test
    public void chartKindsLoadTheirPagesAndSeries() throws Exception {
        startApp();
        pickMover("PALMCO");
        menu("Chart");
        waitFor("price history", () -> page(R.id.symbol_graph_webview).contains("PALMCO - Price History"));
        // Each entry holds the sheet item id, the page title suffix and the expected last row
        // without its first column; Volume Trend keeps only 310000.
        Object[][] kinds = {{R.id.chartCandleStick, "Candle Stick", "[159.1,166,158.5,165.3,310000]"},
            {R.id.chartPriceHistory, "Price History", "[165.3,310000]"}, {R.id.chartVolumeTrend, "Volume Trend", "[310000]"}};
        for (Object[] kind : kinds) {
            click(R.id.selectChartScreen);
            ShadowDialog.getLatestDialog().findViewById((Integer) kind[0]).performClick();
            waitFor(kind[1] + " page", () -> page(R.id.symbol_graph_webview).contains("PALMCO - " + kind[1]));
            JSONArray row = lastRow(series(page(R.id.symbol_graph_webview), "S"));
            // The first column is dropped, so only the fields each chart kind asks for are
            // compared.
            row.remove(0);
            assertEquals(kind[2].toString(), row.toString());
        }
    }

    /** Symbol News lists only the selected security's news, asking for 50 rows after the Dashboard's 5. */
    @Test
    public void symbolNewsShowsOnlyTheSecuritysNews() {
        startApp();
        pickMover("KOLAGRO");
        menu("Symbol News");
        assertEquals("Symbol News", activity.getTitle().toString());
        ListView list = rows(R.id.symbol_news_fragment);
        // Only the two Kola Agro items remain, out of the eight in the general news.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowTexts(list).contains("Kola Agro shares jump after export deal"));
        assertTrue(rowTexts(list).contains("Kola Agro announces new processing plant"));
        assertTrue(screenText().contains("ZTE:KOLAGRO"));
        waitFor("news request logged", () -> !WsStub.logLines("/news/list?c=50&b=0&s=1003").isEmpty());
    }

    /** +/- move the alert by a cent within +-30%; Set registers it; a refused alert shows the server's message. */
    @Test
    public void setAlertStepsWithinBoundsRegistersAndShowsRefusal() {
        startApp();
        pickMover("GRAINCO");
        menu("Set Alert");
        assertEquals("Alert me when GRAINCO reaches:", text(R.id.alertMessage));
        // The alert value starts at 90.00, and each +/- click moves it by 0.01.
        assertEquals("90.00", text(R.id.avialableCredit));
        click(R.id.addAlertValue);
        assertEquals("90.01", text(R.id.avialableCredit));
        click(R.id.subtractAlertValue);
        click(R.id.subtractAlertValue);
        assertEquals("89.99", text(R.id.avialableCredit));
        SeekBar seekBar = find(R.id.seekBar1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Dragging to 0 puts the value at the lower bound, 90 × 0.7 = 63.00, and a further minus
        // click cannot go below it.
        drag.onProgressChanged(seekBar, 0, true);
        click(R.id.subtractAlertValue);
        assertEquals("63.00", text(R.id.avialableCredit));
        // At progress 100 the value is 90 × 1.3 = 117.00 and a plus click stays there; one minus
        // click then gives 116.99, the value that is sent.
        drag.onProgressChanged(seekBar, 100, true);
        click(R.id.addAlertValue);
        assertEquals("117.00", text(R.id.avialableCredit));
        click(R.id.subtractAlertValue);

        click(R.id.shares);
        waitFor("alert set", () -> lastToast().equals("Your alert has been set GRAINCO: 116.99"));
        waitFor("alert logged", () -> !WsStub.logLines("\"securityId\":\"1009\",\"alertPrice\":116.99").isEmpty());

        activity.getSelectedSymbolOverview().setSecurityId("404");
        menu("Set Alert");
        click(R.id.shares);
        waitFor("refusal", () -> lastToast().equals("Could not create alert GRAINCO: 90.00 - UNKNOWN_SECURITY"));
    }

    /** A body with a percent sign reaches the reader's page as written. */
    @Test
    public void newsReaderShowsBodyWithPercentAsWritten() {
        startApp();
        menu("News");
        clickRow(rows(R.id.news_list_fragment), "Metal index dips");
        // A literal % in the body must reach the page unchanged, as in "closed 1.3% lower".
        waitFor("article body", () -> body().contains("closed 1.3% lower"));
    }

    /** Screens left while their request hangs do not crash when it then fails. */
    @Test
    public void screensLeftBeforeAFailedAnswerDontCrash() throws Exception {
        startApp();
        // Waits for the Dashboard's index rows before moving on, so its own requests are not the
        // ones left hanging.
        waitForText("LIVESTOCK");
        menu("Market Overview");
        clickRow(rows(R.id.security_list_fragment), "METAL");
        quote("METAL");
        // Each screen is opened while its request is held, then left for Login before the request
        // fails.
        for (String screen : new String[] {"Quote", "Chart", "Symbol News", "Market Overview", "News", "Dashboard"}) {
            leaveWhileHung(() -> menu(screen));
        }
        menu("News");
        ServerSocket hung = serverHangs();
        clickRow(rows(R.id.news_list_fragment), "Metal index dips");
        // The reader's request is still held when Back pops the reader, so the failure arrives
        // after the News list is back.
        activity.getFragmentManager().popBackStack(); // Back, as the key does
        serverFails(hung);
        // Reaching this line with the News title shows the late failure was absorbed without a
        // crash.
        assertEquals("News", activity.getTitle().toString());
    }

    /** After a rotation each screen still shows one list in each of its list places. */
    @Test
    public void rotatedScreensKeepOneListEach() {
        // Each entry names a screen and the containers that must each hold exactly one child after
        // recreation.
        Object[][] screens = {{"Dashboard", R.id.dasboard_news_fragment, R.id.dasboard_watchlist_fragment},
            {"Market Overview", R.id.security_list_fragment}, {"Market Movers", R.id.security_list_fragment}};
        startApp();
        for (Object[] screen : screens) {
            menu((String) screen[0]);
            // recreate builds a new activity instance, so activity is reassigned before any view
            // is read.
            controller.recreate();
            activity = controller.get();
            idle();
            for (int i = 1; i < screen.length; i++) {
                assertEquals(screen[0].toString(), 1, ((ViewGroup) find((Integer) screen[i])).getChildCount());
            }
        }
    }

    // ---- helpers ----

    /** Opens a screen while the server holds its request, leaves it for Login, then lets the request fail. */
    private void leaveWhileHung(Runnable open) throws Exception {
        // The socket is set up first, so the screen's request goes to the hung port.
        ServerSocket hung = serverHangs();
        open.run();
        menu("Login");
        serverFails(hung);
        // The title confirms the app stayed on Login after the failures arrived.
        assertEquals("Login", activity.getTitle().toString());
    }

    /** Movers -> tap the row of this symbol -> its Quote. */
    private void pickMover(String symbol) {
        menu("Market Movers");
        // The " | " suffix matches the symbol as a whole field, so a longer symbol that starts
        // with it cannot match.
        clickRow(rows(R.id.security_list_fragment), symbol + " | ");
        quote(symbol);
    }

    /** Waits for the Quote of this symbol: snapshot, fields and chart page. */
    private void quote(String symbol) {
        // The Quote counts as loaded once its chart page shows the symbol in bold.
        waitFor("quote of " + symbol, () -> page(R.id.symbol_overview_graph).contains("<b>" + symbol + "</b>"));
        assertEquals("Quote", activity.getTitle().toString());
        assertTrue(screenText().contains("ZTE:" + symbol));
    }

    /** Signs jdoe in with the app's own broker and client calls. */
    private void signIn() {
        // Looks up broker code ZTB; the answer arrives in answer through receiveObjectResponse.
        Broker.getInstance().findBrokerWithBrokerCode("ZTB", this);
        waitFor("broker", () -> answer instanceof Broker);
        Broker.getInstance().setCurrentBroker((Broker) answer);
        Client.getInstance().loginClientInBackground("jdoe", "secret1", this);
        // Login is done once the client's currentUser is set, the same static that startStub
        // clears.
        waitFor("login", () -> Client.getInstance().currentUser() != null);
    }

    @Override
    public void receiveObjectResponse(MTraderDocument document) {
        answer = document;
    }

    @Override
    public void receiveListResponse(List list) {
    }

    /** The list of the screen's ListFragment, or of its child ListFragment in this container (0: the screen itself). */
    private ListView list(int container) {
        // The screen's fragment sits in frame_container; nested lists such as the Dashboard's are
        // its child fragments.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_container);
        if (container != 0) {
            fragment = fragment.getChildFragmentManager().findFragmentById(container);
        }
        return ((ListFragment) fragment).getListView();
    }

    /** The list once the server's rows have arrived. */
    private ListView rows(int container) {
        // A list with no adapter has not received its rows yet; the list is looked up again
        // afterwards, so the view returned is the current one.
        waitFor("rows", () -> list(container).getAdapter() != null);
        return list(container);
    }

    private List<String> symbols(ListView list) {
        List<String> symbols = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row view is built from the adapter rather than read from the list's children,
            // so rows off screen count too.
            symbols.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.watchListSymbol)).getText().toString());
        }
        return symbols;
    }

    private String rowOf(ListView list, String text) {
        // Rows are split on the newline that rowTexts writes after each row.
        for (String row : rowTexts(list).split("\n")) {
            if (row.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private String texts(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // A space goes only between values, never before the first.
            sb.append(sb.length() > 0 ? " " : "").append(text(id));
        }
        return sb.toString();
    }

    private int color(int id) {
        return ((TextView) find(id)).getCurrentTextColor();
    }

    private String page(int webView) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) find(webView)).getLastLoadDataWithBaseURL();
        // An empty string stands for a WebView that has loaded nothing yet, so waits that use
        // contains keep polling.
        return load == null ? "" : load.data;
    }

    private String body() {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) find(R.id.webView)).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    /** The rows a chart page draws: the JSON it assigns to var name. */
    private static JSONArray series(String page, String name) throws Exception {
        // Finds the "var NAME=" assignment in the page's script.
        int start = page.indexOf("var " + name + "=");
        assertTrue("no series " + name, start >= 0);
        // Skips "var ", the name and "=": 4 + the name's length + 1 characters, e.g. 7 for S1.
        start += name.length() + 5;
        // The JSON ends just before the first ";}catch" after the assignment.
        return new JSONArray(page.substring(start, page.indexOf(";}catch", start)));
    }

    private static JSONArray lastRow(JSONArray series) throws Exception {
        // The series must hold more than one row; the last row carries the newest values.
        assertTrue(series.length() > 1);
        return series.getJSONArray(series.length() - 1);
    }
}
