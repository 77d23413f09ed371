/*
 * Robolectric tests that drive the Login screen through the AppTestBase helpers: choosing a broker
 * from the list, logging in, recovering a password and opening an account. Each step is checked by
 * the toast, screen title and stored preferences that follow. Most tests start the app, open Login
 * from the menu and call pickBroker before acting, because login without a chosen broker answers
 * with SpecifyYourBroker. Server answers arrive asynchronously, so each step that depends on the
 * network waits on a condition through waitFor rather than on a fixed delay. The "User Info"
 * shared preferences are the state read back across steps and across a simulated restart.
 */
package com.solrazo.ncx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrazo.ncx.activity.WebViewActivity;
import com.solrazo.ncx.domain.ebroker.Broker;
import com.solrazo.ncx.domain.ebroker.Client;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Brokers, login, password recovery and account opening, from the Login screen.
 */
public class ProfileTest extends AppTestBase {

    /**
     * Row labels of the two brokers in the list; OLDB can be chosen but is refused at login with
     * BrokerNotActive, as the restart test shows.
     */
    private static final String ZTB = "Zuma Trust Brokers";
    private static final String OLDB = "Old Bridge Securities";

    /** On Login: Select Broker, wait for the list, tap the broker's row; back on Login. */
    private void pickBroker(String label) {
        click(R.id.selectBroker);
        // Rows only arrive after the server answers, so the title and rows are read only once a
        // known row has appeared.
        waitFor("broker rows", () -> rowTexts(find(android.R.id.list)).contains(OLDB));
        assertEquals("Brokers", activity.getTitle().toString());
        assertTrue(screenText(), screenText().contains(ZTB));
        // Tapping a row returns to Login, whose Select Broker button then carries the chosen
        // label.
        clickRow(find(android.R.id.list), label);
        assertEquals("Login", activity.getTitle().toString());
        assertEquals(label, ((TextView) find(R.id.selectBroker)).getText().toString());
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Taps the button and returns the toast it leads to (at once or after the server answered). */
    private String toastAfter(int button) {
        // The count is taken before the tap so that an older toast is not mistaken for this one;
        // the wait ends on the first new toast, whether local validation shows it at once or the
        // server answer shows it later.
        int before = ShadowToast.shownToastCount();
        click(button);
        waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return lastToast();
    }

    private String logIn(String username, String password) {
        type(R.id.username, username);
        type(R.id.password, password);
        return toastAfter(R.id.login);
    }

    private String text(int res) {
        return activity.getString(res);
    }

    private SharedPreferences userInfo() {
        // Same preferences file that the app fills with BrokerID, Username, ClientID and
        // LoginSuccess, per the assertions below; mode 0 is private mode.
        return activity.getSharedPreferences("User Info", 0);
    }

    /** Leaving the broker list for Login while it loads, then the request failing, does not crash. */
    @Test
    public void brokerScreenLeftBeforeAFailedAnswerDoesNotCrash() throws Exception {
        // Broker keeps a static cached list; clearing it by reflection makes Select Broker fetch
        // from the server, so the held request keeps the list loading.
        Field cached = Broker.class.getDeclaredField("cachedBrokers");
        cached.setAccessible(true);
        ((List<?>) cached.get(null)).clear();
        startApp();
        menu("Login");
        ServerSocket hung = serverHangs();
        click(R.id.selectBroker);
        assertEquals("Brokers", activity.getTitle().toString());
        menu("Login");
        // The failure arrives only after the list screen has been left; the title check shows the
        // app stayed on Login.
        serverFails(hung);
        assertEquals("Login", activity.getTitle().toString());
    }

    @Test
    public void brokerPickedOnLoginIsShownStoredAndRestoredAfterRestart() {
        startApp();
        menu("Login");
        pickBroker(OLDB);
        // The inactive broker is accepted as a choice, and its refusal comes only at login.
        assertEquals(text(R.string.BrokerNotActive), logIn("jdoe", "secret1"));

        pickBroker(ZTB);
        // The ZTB logo is decoded into the ImageView; its 16-pixel width ties it to the bitmap
        // served for ZTB.
        Bitmap logo = ((BitmapDrawable) ((ImageView) find(R.id.brokerLogo)).getDrawable()).getBitmap();
        assertEquals(16, logo.getWidth());
        assertEquals("ZTB", userInfo().getString("BrokerID", null));

        // a fresh process: no current broker in memory, only the saved BrokerID
        controller.pause().stop().destroy();
        // Destroying the activity leaves the static Broker singleton untouched, so the current
        // broker is cleared by hand to match the memory a new process would start with.
        Broker.getInstance().setCurrentBroker(null);
        startApp();
        menu("Login");
        // The broker is restored asynchronously from the saved BrokerID, so the label is polled
        // until it reads ZTB.
        waitFor("restored broker", () -> ZTB.equals(((TextView) find(R.id.selectBroker)).getText().toString()));
        assertNotNull(((ImageView) find(R.id.brokerLogo)).getDrawable());
        assertEquals("ZTB", Broker.getInstance().currentBroker().getBrokerId());
    }

    @Test
    public void loginValidatesRefusesWrongPasswordAndSignsInTheUser() {
        startApp();
        menu("Portfolio");
        // Portfolio without a signed-in user lands on Login instead.
        assertEquals("needs a user", "Login", activity.getTitle().toString());

        assertEquals(text(R.string.SpecifyYourBroker), logIn("jdoe", "secret1"));
        pickBroker(ZTB);
        // A blank password fails local validation, and a wrong one is refused by the server;
        // neither leaves a current user.
        assertEquals(text(R.string.ValidUsernameAndPasswordRequired), logIn("jdoe", " "));
        assertEquals(text(R.string.InvalidUsernameOrPassword), logIn("jdoe", "wrong"));
        assertEquals(null, Client.getInstance().currentUser());

        // Success greets the user by full name, moves to Dashboard and saves username, broker
        // code, client id 101 and the success flag.
        assertEquals("Welcome John Doe", logIn("jdoe", "secret1"));
        assertEquals("Dashboard", activity.getTitle().toString());
        SharedPreferences prefs = userInfo();
        assertEquals("jdoe", prefs.getString("Username", null));
        assertEquals("ZTB", prefs.getString("BrokerID", null));
        assertEquals(101L, prefs.getLong("ClientID", 0));
        assertTrue(prefs.getBoolean("LoginSuccess", false));

        menu("Portfolio");
        // With a user signed in, Portfolio no longer redirects to Login once the screen settles.
        idle();
        assertEquals("Portfolio", activity.getTitle().toString());
    }

    @Test
    public void forgotPasswordShowsServerAnswer() {
        startApp();
        menu("Login");
        pickBroker(ZTB);
        click(R.id.forgotPassword);
        assertEquals("Recover Password", activity.getTitle().toString());
        // Recover Password carries over the broker chosen on Login.
        assertEquals(ZTB, ((TextView) find(R.id.selectBroker)).getText().toString());

        type(R.id.username, "nobody");
        // A server refusal shows its reason in brackets and stays on the screen, while success
        // returns to Dashboard.
        assertEquals("Error recovering your password - [USER NOT FOUND]", toastAfter(R.id.recoverPassword));
        assertEquals("Recover Password", activity.getTitle().toString());

        type(R.id.username, "jdoe");
        assertTrue(toastAfter(R.id.recoverPassword).startsWith("Your password recovery request has been processed."));
        assertEquals("Dashboard", activity.getTitle().toString());
    }

    /**
     * Fills every Open Account field, with a fixed last name and password, and returns the toast
     * from Create Account; each case below changes a single field.
     */
    private String openAccount(String first, String email, String phone, String username) {
        type(R.id.firstName, first);
        type(R.id.lastName, "Tester");
        type(R.id.emailAddress, email);
        type(R.id.mobilePhone, phone);
        type(R.id.username, username);
        type(R.id.password, "pw-1");
        return toastAfter(R.id.createAccount);
    }

    @Test
    public void openAccountValidatesCreatesClientAndShowsTerms() {
        startApp();
        menu("Login");
        pickBroker(ZTB);
        click(R.id.openAccount);
        assertEquals("Open Account", activity.getTitle().toString());

        // A nanoTime-based username is new on every run, so the final creation does not collide
        // with an account left by an earlier run against the same server.
        String user = "u" + System.nanoTime();
        String phone = "+2348031234567";
        // Each call breaks one rule: a truncated email, letters in the phone, a blank first name,
        // and then the taken username jdoe, which the server refuses.
        assertEquals(text(R.string.InvalidEmailAddress), openAccount("Tina", "tina@", phone, user));
        assertEquals(text(R.string.InvalidPhoneNumber), openAccount("Tina", "t@mail.example", "12ab", user));
        assertEquals(text(R.string.PleaseCompleteTheForm), openAccount(" ", "t@mail.example", phone, user));
        assertEquals("Error creating your account - [USERNAME ALREADY EXISTS]",
                openAccount("Tina", "t@mail.example", phone, "jdoe"));

        click(R.id.termsAndConditions);
        // Terms and Conditions starts WebViewActivity with the terms URL as intent data; building
        // that activity from the same intent shows the URL loaded into its WebView, the first
        // child of the content view.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://broker.example/terms", terms.getDataString());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://broker.example/terms", shadowOf(webView).getLastLoadedUrl());

        String created = openAccount("Tina", "t@mail.example", phone, user);
        // The client id in the message comes from the server, so only its digits are matched.
        assertTrue(created, created.matches("Your account with ID # \\d+ has been created\\. Check your email.*"));
        assertEquals("Dashboard", activity.getTitle().toString());

        menu("Login");
        // The new credentials work at once, and the welcome uses the first and last names that
        // were entered.
        assertEquals("Welcome Tina Tester", logIn(user, "pw-1"));
    }
}
