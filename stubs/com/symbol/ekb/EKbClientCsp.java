/*
 * Stand-in for the keyboard client's service (com.symbol.ekb.EKbClientCsp), which lives in the
 * keyboard app: a plain store of settings kept under the names it receives. A name never set
 * reads as "".
 */
package com.symbol.ekb;

import java.util.HashMap;
import java.util.Map;

public class EKbClientCsp extends ICspEkbService.Stub {
    private final Map<String, String> settings = new HashMap<>();

    @Override
    public synchronized String getEkbSetting(String name) {
        return settings.getOrDefault(name, "");
    }

    @Override
    public synchronized void setEkbSetting(String name, String value) {
        settings.put(name, value);
    }
}
