/*
 * Holds settings as strings in a case-insensitive map and parses them on each read, so the typed
 * getters see whatever set last stored. Each named getter passes a default for an absent setting,
 * which is turned into text and parsed back.
 */
package BelvoVik;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named settings (names case-insensitive) of the cache and of replication; current holds the ones
 * in force.
 */
class GlobalSettings {
    /**
     * A single shared instance; a set on it is seen by every reader of current.
     */
    public static GlobalSettings current = new GlobalSettings();

    /**
     * CASE_INSENSITIVE_ORDER makes resetcache and ResetCache the same key, so a later set under
     * either spelling replaces the value.
     */
    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String getStringOrDefault(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    public String getString(String name) {
        return getStringOrDefault(name, "");
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        // parseBoolean gives true only for "true" in any case. A stored "yes" or "1" therefore
        // gives false, not the default.
        return Boolean.parseBoolean(getStringOrDefault(name, String.valueOf(defaultValue)));
    }

    private int getInt(String name, int defaultValue) {
        // A stored value that is not an integer makes parseInt throw NumberFormatException; only
        // an absent value gets the default.
        return Integer.parseInt(getStringOrDefault(name, String.valueOf(defaultValue)));
    }

    public boolean isSkipDeleted() { return getBoolean("SkipDeleted", false); }
    public boolean isIncludeDeleted() { return getBoolean("IncludeDeleted", false); }
    public boolean isResetCache() { return getBoolean("ResetCache", false); }
    public void setResetCache(boolean value) { set("ResetCache", String.valueOf(value)); }
    public boolean isRebuildCache() { return getBoolean("RebuildCache", false); }
    public void setRebuildCache(boolean value) { set("RebuildCache", String.valueOf(value)); }
    public boolean isBuildLocal() { return getBoolean("BuildLocal", false); }
    public boolean isAlterSchema() { return getBoolean("AlterSchema", false); }
    public boolean isAlterTable() { return getBoolean("AlterTable", false); }
    public boolean isTruncateEnabled() { return getBoolean("Truncate", false); }
    /** Unit of TimeOffset: minutes, hours, days, weeks, months or years. */
    public String getTimeOffsetUnit() { return getString("TimeOffsetUnit"); }
    public int getTimeOffset() { return getInt("TimeOffset", 0); }
    public int getBackDate() { return getInt("BackDate", 0); }
    public int getBatchSize() { return getInt("BatchSize", 100); }
    public int getFetchSize() { return getInt("FetchSize", 300); }
}
