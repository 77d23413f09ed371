/*
 * Robolectric end-to-end tests of the trading screens. Each test signs in through the private
 * login helper, opens a screen from the menu, waits for server data to show in a list or view, and
 * then checks rendered text, colours, dialogs and the requests in WsStub's log. Screens fill
 * asynchronously, so every read follows a waitFor on a condition that only holds once the data has
 * arrived. Rows are compared as text through rowTexts and row, and spinners through items and
 * select. Some tests hold a server socket open or queue AsyncTask work to recreate answers that
 * come late or fail after the user has moved on.
 */
package com.solrazo.ncx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Portfolios, accounts, orders, trade entry, date picker and order terms,
 * driven through MainActivity as user jdoe of broker ZTB against the stand-in.
 */
public class TradingTest extends AppTestBase {

    @Test
    public void portfolioShowsHoldingsAndSummaryFromOverviews() {
        login();
        menu("Portfolio");
        waitFor("holdings", () -> rowTexts(list()).contains("KOLAGRO"));
        assertEquals("John Doe Equities - ZTB-0101-01", items(find(R.id.selectedPortfolio)));
        // stub: quantity x last close against avgPrice (ZAMCEM 300 @275 last 319.10, TELNET 1000 @208
        // last 212.10, KOLAGRO 2000 @8.5 last 9.65)
        String rows = rowTexts(list());
        // Columns are symbol, quantity, last, value and gain; for ZAMCEM, 300 × 319.10 =
        // 95,730.00, and (319.10 - 275) / 275 = 16.04%.
        assertTrue(rows, rows.contains("ZAMCEM | 300 | 319.10 | 95,730.00 | 16.04% | "));
        assertTrue(rows, rows.contains("TELNET | 1,000 | 212.10 | 212,100.00 | 1.97% | "));
        assertTrue(rows, rows.contains("KOLAGRO | 2,000 | 9.65 | 19,300.00 | 13.53% | "));
        // The value sums the three rows: 95,730 + 212,100 + 19,300 = 327,130.
        assertEquals("NGN 327,130.00", text(R.id.portfolioValue));
        assertEquals("0.00", text(R.id.availableCash));
        assertEquals("0.00", text(R.id.avialableCredit));
        // Cost is 82,500 + 208,000 + 17,000 = 307,500, so the gain is 19,630, and 19,630 / 307,500
        // = 6.38%; a positive gain takes the gain colour.
        assertEquals("19,630.00 (6.38%)", text(R.id.totalGain));
        assertEquals(color(R.color.symbol_gain), ((TextView) find(R.id.totalGain)).getCurrentTextColor());
    }

    @Test
    public void accountShowsBalanceLedgerAndTransactionDetail() {
        login();
        menu("Accounts");
        waitFor("ledger", () -> rowTexts(list()).contains("Withdrawal"));
        assertEquals("John Doe - Cash - ACC-201", items(find(R.id.selectedAccount)));
        // The balance shown equals the running balance on the latest row, the withdrawal.
        assertEquals("NGN 495,700.00", text(R.id.portfolioLastPrice));
        // the last 7 days hold the rows of 6, 3 and 1 days ago, not the one of 9 days ago
        String rows = rowTexts(list());
        // Rows read date, description, amount and running balance.
        assertTrue(rows, rows.contains(day(-6) + " | Sell 200 ZAMCEM | 57,000.00 | 547,200.00 | "));
        assertTrue(rows, rows.contains(day(-1) + " | Withdrawal | 50,000.00 | 495,700.00 | "));
        assertFalse(rows, rows.contains("KOLAGRO"));
        // Exactly three rows: the one from nine days ago falls outside the seven-day window.
        assertEquals(3, list().getAdapter().getCount());

        clickRow(list(), "Withdrawal");
        assertEquals("Transaction", activity.getTitle().toString());
        assertEquals("TXN-201-09", text(R.id.reference));
        assertEquals(day(-1), text(R.id.transDate));
        assertEquals("NGN", text(R.id.currency));
        assertEquals("50,000.00", text(R.id.transAmount));
        assertEquals("495,700.00", text(R.id.balance));
        // Close returns to Accounts, which reloads its ledger.
        click(R.id.close);
        waitFor("ledger again", () -> rowTexts(list()).contains("Custody fee"));
        assertEquals("Accounts", activity.getTitle().toString());
    }

