package cl.solrotec.isci.transportinspector.api;

import static org.junit.Assert.assertEquals;

import cl.solrotec.isci.transportinspector.api.service.ZoneApi;
import cl.solrotec.isci.transportinspector.model.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** The app's own Retrofit client reaches the stand-in server through the base URL setting. */
@RunWith(RobolectricTestRunner.class)
public class StubServerPathTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        System.setProperty("api.base.url", server.baseUrl());
        RetrofitClient.init();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.base.url");
    }

    @Test
    public void zoneSearchFindsTheZoneHoldingThePoint() throws Exception {
        ZoneApi api = RetrofitClient.getInstance().create(ZoneApi.class);

        Region inside = api.searchZone(-33.457029, -70.664028).execute().body();
        assertEquals("santiago", inside.getId());
        assertEquals(200, inside.getStatus());

        Region coast = api.searchZone(-33.0458, -71.6197).execute().body();
        assertEquals("valparaiso", coast.getId());

        Region nowhere = api.searchZone(0.0, 0.0).execute().body();
        assertEquals("", nowhere.getId());
        assertEquals(404, nowhere.getStatus());
    }
}
