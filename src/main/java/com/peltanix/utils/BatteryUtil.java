package com.peltanix.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.peltanix.ui.bean.BatteryLocalInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The battery cameras paired to a host camera, kept per host UID as JSON in the preferences file
 * BATTERY_LIST. Channels are 1-based.
 */
public class BatteryUtil {

    private static final String PREFS_NAME = "BATTERY_LIST";

    private BatteryUtil() {
    }

    /** The stored list, empty (never null) when nothing is stored. */
    public static List<BatteryLocalInfo> loadBatteryList(Context context, String uid) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(uid, null);
        List<BatteryLocalInfo> list = null;
        if (json != null) {
            try {
                list = new Gson().fromJson(json, new TypeToken<List<BatteryLocalInfo>>() {
                }.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return list == null ? new ArrayList<BatteryLocalInfo>() : list;
    }

    public static void storeBatteryList(Context context, String uid, List<BatteryLocalInfo> list) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(uid, new Gson().toJson(list)).commit();
    }

    /** Removes the entries of that channel. */
    public static void deleteBatteryList(Context context, String uid, int channel) {
        List<BatteryLocalInfo> list = loadBatteryList(context, uid);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getChannel() == channel) {
                list.remove(i);
            }
        }
        storeBatteryList(context, uid, list);
    }

    /**
     * The list for the channels the host reports, in channel order: a stored entry keeps its name
     * and states, a new channel is named namePrefix + channel. The result replaces the stored list.
     */
    public static List<BatteryLocalInfo> getRealBatteryList(Context context, String uid, List<Integer> channels, String namePrefix) {
        List<BatteryLocalInfo> stored = loadBatteryList(context, uid);
        List<BatteryLocalInfo> list = new ArrayList<BatteryLocalInfo>();
        if (channels != null) {
            for (Integer channel : channels) {
                if (channel == null || find(list, channel) != null) {
                    continue;
                }
                BatteryLocalInfo info = find(stored, channel);
                if (info == null) {
                    info = new BatteryLocalInfo();
                    info.setUid(uid);
                    info.setChannel(channel);
                    info.setDevName(namePrefix + channel);
                }
                list.add(info);
            }
        }
        Collections.sort(list, new Comparator<BatteryLocalInfo>() {
            @Override
            public int compare(BatteryLocalInfo a, BatteryLocalInfo b) {
                return a.getChannel() - b.getChannel();
            }
        });
        storeBatteryList(context, uid, list);
        return list;
    }

    private static BatteryLocalInfo find(List<BatteryLocalInfo> list, int channel) {
        for (BatteryLocalInfo info : list) {
            if (info.getChannel() == channel) {
                return info;
            }
        }
        return null;
    }
}
