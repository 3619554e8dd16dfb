package com.zalviren.cover.agent.readwrite;

import com.zalviren.cover.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Field accesses and compared values seen by the probes of instrumented user classes. Recording
 * is global, because user code may start threads; the probe methods do nothing while nothing is
 * being recorded.
 */
public final class Runtime {

    private static final Logger LOG = LogFactory.getLogger(Runtime.class);

    private static volatile Set<Access> reads;
    private static volatile Set<Access> writes;
    private static volatile RecordedValues values;

    private Runtime() {
    }

    public static void startRecordingReads() {
        reads = Collections.synchronizedSet(new HashSet<>());
    }

    /** The reads since the start call; empty when none was made. */
    public static Set<Access> stopRecordingReads() {
        Set<Access> recorded = reads;
        reads = null;
        return recorded == null ? new HashSet<>() : recorded;
    }

    public static void startRecordingWrites() {
        writes = Collections.synchronizedSet(new HashSet<>());
    }

    /** The writes since the start call; empty when none was made. */
    public static Set<Access> stopRecordingWrites() {
        Set<Access> recorded = writes;
        writes = null;
        return recorded == null ? new HashSet<>() : recorded;
    }

    /** Starts a new recording of values; the context is the class whose call is recorded. */
    public static void startRecordingValues(Class<?> context) {
        values = new RecordedValues();
    }

    /** The values since the start call; empty values when none was made. Never null. */
    public static RecordedValues stopRecordingValues() {
        RecordedValues recorded = values;
        values = null;
        return recorded == null ? new RecordedValues() : recorded;
    }

    /** Probe: a field of obj (a Class for a static field) is read. */
    public static void fieldRead(Object objOrClass, String field) {
        Set<Access> recording = reads;
        if (recording != null && objOrClass != null) {
            recording.add(new Access(objOrClass, field));
        }
    }

    /** Probe: a field of obj (a Class for a static field) is written. */
    public static void fieldWrite(Object objOrClass, String field) {
        Set<Access> recording = writes;
        if (recording != null && objOrClass != null) {
            recording.add(new Access(objOrClass, field));
        }
    }

    /** Probe: two values compared as strings (equals, startsWith, compareTo and the like). */
    public static void strings(Object first, Object second) {
        RecordedValues recording = values;
        if (recording != null) {
            for (Object value : new Object[] {first, second}) {
                if (value instanceof String) {
                    recording.add(recording.stringValues, (String) value);
                }
            }
        }
    }

    /** Probe: a regular expression compiled or matched. */
    public static void pattern(Object regex) {
        RecordedValues recording = values;
        if (recording != null && regex instanceof String) {
            recording.add(recording.patternValues, (String) regex);
        }
    }

    /** Probe: an int (or long) constant compared with. */
    public static void intValue(int value) {
        RecordedValues recording = values;
        if (recording != null) {
            recording.add(recording.intValues, value);
        }
    }

    /** Probe: a float constant compared with. */
    public static void floatValue(float value) {
        RecordedValues recording = values;
        if (recording != null) {
            recording.add(recording.floatValues, value);
        }
    }

    /** Probe: a double constant compared with. */
    public static void doubleValue(double value) {
        RecordedValues recording = values;
        if (recording != null) {
            recording.add(recording.doubleValues, value);
        }
    }

    /** Probe: a reference is tested for null. */
    public static void nullTest() {
        RecordedValues recording = values;
        if (recording != null) {
            recording.nullTestFound = true;
        }
    }

    /**
     * Probe: the value just loaded from a field or returned by a method is tested for null; owner
     * is the internal name of the class declaring the member.
     */
    public static void nullCheck(Object value, String owner, String member, String desc,
            boolean isField) {
        RecordedValues recording = values;
        if (recording != null) {
            recording.nullTestFound = true;
            if (value == null) {
                recording.add(recording.failedNullChecks,
                        new RecordedValues.FailedNullCheck(owner, member, desc, isField));
            }
        }
    }

    /** Probe: an instanceof test or cast to the named class. */
    public static void typeCheck(String className) {
        RecordedValues recording = values;
        if (recording != null) {
            recording.add(recording.instanceOfOrCastClasses, className);
        }
    }

    /** The values one recording saw, each list without repeats and in the order first seen. */
    public static final class RecordedValues {
        public final List<String> stringValues = new ArrayList<>();
        public final List<String> patternValues = new ArrayList<>();
        public final List<Integer> intValues = new ArrayList<>();
        public final List<Float> floatValues = new ArrayList<>();
        public final List<Double> doubleValues = new ArrayList<>();
        public volatile boolean nullTestFound;
        public final Collection<FailedNullCheck> failedNullChecks = new ArrayList<>();
        public final List<String> instanceOfOrCastClasses = new ArrayList<>();

        private synchronized <T> void add(Collection<T> list, T value) {
            if (!list.contains(value)) {
                list.add(value);
            }
        }

        public void print() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Recorded values: strings={} patterns={} ints={} floats={} doubles={} "
                                + "nullTest={} failedNullChecks={} types={}",
                        stringValues, patternValues, intValues, floatValues, doubleValues,
                        nullTestFound, failedNullChecks, instanceOfOrCastClasses);
            }
        }

        /** A field or method result that was tested for null and was null. */
        public static final class FailedNullCheck {
            /** Internal name, with slashes. */
            public final String owner;
            public final String member;
            public final String desc;
            private final boolean field;

            FailedNullCheck(String owner, String member, String desc, boolean field) {
                this.owner = owner;
                this.member = member;
                this.desc = desc;
                this.field = field;
            }

            public boolean isField() {
                return field;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof FailedNullCheck)) {
                    return false;
                }
                FailedNullCheck other = (FailedNullCheck) o;
                return owner.equals(other.owner) && member.equals(other.member)
                        && desc.equals(other.desc) && field == other.field;
            }

            @Override
            public int hashCode() {
                return Objects.hash(owner, member, desc, field);
            }

            @Override
            public String toString() {
                return owner + "." + member + (field ? ":" : "") + desc;
            }
        }
    }
}