    @Test
    public void ordersFilterOpenDetailAndCancel() {
        login();
        menu("Orders");
        waitFor("orders", () -> rowTexts(list()).contains("ORD-5005"));
        assertTrue(rowTexts(list()).contains("ORD-5001"));
        // Only portfolio 301's orders are listed, so another client's order is absent.
        assertFalse("another client's order", rowTexts(list()).contains("ORD-5006"));

        // The filter only applies on Search, so the wait ends once ORD-5005 drops out.
        select(find(R.id.orderStatus), "FILLED");
        click(R.id.search);
        waitFor("filled only", () -> !rowTexts(list()).contains("ORD-5005"));
        for (String row : rowTexts(list()).split("\n")) {
            assertTrue(row, row.contains(" | FILLED | "));
        }
        clickRow(list(), "ORD-5003");
        assertEquals("FILLED", text(R.id.orderStatus));
        // A filled order offers no cancel button.
        assertTrue(find(R.id.cancelOrder).getVisibility() != View.VISIBLE);
        activity.getFragmentManager().popBackStack(); // Back
        idle();

        // Back rebuilds the list screen, so its adapter is awaited before the filter is used.
        waitFor("orders again", () -> list().getAdapter() != null);
        select(find(R.id.orderStatus), "ALL");
        click(R.id.search);
        waitFor("new order", () -> rowTexts(list()).contains(" | NEW | "));
        // The first NEW row is used, whatever its number.
        String order = orderNumberOf(" | NEW | ");
        clickRow(list(), order);
        assertEquals(order, text(R.id.orderNumber));
        click(R.id.cancelOrder);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog sends the cancel, and the toast carries the order number.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cancel toast", () -> lastToast().equals("Your request to cancel order # " + order + " has been submitted"));
        // The list comes back with its old rows first, then reloads.
        waitFor("canceled row", () -> rowTexts(list()).contains(order + " | CANCELED | "));
        // The row is built afresh from the adapter so its status text and cancelled colour can be
        // checked.
        View row = row(order);
        TextView status = row.findViewById(R.id.orderStatus);
        assertEquals("CANCELED", status.getText().toString());
        assertEquals(color(R.color.order_cancelled), status.getCurrentTextColor());
    }

    /** The stand-in folds "//", so the request line is read as it leaves the app. */
    @Test
    public void ordersSearchRequestsTheOrdersPathWithSingleSlashes() throws Exception {
        login();
        menu("Orders");
        waitFor("orders", () -> rowTexts(list()).contains("ORD-5005"));
        ServerSocket hung = serverHangs();
        click(R.id.search);
        // Without a timeout, accept would block the test forever if no request came.
        hung.setSoTimeout(10000);
        String requestLine;
        try (Socket request = hung.accept()) {
            requestLine = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
        }
        serverFails(hung);
        // The path must have single slashes between the orderrouting base and the orders path, for
        // portfolio 301.
        assertTrue(requestLine, requestLine.startsWith("GET /trading/orderrouting/portfolio/orders/id/301?"));
    }

