/*
 * Checks Connectivity's two answers, network available and connection fast, for Wi-Fi, LTE, EDGE
 * and no network; state() joins them as available/fast, so each case is a single string compare.
 */
package de.torvorio.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.torvorio.nabu.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends AppTestSupport {

    private static String state() {
        Context context = RuntimeEnvironment.getApplication();
        return Connectivity.isNetworkAvailable(context) + "/" + Connectivity.isConnectedFast(context);
    }

    @Test
    public void wifiAndFastMobileAreFastEdgeIsSlowAndNoneIsNeither() {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("true/true", state());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("true/true", state());
        // EDGE is a mobile network like LTE, yet it counts as slow: available but not fast.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("true/false", state());
        setNetwork(-1, 0);
        assertEquals("false/false", state());
    }
}
