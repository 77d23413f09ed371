/*
 * Checks of the domain classes and StringDateUtil, most of them without starting the app: device
 * registration, number, date and input rules, symbol overview ratios, order decoding, the watch
 * list store and the security caches. Asynchronous domain calls report through AsyncResponse. The
 * await helper therefore hands in an Answer as the delegate and polls until either callback sets
 * done, after which the test reads its list or doc. Registration and order tests also read
 * WsStub's request log to check what the app sent, counting the lines before a call so that only
 * new ones are matched. Expected values come from the stub data named in the class comment.
 */
package com.solrazo.ncx;

import static com.solrazo.ncx.util.StringDateUtil.*;
import static org.junit.Assert.*;

import android.os.Build;

import com.solrazo.ncx.domain.AsyncResponse;
import com.solrazo.ncx.domain.MTraderDocument;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;
import com.solrazo.ncx.domain.ebroker.Order;
import com.solrazo.ncx.domain.ebroker.Portfolio;
import com.solrazo.ncx.domain.ebroker.PortfolioHolding;
import com.solrazo.ncx.domain.mds.notification.DeviceRegistration;
import com.solrazo.ncx.domain.mds.symbol.Security;
import com.solrazo.ncx.domain.mds.symbol.SymbolOverview;
import com.solrazo.ncx.domain.mds.watchlist.WatchList;
import com.solrazo.ncx.domain.mds.watchlist.WatchListDAO;
import com.solrazo.ncx.domain.mds.watchlist.WatchedSecurity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Device registration and the rules the screens rest on: StringDateUtil, overview ratios, order
 * codes and totals, the watch list store, the security caches and the holding-to-security match.
 * Values come from stubs/ws-data.json (e.g. ZAMCEM 1001 last 319.1, NORBANK 1002 last 37.12).
 */
public class RulesTest extends AppTestBase {

    /** The start registers this device once with the app's values; an update goes to its own path. */
    @Test
    public void startRegistersDeviceAndUpdateUsesItsOwnPath() throws Exception {
        startApp();
        // The app stores this id as UserID and registers under it, so matching on it picks this
        // run's lines out of a shared log.
        String id = activity.getSharedPreferences("User Info", 0).getString("UserID", null);
        String mine = "\"userId\":\"" + id + "\"";
        // Registration runs in the background after start, so its line is awaited before counting;
        // exactly one line shows the start registered once.
        waitFor("device registration", () -> !lines("device register {", mine).isEmpty());
        List<String> regs = lines("device register {", mine);
        assertEquals(1, regs.size());
        // The logged line carries the JSON body from its first brace onward.
        JSONObject reg = new JSONObject(regs.get(0).substring(regs.get(0).indexOf('{')));
        assertEquals("ANDROID", reg.getString("type"));
        assertEquals("N/A", reg.getString("deviceToken"));
        assertEquals(Build.MODEL, reg.getString("deviceModel"));
        assertEquals("1.0", reg.getString("appVersion"));

        DeviceRegistration update = DeviceRegistration.newDeviceRegistration();
        update.setUserId(id);
        update.setDeviceToken("token-77");
        // The update is logged under its own prefix with the new token, and the register count
        // staying at one shows it did not go through the registration path.
        await("update", d -> DeviceRegistration.getInstance().updateDeviceRegistration(update, d));
        waitFor("update logged", () -> !lines("device update-registration {", mine).isEmpty());
        assertTrue(lines("device update-registration {", mine).get(0).contains("token-77"));
        assertEquals(1, lines("device register {", mine).size());
    }

