/*
 * Checks how Config is kept in the private SharedPreferences file g_config and what the
 * QuickConfigWithDefaulSetup presets set, mostly by comparing whole configs through toString.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedSettingsComeBackFromThePrivateFile() {
        Config config = new Config();
        config.ipd = 0.07f;
        config.roomHeight = 1.5f;
        config.vibrator = false;
        config.serverIp = "127.0.0.1";
        config.serverPort = 9000;
        config.useArq = false;
        config.quickConfigLevel = Config.QuickConfigLevel_Manual;
        config.resulutionScale = 0.5f;
        config.biteRate = 12345;
        config.useFovRendering = false;
        config.streamType = Config.larkStreamType_TCP;
        config.useH265 = true;
        config.use10BitEncoder = false;
        config.reportFecFailed = true;
        config.enableResent = true;
        Config.saveToCache(context, config);

        // Compared through toString, so any printed field that saveToCache or readFromCache drops
        // shows up as a mismatch.
        assertEquals(config.toString(), Config.readFromCache(context).toString());
        SharedPreferences prefs = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
        // The stored keys differ from the field names, for example userArq for useArq and coderate
        // for biteRate.
        assertTrue(prefs.getAll().keySet().containsAll(
                Arrays.asList("userArq", "coderate", "useFovRending", "use10bitEncode", "serverIP")));
    }

    @Test
    public void keyOfTheWrongTypeGivesAPartlyLoadedConfig() {
        // commit writes synchronously, so the values are there before readFromCache runs. serverIP
        // is stored as an int, the wrong type.
        context.getSharedPreferences("g_config", Context.MODE_PRIVATE).edit()
                .putFloat("ipd", 0.07f)
                .putInt("coderate", 5000)
                .putInt("serverIP", 1)
                .putInt("serverPort", 9000)
                .commit();

        Config config = Config.readFromCache(context);

        assertEquals(0.07f, config.ipd, 0);
        assertEquals(5000, config.biteRate);
        // ipd and coderate load, while serverIp and serverPort keep their defaults, even though
        // 9000 was stored for the port.
        assertEquals(Config.DEFAULT_SERVER_IP, config.serverIp);
        assertEquals(Config.DEFAULT_SERVER_PORT, config.serverPort);
    }

    @Test
    public void presetsOverwriteTheEncodingFields() {
        Config config = new Config();
        config.useFovRendering = false;
        config.serverPort = 9000;
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Fast);
        assertEquals(Config.QuickConfigLevel_Fast, config.quickConfigLevel);
        assertEquals(0.9f, config.resulutionScale, 0);
        assertEquals(20000, config.biteRate);
        assertEquals(Config.larkStreamType_UDP, config.streamType);
        assertTrue(config.useH265 && !config.use10BitEncoder && config.reportFecFailed && config.useFovRendering);
        // Fast sets the level, scale 0.9, bitrate 20000, UDP and the codec flags, and leaves
        // serverPort at 9000.
        assertEquals(9000, config.serverPort);

        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Extreme);
        assertEquals(Config.QuickConfigLevel_Extreme, config.quickConfigLevel);
        assertEquals(60000, config.biteRate);
        assertEquals(Config.larkStreamType_KCP, config.streamType);

        // With the port reset, Normal must restore every field the presets touch to the values of
        // a new Config.
        config.serverPort = Config.DEFAULT_SERVER_PORT;
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Normal);
        assertEquals(new Config().toString(), config.toString());
    }

    @Test
    public void manualAutoAndUnknownLevelsOnlySetTheLevel() {
        // 7 stands for a level with no preset.
        for (int level : new int[]{Config.QuickConfigLevel_Manual, Config.QuickConfigLevel_Auto, 7}) {
            Config config = new Config();
            config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Fast);
            String before = config.toString();
            config.QuickConfigWithDefaulSetup(level);
            assertEquals(level, config.quickConfigLevel);
            // Fast's level prints as quickConfigLevel=2, so replacing that text gives the string
            // expected when only the level has changed.
            assertEquals(before.replace("quickConfigLevel=2", "quickConfigLevel=" + level), config.toString());
        }
    }
}
