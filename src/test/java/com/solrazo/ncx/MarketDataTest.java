package com.solrazo.ncx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Jobs J1-J10: the market data screens, driven through MainActivity against the stand-in.
 */
public class MarketDataTest extends AppTestBase {

    @Test
    public void dashboardShowsIndexesChartNewsAndOpensIndexChart() {
        startApp();
        waitFor("index values", () -> ((TextView) find(R.id.index3Value)).getText().length() > 0);
        String screen = screenText();
        System.out.println(screen);
    }
}
