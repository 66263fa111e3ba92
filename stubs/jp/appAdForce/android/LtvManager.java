/*
 * Stand-in for the Fox SDK's LtvManager (jp.appAdForce.android), which no registry serves: sends
 * an LTV conversion with the parameters added before, through the AdManager stand-in's log. Only
 * what the app calls.
 */
package jp.appAdForce.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {

    private final Map<String, String> params = new LinkedHashMap<>();

    public LtvManager(AdManager adManager) {
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void sendLtvConversion(int resultPointId) {
        AdManager.record("ltv", resultPointId + " " + params);
        params.clear();
    }
}