    @Test
    public void stringDateUtilRules() {
        // Worked cases: 250e9 gives 0.25T, 5e8 gives 0.50B and 250000 gives 0.25M; exactly 100000
        // stays a grouped whole number, while 100000.5 already switches to millions.
        assertEquals("0.25T", getBigNumber(250e9));
        assertEquals("0.50B", getBigNumber(5e8));
        assertEquals("0.25M", getBigNumber(250000));
        assertEquals("100,000", getBigNumber(100000));
        assertEquals("0.10M", getBigNumber(100000.5));
        // The fraction is dropped toward zero, so -12.9 gives -12 rather than -13, while 2 DP
        // rounds 1234.567 up to 1,234.57 with grouping.
        assertEquals("-12", formatNumberTo0DP(-12.9));
        assertEquals("1,234.57", formatNumberTo2DP(1234.567));

        // Semicolon-separated addresses pass when each one is valid, a trailing separator
        // included; a single bad entry fails the whole string, as does empty input.
        assertTrue(isValidEmailAddress("a.b@mail.example; c@d.org;"));
        assertFalse(isValidEmailAddress("a@b.org;not-an-email"));
        assertFalse(isValidEmailAddress(""));
        // A plus sign, brackets, spaces and hyphens are accepted around digits; letters fail, and
        // so does the five-digit 12345.
        assertTrue(isValidPhoneNumber("+2348030000001"));
        assertTrue(isValidPhoneNumber("(01) 555-0100"));
        assertFalse(isValidPhoneNumber("0803-CALL-NOW"));
        assertFalse(isValidPhoneNumber("12345"));

        // isValidString rejects the literal text null while isValidInput accepts it; both reject
        // whitespace only.
        assertFalse(isValidString("null"));
        assertTrue(isValidInput("null"));
        assertFalse(isValidString("  "));
        assertFalse(isValidInput("  "));

        // A label over the limit is cut to 15 characters plus three dots, 18 in all for a limit of
        // 20; a short label is only stripped of surrounding spaces.
        assertEquals("Northern Star B...", getTrimmedSymbolLabel("Northern Star Bank Plc", 20));
        assertEquals("GRAINS", getTrimmedSymbolLabel(" GRAINS ", 20));

        // The month argument is 1-based, as the 03 in the formatted result shows, and minus 20
        // days crosses back into the previous month.
        Date day = getDateFromParts(2024, 3, 15);
        assertEquals("15/03/2024", formatDateWithAppDateFormat(day));
        assertEquals("24/02/2024", formatDateWithAppDateFormat(addDaysToDate(day, -20)));
    }

    /** A date from parts is midnight in the afternoon too; a page read in chunks keeps its UTF-8 text. */
    @Test
    public void datesFromPartsAtMidnightAndStreamsDecodedWhole() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Hours from the current UTC hour to 14:00, wrapped into 0..23; for example, at 09 UTC
        // this gives (14 - 9 + 24) % 24 = 5.
        int hoursToAfternoon = (14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Values above 12 become negative offsets, so 18 becomes -6 hours and the zone stays
        // within -11 to +12; either way, local time is now around 14:00.
        TimeZone.setDefault(new SimpleTimeZone((hoursToAfternoon > 12 ? hoursToAfternoon - 24 : hoursToAfternoon) * 3600000, "Afternoon"));
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(getDateFromParts(2024, 3, 15));
            // Had the date kept the current time of day, this would read about 14 rather than 0.
            assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is process-wide, so it is put back even when the assertion fails.
            TimeZone.setDefault(zone);
        }

