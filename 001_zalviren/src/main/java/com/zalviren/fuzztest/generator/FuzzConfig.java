/*
 * Holds fuzzing limits and switches, read once at construction either from Properties with dotted
 * keys or from a JSON object with camel-case keys. The two sources use different defaults, e.g.
 * maxDepth 4 versus 10, maxSetterCalls 0 versus 2 and setPublicFields false versus true. An absent
 * option therefore behaves differently depending on which constructor built the config.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.logging.LogFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class FuzzConfig {

    @SuppressWarnings("unused")
    private static final Logger logger = LogFactory.getLogger(Harness.class);

    final int maxImplementations;
    final int maxSetterCalls;
    final int maxDepth;
    final int maxSetters;
    final int maxCtors;
    final boolean setPublicFields;
    final boolean allowMocking;
    public final int dfuzzCount;
    public final boolean springSupport;
    // 0 means unset; StatisticsRunner falls back to it when no maximum was given.
    public final int maxTests;

    /**
     * Reads an empty Properties, so every field takes the Properties defaults.
     */
    public FuzzConfig() {
        this(new Properties());
    }

    /**
     * Gives the default on a null configuration, an absent key or text that is not a valid int;
     * e.g. max.depth=abc gives 4.
     */
    private static int getIntProperty(final Properties configuration, final String key, final int defaultValue) {
        if(configuration == null) {
            return defaultValue;
        }
        final String value = configuration.getProperty(key);
        if(value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike the int reader, present but unrecognised text is not replaced by the default:
     * parseBoolean is true only for "true" ignoring case, so spring.support=yes gives false
     * despite the default true.
     */
    private static boolean getBooleanProperty(final Properties configuration, final String key,  final boolean defaultValue) {
        if(configuration == null) {
            return defaultValue;
        }
        final String value = configuration.getProperty(key);
        if(value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public FuzzConfig(final Properties configuration) {
        maxDepth = getIntProperty(configuration, "max.depth", 4);
        maxImplementations = getIntProperty(configuration, "max.implementations", 15);
        maxCtors = getIntProperty(configuration, "max.ctors", 100);
        maxSetters = getIntProperty(configuration, "max.setters", 100);
        maxSetterCalls = getIntProperty(configuration, "max.setter.calls", 0);
        setPublicFields = getBooleanProperty(configuration, "set.public.fields", false);
        allowMocking = getBooleanProperty(configuration, "allow.mocking", false);
        dfuzzCount = getIntProperty(configuration, "dfuzz.count", 0);
        springSupport = getBooleanProperty(configuration, "spring.support", true);
        maxTests = getIntProperty(configuration, "max.tests", 0);
    }

    /**
     * Descends one key at a time. Returns the input itself when it or the key list is null, and
     * returns null once a key is absent, since JSONObject.get throws JSONException for missing
     * keys.
     */
    private static JSONObject getNested(JSONObject configuration, final List<String> keys) {
        if (configuration == null || keys == null) {
            return configuration;
        }
        try {
            for (final String key : keys) {
                configuration = (JSONObject)configuration.get(key);
            }
        }
        catch (JSONException e) {
            return null;
        }

        return configuration;
    }

    /**
     * Only a missing key selects the default; a present value that getInt cannot convert throws
     * JSONException out of the constructor.
     */
    private static int getIntValue(final JSONObject configuration, final String key, final int defaultValue) {
        if (configuration.has(key)) {
            return configuration.getInt(key);
        }
        return defaultValue;
    }

    private static boolean getBooleanValue(final JSONObject configuration, final String key,  final boolean defaultValue) {
        if (configuration.has(key)) {
            return configuration.getBoolean(key);
        }
        return defaultValue;
    }

    public FuzzConfig(final JSONObject configuration) {
        // If phaseIndependentOptions exists, only it is read and top-level keys are ignored; e.g.
        // {"maxDepth":3,"phaseIndependentOptions":{}} gives maxDepth 10.
        final JSONObject phaseIndependentOptions = getNested(configuration, Arrays.asList("phaseIndependentOptions"));
        JSONObject basicOptions = configuration;
        if(phaseIndependentOptions != null) {
            basicOptions = phaseIndependentOptions;
        }
        maxDepth = getIntValue(basicOptions, "maxDepth", 10);
        // Unset caps default to Integer.MAX_VALUE here, where the Properties form uses 15 or 100.
        maxImplementations = getIntValue(basicOptions, "maxImplementations", Integer.MAX_VALUE);
        maxCtors = getIntValue(basicOptions, "maxCtors", Integer.MAX_VALUE);
        maxSetters = getIntValue(basicOptions, "maxSetters", Integer.MAX_VALUE);
        maxSetterCalls = getIntValue(basicOptions, "maxSetterCalls", 2);
        setPublicFields = getBooleanValue(basicOptions, "setPublicFields", true);
        allowMocking =  getBooleanValue(basicOptions, "allowMocking", false);
        dfuzzCount = getIntValue(basicOptions, "dFuzzCount", 0);
        springSupport = getBooleanValue(basicOptions, "spring.support", true);
        maxTests = getIntValue(basicOptions, "maxTests", 0);
    }
}
