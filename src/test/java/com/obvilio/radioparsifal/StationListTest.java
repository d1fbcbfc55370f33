/*
 * Checks that the home activity both shows and stores the stations it is served. A local
 * HttpServer answers every path with a two-station XML document, and Constant.API_URL is pointed
 * at it. Once the grid has two rows, the test reads the title, both names and the saved list.
 */
package com.obvilio.radioparsifal;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obvilio.radioparsifal.Activities.HomeActivity;
import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Utility.ListPreference;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    @Test
    public void homeShowsAndSavesTheServedStations() throws Exception {
        Host.start(0);
        Host.stop();
        // Port 0 lets the system pick a free port, which is read back below to build API_URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] xml = ("<stations><station name=\"One\" image=\"i1\" link=\"l1\"/>"
                + "<station name=\"Two\" image=\"i2\" link=\"l2\"/></stations>").getBytes("UTF-8");
        // The context "/" matches every request path, so the /stations.xml in API_URL is answered
        // too; the body's byte count is sent up front as its length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        server.start();
        Constant.API_URL = "http://localhost:" + server.getAddress().getPort() + "/stations.xml";
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerview);
            Host.waitFor(() -> grid.getChildCount() == 2);
            assertEquals("Radio Parsifal", home.getSupportActionBar().getTitle());
            assertEquals("One", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_station_name)).getText());
            assertEquals("Two", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_station_name)).getText());
            // Index 1 is the second served station, so a stored streaming URL of l2 shows the list
            // was saved as well as shown.
            assertEquals("l2", ListPreference.getInstance(home).getList(home).get(1).getStreaming_url());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
