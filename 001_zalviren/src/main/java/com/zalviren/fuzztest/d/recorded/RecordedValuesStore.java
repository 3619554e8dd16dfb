package com.zalviren.fuzztest.d.recorded;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.tir.TestCase;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/** Holds {@link RecordedValues} per location. */
public class RecordedValuesStore {
  private static final Logger LOG = LogFactory.getLogger(RecordedValuesStore.class);

  /**
   * Keyed by TestCase. A later put for the same key replaces the earlier values.
   */
  private Map<TestCase, RecordedValues> valuesByLocation = new HashMap<>();

  /**
   * Retrieve the recorded values at the specified location.
   * @param testCase the location to query
   * @return the recorded values or null if none are found
   */
  public final RecordedValues getRecordedValues(TestCase testCase) {
    return valuesByLocation.get(testCase);
  }

  /**
   * Save the supplied {@link RecordedValues} if they contain any values.
   * @param targetInfo target information whose location is used as the key
   * @param runtimeValues the values to save
   */
  public final void putRecordedValues(TargetInfo targetInfo, RecordedValues runtimeValues) {
    // Only values that carry something are stored: a non-empty list, a recorded null test or a
    // failed null check. Null or all-empty input leaves any earlier entry for that key untouched.
    if (runtimeValues != null
        && ((runtimeValues.stringValues != null && !runtimeValues.stringValues.isEmpty())
            || (runtimeValues.patternValues != null && !runtimeValues.patternValues.isEmpty())
            || (runtimeValues.intValues != null && !runtimeValues.intValues.isEmpty())
            || (runtimeValues.floatValues != null && !runtimeValues.floatValues.isEmpty())
            || (runtimeValues.doubleValues != null && !runtimeValues.doubleValues.isEmpty())
            || runtimeValues.nullTestFound
            || (runtimeValues.failedNullChecks != null && !runtimeValues.failedNullChecks.isEmpty())
        )) {
      // The key is targetInfo.getType(), the same key the suggesters pass to getRecordedValues.
      valuesByLocation.put(targetInfo.getType(), runtimeValues);
    }
  }
}
