package com.peltanix.utils;

import android.content.Context;

import com.peltanix.ui.bean.BatteryLocalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilTest {

    private static BatteryLocalInfo info(int channel, String name, int level) {
        BatteryLocalInfo info = new BatteryLocalInfo();
        info.setChannel(channel);
        info.setDevName(name);
        info.setBatteryLevel(level);
        return info;
    }

    @Test
    public void realListKeepsStoredNamesAndOrdersByChannel() {
        Context context = RuntimeEnvironment.getApplication();
        List<BatteryLocalInfo> stored = new ArrayList<BatteryLocalInfo>();
        stored.add(info(3, "Garden", 80));
        stored.add(info(1, "Door", 40));
        stored.add(info(4, "Gone", 10));
        BatteryUtil.storeBatteryList(context, "HOST", stored);

        List<BatteryLocalInfo> list = BatteryUtil.getRealBatteryList(context, "HOST", Arrays.asList(3, 2, 1), "Camera ");
        assertEquals(3, list.size());
        assertEquals(1, list.get(0).getChannel());
        assertEquals("Door", list.get(0).getDevName());
        assertEquals(40, list.get(0).getBatteryLevel());
        assertEquals("Camera 2", list.get(1).getDevName());
        assertEquals("HOST", list.get(1).getUid());
        assertEquals("Garden", list.get(2).getDevName());
        // The result is what later loads see; a channel the host no longer reports is gone.
        List<BatteryLocalInfo> loaded = BatteryUtil.loadBatteryList(context, "HOST");
        assertEquals(3, loaded.size());
        assertEquals("Camera 2", loaded.get(1).getDevName());

        BatteryUtil.deleteBatteryList(context, "HOST", 2);
        assertEquals(2, BatteryUtil.loadBatteryList(context, "HOST").size());
        assertTrue(BatteryUtil.loadBatteryList(context, "OTHER").isEmpty());
    }
}
