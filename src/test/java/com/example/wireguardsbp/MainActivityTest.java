package com.example.wireguardsbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.example.wireguardsbp.ui.SnowfallView;

import apistub.ApiServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServerStub(ApiServerStub.DEFAULT_PORT);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Не подключено", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals("Подключить", ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertTrue(activity.findViewById(R.id.snowfallView) instanceof SnowfallView);
    }
}
