package com.solrazo.ncx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrazo.ncx.activity.MainActivity;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the real MainActivity against the web service stand-in, the way a user does: menu items by
 * their titles, taps on views and rows, and the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Each test starts signed out with no broker chosen, as a new user does: the app keeps both in
     * statics, which outlive a test in Robolectric's shared class loader.
     */
    @Before
    public void startStub() throws Exception {
        WsStub.start();
        Broker.getInstance().setCurrentBroker(null);
        Field currentUser = Client.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(null, null);
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the stand-in answer: idles the main looper until the condition holds, at most 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + screenText());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> screenText().contains(text));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the options menu entry with this title, as a user picks it. */
    protected void menu(String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    protected <T extends View> T find(int id) {
        T view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id) + " on screen: " + screenText());
        }
        return view;
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    /** Taps the first row of the list whose texts hold the given text. */
    protected void clickRow(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no row with " + text + " in " + rowTexts(list));
    }

    /** The texts of every row of the list, one line a row. */
    protected String rowTexts(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sb.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** Every text that is visible in the activity, its lists' rows included, and its title. */
    protected String screenText() {
        return activity.getTitle() + "\n" + texts(activity.getWindow().getDecorView());
    }

    protected String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof AdapterView) {
            sb.append(rowTexts((AdapterView<?>) view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /**
     * Points the app at a loopback port that takes requests and never answers them; closing the
     * returned socket drops them, so they fail as when the server goes away.
     */
    protected ServerSocket serverHangs() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("ncx.ws.url", "http://127.0.0.1:" + socket.getLocalPort());
        return socket;
    }

    /** Drops the requests held by serverHangs, points the app back at the stand-in and lets the failures arrive. */
    protected void serverFails(ServerSocket hung) throws IOException {
        hung.close();
        WsStub.start();
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    protected String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
