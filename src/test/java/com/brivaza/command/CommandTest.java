package com.brivaza.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galteto.appandroid.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private CordovaPlugin command;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        command = ((CordovaWebViewEngine.EngineView) activity.findViewById(100))
                .getCordovaWebView().getPluginManager().getPlugin("Command");
    }

    @Test
    public void configLoadsCommand() throws Exception {
        assertTrue(command instanceof Command);
        assertFalse(command.execute("unknown", new JSONArray(), null));
    }
}