        // 1020 single-byte characters plus Caf place the two UTF-8 bytes of the accented e at
        // offsets 1023 and 1024, straddling a 1024-byte boundary.
        String page = "x".repeat(1020) + "Caf\u00e9 au lait";
        assertEquals(page, streamToString(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void symbolOverviewComputesRatiosFromLastPrice() {
        // The ratios derive from the last price: 319.1 / 12.4 ≈ 25.73 for price-earnings, 6 /
        // 319.1 × 100 ≈ 1.88 for dividend yield, and 17e9 × 319.1 for market cap.
        SymbolOverview o = (SymbolOverview) await("overview",
                d -> SymbolOverview.getInstance().findSecurityOverviewWithId("1001", d)).doc;
        assertEquals(319.1, o.getLastPrice(), 1e-9);
        assertEquals(319.1 / 12.4, o.getPriceEarnings(), 1e-9);
        assertEquals(6 / 319.1 * 100, o.getDividendYield(), 1e-9);
        assertEquals(17e9 * 319.1, o.getMarketCap(), 1);
        // An unknown id still calls back, with a null document, so await finishes.
        assertNull(await("unknown overview", d -> SymbolOverview.getInstance().findSecurityOverviewWithId("424242", d)).doc);
    }

    /** Ann Smith's portfolio 302: 5006 SELL/LIMIT/GTC, 5008 FILLED BUY/MARKET/DAY 3000 NORBANK, 5009 CANCELED, 5010 EXPIRED. */
    @Test
    public void ordersStatusCodesDecodingAndTotals() {
        login();
        // A FILLED filter must go out as ordStatus=2, and every order returned decodes back to
        // FILLED.
        List<Order> filled = orders("FILLED", '2');
        assertTrue(filled.size() > 0);
        for (Order o : filled) {
            assertEquals("FILLED", o.getOrderStatus());
        }
        // A null status goes out as ordStatus=Z; toMap throws on a repeated name, so order names
        // must be unique here, and no order takes the filter word ALL as its status.
        Map<String, Order> all = orders(null, 'Z').stream().collect(Collectors.toMap(Order::getName, o -> o));
        for (Order o : all.values()) {
            assertNotEquals("ALL", o.getOrderStatus());
        }
        assertEquals("CANCELED", all.get("ORD-5009").getOrderStatus());
        assertEquals("EXPIRED", all.get("ORD-5010").getOrderStatus());
        Order bought = all.get("ORD-5008");
        assertEquals("FILLED", bought.getOrderStatus());
        assertEquals("BUY", bought.getOrderType());
        assertEquals("MARKET", bought.getPriceType());
        assertEquals("DAY", bought.getOrderTermLabel());
        assertEquals("1002", bought.getMdsSecurityObjectId());
        // The filled market buy totals quantity times the NORBANK last price: 3000 × 37.12 =
        // 111,360.
        assertEquals(3000 * 37.12, bought.getOrderTotal(), 1e-6);
        Order sold = all.get("ORD-5006");
        assertEquals("SELL", sold.getOrderType());
        assertEquals("LIMIT", sold.getPriceType());
        // The GTC term decodes to its long label.
        assertEquals("GOOD_TILL_CANCEL", sold.getOrderTermLabel());
    }

    @Test
    public void watchListStoreKeepsOneDefaultListAndEachSecurityOnce() {
        // The DAO must be opened before use and closed at the end.
        WatchListDAO dao = new WatchListDAO(RuntimeEnvironment.getApplication());
        dao.open();
        WatchList list = dao.getDeviceWatchList();
        // Asking twice returns the same id, and only one list exists afterwards, so the device
        // list is created at most once.
        assertEquals(list.getId(), dao.getDeviceWatchList().getId());
        assertEquals(1, dao.getAllWatchLists().size());
        WatchedSecurity added = dao.addSecurityToWatchList(list.getId(), "1001", "ZAMCEM");
        // Adding a security already on the list returns the existing entry rather than a second
        // row.
        assertEquals(added.getId(), dao.addSecurityToWatchList(list.getId(), "1001", "ZAMCEM").getId());
        assertEquals(1, dao.getSecuritiesForWatchList(list.getId()).size());
        dao.deleteWatchListSecurity(added);
        assertTrue(dao.getSecuritiesForWatchList(list.getId()).isEmpty());
        dao.close();
    }

    @Test
    public void securityCachesFallBackToFixedListAndFindById() {
        Map<String, String> miss = new HashMap<>();
        miss.put("x", "NO-SUCH-EXCHANGE");
        // A miss fetches the list for the filters asked for: no security trades there.
        assertTrue(Security.getInstance().findCachedSecurityList(miss).isEmpty());
        // The synchronous lookup by object id still resolves 1005 after the empty query above.
        Security found = Security.getInstance().findSecurityByObjectId("1005");
        assertEquals("SAVFOODS", found.getSymbol());
        assertEquals(1547.2, found.getCurrentValue(), 1e-9);
        // Index symbols come from the asynchronous cache; the security found by id 9003 is flagged
        // as an index and is in that list, while an unknown id gives null.
        List<?> indexes = await("index symbols", d -> Security.getInstance().findCachedIndexSymbols(d)).list;
        Security index = Security.getInstance().findSecurityByObjectId("9003");
        assertTrue(index.getIsIndex());
        assertTrue(indexes.contains(index));
        assertNull(Security.getInstance().findSecurityByObjectId("4242"));
    }

    /** The holding's security id is replaced by that of the cached security with its exchange and symbol. */
    @Test
    public void holdingsTakeTheCachedSecurityMatchedByExchangeAndSymbol() {
        login();
        Map<String, String> fixed = new HashMap<>();
        fixed.put("s", "A");
        fixed.put("t", "l");
        Security savfoods = null;
        // The loop keeps the last SAVFOODS found in the cached list.
        for (Security s : Security.getInstance().findCachedSecurityList(fixed)) {
            savfoods = "SAVFOODS".equals(s.getSymbol()) ? s : savfoods;
        }
        // Changing the cached object's id shows that the holding takes its id from the cache match
        // by exchange and symbol.
        savfoods.setObjectId("X-1005");
        try {
            List<?> holdings = await("holdings", d -> Portfolio.getInstance().findHoldingsForPortfolioWithId(302L, d)).list;
            Map<String, String> ids = new HashMap<>();
            for (Object h : holdings) {
                ids.put(((PortfolioHolding) h).getSecurityName(), ((PortfolioHolding) h).getMdsSecurityObjectId());
            }
            assertEquals("X-1005", ids.get("SAVFOODS"));
            // NORBANK keeps 1002 because its cached security was left unchanged.
            assertEquals("1002", ids.get("NORBANK"));
        } finally {
            // Put back even on failure, so later lookups of 1005 still find it.
            savfoods.setObjectId("1005");
        }
    }

    // ---- helpers ----

    private static final class Answer implements AsyncResponse {
        /**
         * Volatile because the callback may run on another thread while waitFor polls; list and
         * doc are written before done, so they are visible once done is seen.
         */
        volatile boolean done;
        List<?> list;
        MTraderDocument doc;

        public void receiveListResponse(List list) {
            this.list = list;
            done = true;
        }

        public void receiveObjectResponse(MTraderDocument document) {
            doc = document;
            done = true;
        }
    }

    /**
     * The lambda starts the asynchronous call with this delegate, and the wait ends on whichever
     * callback comes first; a call that never answers is reported by waitFor.
     */
    private Answer await(String what, Consumer<AsyncResponse> call) {
        Answer answer = new Answer();
        call.accept(answer);
        waitFor(what, () -> answer.done);
        return answer;
    }

    private void login() {
        // The broker is set directly, without the Login screen, before asmith signs in; a null doc
        // would mean the login failed.
        Broker.getInstance().setCurrentBroker((Broker) await("broker",
                d -> Broker.getInstance().findBrokerWithBrokerCode("ZTB", d)).doc);
        assertNotNull(await("login", d -> Client.getInstance().loginClientInBackground("asmith", "secret2", d)).doc);
    }

    /** Lists portfolio 302's orders of the last 30 days and checks the status code the request carried. */
    @SuppressWarnings("unchecked")
    private List<Order> orders(String status, char fixCode) {
        // Lines are counted before the call, so the check below only looks at requests made by
        // this call.
        String path = "/portfolio/orders/id/302?";
        int before = WsStub.logLines(path).size();
        List<Order> list = (List<Order>) await("orders", d -> Order.getInstance().findTradeOrdersInBackgroundForPortfolio(
                302L, status, addDaysToDate(null, -30), addDaysToDate(null, 1), 0, 100, d)).list;
        waitFor("ordStatus=" + fixCode + " sent",
                () -> WsStub.logLines(path).stream().skip(before).anyMatch(l -> l.contains("ordStatus=" + fixCode)));
        return list;
    }

    private static List<String> lines(String prefix, String text) {
        // Request log lines that start with the prefix and also contain the text.
        return WsStub.logLines(prefix).stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    /** Most tests here never start the app, so a timeout reports without a screen. */
    @Override
    protected String screenText() {
        return activity == null ? "(no screen)" : super.screenText();
    }
}