    @Test
    public void tradeValidatesConfirmsAndSubmits() {
        login();
        menu("Trade");
        waitFor("portfolios", () -> ((Spinner) find(R.id.portfolio)).getCount() > 0);
        // Without a symbol, local validation fails at once, so the toast is read without waiting.
        click(R.id.submitOrder);
        assertEquals("Please select a symbol for the order.", lastToast());

        menu("Dashboard");
        waitFor("indexes", () -> text(R.id.index1Value).length() > 0);
        // On Dashboard this view selects the index GRAINS as Trade's symbol, as the next wait
        // shows, and index symbols are refused on submit.
        click(R.id.orderPriceType);
        menu("Trade");
        waitFor("index quote", () -> text(R.id.get_quote_from_equity_order).equals("GRAINS")
                && ((Spinner) find(R.id.portfolio)).getCount() > 0);
        click(R.id.submitOrder);
        assertEquals("Index symbols cannot be traded - GRAINS.", lastToast());

        menu("Market Movers");
        waitFor("movers", () -> rowTexts(list()).contains("NORBANK"));
        // Picking a mover sets the security that Trade opens with.
        clickRow(list(), "NORBANK");
        menu("Trade");
        Spinner term = find(R.id.orderTerm);
        waitFor("quote and terms", () -> text(R.id.get_quote_from_equity_order).equals("NORBANK")
                && items(term).contains("Immediate Or Cancel") && ((Spinner) find(R.id.portfolio)).getCount() > 0);
        click(R.id.submitOrder);
        // The checks come in order: quantity first, then a LIMIT order with no limit price.
        assertEquals("Please specify a valid order quantity.", lastToast());
        select(find(R.id.orderPriceType), "LIMIT");
        ((TextView) find(R.id.shares)).setText("10");
        click(R.id.submitOrder);
        assertEquals("Limit price required for limit orders.", lastToast());

        ((TextView) find(R.id.limitPrice)).setText("37.50");
        select(term, "Immediate Or Cancel");
        click(R.id.submitOrder);
        // Valid input leads to a confirm screen, recognised by its estimatedTotal view.
        waitFor("confirm screen", () -> activity.findViewById(R.id.estimatedTotal) != null);
        assertEquals("John Doe Equities", text(R.id.accountLabel));
        assertEquals("BUY", text(R.id.orderType));
        assertEquals("1002", text(R.id.symbol));
        assertEquals("10", text(R.id.quantity));
        assertEquals("37.50", text(R.id.price));
        assertEquals("Immediate Or Cancel", text(R.id.orderTerm));
        assertEquals("NGN 371.20", text(R.id.estimatedTotal)); // 10 x last 37.12

        // Submit lines are counted before the tap, so the new one is the last.
        int submitted = WsStub.logLines("order submit").size();
        click(R.id.submitOrder);
        waitFor("stored order", () -> WsStub.logLines("order submit").size() > submitted);
        List<String> log = WsStub.logLines("order submit");
        // The order id is assigned at submission and read back from the logged JSON, then used to
        // find the new row.
        Matcher m = Pattern.compile("\"orderID\":\"(ORD-\\d+)\"").matcher(log.get(log.size() - 1));
        assertTrue(m.find());
        String order = m.group(1);
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).contains("\"securityID\":\"1002\",\"exchange\":\"ZTE\""));
        // The LIMIT Immediate Or Cancel buy of 10 goes out as ordType 2 and timeInForce 3.
        assertTrue(log.get(log.size() - 1).contains("\"ordType\":\"2\",\"timeInForce\":\"3\",\"orderQty\":10,"));
        waitFor("submitted toast", () -> lastToast().startsWith("Your order # ") && lastToast().endsWith(" has been submitted"));
        waitFor("order listed", () -> rowTexts(list()).contains(order));
        assertEquals("Orders", activity.getTitle().toString());
        // The new row shows status NEW, symbol with name, side, quantity, price type and limit
        // price.
        assertTrue(texts(row(order)).contains(order + " | NEW | 1002 - Northern Star Bank Plc | BUY | 10 | LIMIT | 37.50 | "));
    }

    @Test
    public void tradeValidatedInTheBackgroundConfirmsAndSubmitsOnce() {
        login();
        menu("Market Movers");
        waitFor("movers", () -> rowTexts(list()).contains("NORBANK"));
        clickRow(list(), "NORBANK");
        menu("Trade");
        waitFor("quote", () -> text(R.id.get_quote_from_equity_order).equals("NORBANK")
                && ((Spinner) find(R.id.portfolio)).getCount() > 0);
        ((TextView) find(R.id.shares)).setText("10");

        // The validation answers after the user has put the app in the background.
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks now queue into held instead of running, so the validation answer can be
        // delivered after the activity is paused and stopped with its state saved.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(R.id.submitOrder);
        controller.pause().stop().saveInstanceState(new Bundle());
        // The held validation completes while the activity is stopped, and the confirm screen must
        // still appear after restart.
        runHeld(held);
        controller.restart().resume();
        waitFor("confirm screen", () -> activity.findViewById(R.id.estimatedTotal) != null);

        // A second tap before the server answers sends nothing more.
        int submitted = WsStub.logLines("order submit").size();
        // tap sends real touch events, which a disabled button ignores, unlike performClick; both
        // taps land while the executor still holds tasks back.
        tap(R.id.submitOrder);
        tap(R.id.submitOrder);
        // Restoring the default executor and then running the held work lets the submission reach
        // the server.
        ShadowPausedAsyncTask.overrideExecutor(null);
        runHeld(held);
        waitFor("orders", () -> "Orders".equals(activity.getTitle().toString()) && list().getAdapter() != null
                && WsStub.logLines("order submit").size() > submitted);
        // Exactly one new submit line shows the second tap sent nothing.
        assertEquals(submitted + 1, WsStub.logLines("order submit").size());
    }

    @Test
    public void orderDetailLeftBeforeItsQuoteFailsDoesntCrash() throws Exception {
        login();
        menu("Orders");
        waitFor("orders", () -> rowTexts(list()).contains("ORD-5003"));
        ServerSocket hung = serverHangs(); // the order detail's quote
        clickRow(list(), "ORD-5003");
        activity.getFragmentManager().popBackStack(); // Back
        idle();
        // The quote fails after the detail screen is gone, and a fresh search shows the list still
        // works.
        serverFails(hung);

        assertEquals("Orders", activity.getTitle().toString());
        click(R.id.search);
        waitFor("orders again", () -> rowTexts(list()).contains("ORD-5003"));
    }

    @Test
    public void datePickerSetsTheDateShownAndSent() {
        login();
        menu("Orders");
        // This view on Orders holds the start date, so a slash in it means the screen has filled.
        waitFor("orders", () -> text(R.id.shares).contains("/"));
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_MONTH, -2);
        click(R.id.shares);
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.findViewById(R.id.datePicker);
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        // OK writes the picked date into the view as dd/MM/yyyy.
        dialog.findViewById(R.id.dateOk).performClick();
        idle();
        assertEquals(day(-2), text(R.id.shares));

        // Counting requests first makes the wait require a new search, and ORD-5004 dropping out
        // shows the narrower window was applied.
        int requests = WsStub.logLines("/portfolio/orders/id/301").size();
        click(R.id.search);
        waitFor("search", () -> WsStub.logLines("/portfolio/orders/id/301").size() > requests
                && !rowTexts(list()).contains("ORD-5004"));
        List<String> log = WsStub.logLines("/portfolio/orders/id/301");
        String ymd = new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime());
        // The request carries the start date as yyyy-MM-dd, followed by another parameter.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).contains("startDate=" + ymd + "&"));
        assertTrue(rowTexts(list()).contains("ORD-5003"));
    }

    @Test
    public void tradeTermSpinnerShowsServerTerms() {
        login();
        menu("Trade");
        Spinner term = find(R.id.orderTerm);
        waitFor("server terms", () -> items(term).contains("Immediate Or Cancel"));
        // Exactly these three terms, in this order.
        assertEquals("Day, Good Till Cancelled, Immediate Or Cancel", items(term));
    }

    /** Login screen -> Select Broker -> the active broker -> jdoe / secret1 -> Login. */
    private void login() {
        startApp();
        menu("Login");
        click(R.id.selectBroker);
        waitFor("brokers", () -> rowTexts(list()).contains("Zuma Trust Brokers"));
        clickRow(list(), "Zuma Trust Brokers");
        waitFor("broker chosen", () -> text(R.id.selectBroker).equals("Zuma Trust Brokers"));
        ((TextView) find(R.id.username)).setText("jdoe");
        ((TextView) find(R.id.password)).setText("secret1");
        click(R.id.login);
        // Login counts as done once the welcome toast appears, since the server answers
        // asynchronously.
        waitFor("welcome", () -> lastToast().equals("Welcome John Doe"));
    }

    /** Runs the background work held back so far, as the server answers late. */
    private void runHeld(List<Runnable> held) {
        // Runs in arrival order, and work queued while running is picked up too as long as the
        // executor still adds to held; idle then flushes the main looper.
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
        idle();
    }

    /** A finger tap: a disabled view ignores it, as on a device. */
    private void tap(int id) {
        View view = find(id);
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp at point (1,1) inside the view; down then up makes a
        // click only on an enabled, clickable view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private ListView list() {
        return find(android.R.id.list);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** The entries of a spinner, comma separated. */
    private String items(AdapterView<?> spinner) {
        StringBuilder sb = new StringBuilder();
        // A spinner without an adapter gives an empty string rather than failing.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? ", " : "").append(spinner.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    private void select(AdapterView<?> spinner, String item) {
        // Items are matched with equals; on a miss, the error lists what the spinner held.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in " + items(spinner));
    }

    private View row(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convertView, so rows off screen are found too and
            // the view reflects current data.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rowTexts(list));
    }

    private String orderNumberOf(String rowText) {
        return ((TextView) row(rowText).findViewById(R.id.orderNumber)).getText().toString();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Local date shifted by offset days in the dd/MM/yyyy format used by the ledger rows and
        // the date field.
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }
}
