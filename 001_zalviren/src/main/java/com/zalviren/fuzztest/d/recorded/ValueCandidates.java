package com.zalviren.fuzztest.d.recorded;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.InvocationFactory;
import com.zalviren.fuzztest.suggestion.pattern.PatternConverter;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Generate candidates using values from a {@link RecordedValues} supplied by the java agent.
 *
 * <p>Values are suggested for String, int, short, byte, long, char, float and double (and their
 * wrappers). The values are expected to be stored using
 * {@link RecordedValuesStore#putRecordedValues}.
 */
public class ValueCandidates implements TargetSuggester {

  private static final Logger LOG = LogFactory.getLogger(ValueCandidates.class);

  private final RecordedValuesStore recordedValues;
  private final int maxDepth;

  /**
   * Creates a new instance of ValueCandidates.
   *
   * @param recordedValues the stores for the recorded values.
   * @param maxDepth the depth given to every candidate
   */
  public ValueCandidates(RecordedValuesStore recordedValues, int maxDepth) {
    this.recordedValues = recordedValues;
    this.maxDepth = maxDepth;
  }

  @Override
  public final List<TargetCandidate> suggest(ResolvedType targetType, TargetInfo targetInfo) {
    // No recorded values for this key means no candidates at all, not even null.
    RecordedValues recorded = recordedValues.getRecordedValues(targetInfo.getType());

    if (recorded == null) {
      return Collections.emptyList();
    }

    Class<?> klass = targetType.toClass();
    List<TargetCandidate> candidates = new ArrayList<>();

    // String handling
    if (klass == String.class) {
      // Converted patterns come first, then the recorded strings. distinct() drops repeats across
      // both.
      candidates.addAll(
          InvocationFactory.wrapList(
              targetType,
              Stream.concat(
                      recorded.patternValues.stream().map(PatternConverter::convert),
                      recorded.stringValues.stream())
                  .distinct()
                  .collect(Collectors.toList()),
              maxDepth,
              this));
    }

    // Set up an appropriate mapping method
    else if (klass == int.class || klass == Integer.class) {
      // Wrapper targets get candidates typed as the primitive. This applies to every numeric
      // branch.
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(int.class),
              recorded.intValues.stream().distinct().collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == short.class || klass == Short.class) {
      // Narrowing happens after distinct(), so values can collide or wrap. For example, 70000
      // becomes 4464, and 1 and 65537 both become 1.
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(short.class),
              recorded.intValues.stream()
                  .distinct()
                  .map(Integer::shortValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == byte.class || klass == Byte.class) {
      // Byte narrowing keeps the low 8 bits, so 300 becomes 44 and 128 becomes -128.
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(byte.class),
              recorded.intValues.stream()
                  .distinct()
                  .map(Integer::byteValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == long.class || klass == Long.class) {
      // Widening int to long is exact, so every distinct int stays distinct.
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(long.class),
              recorded.intValues.stream()
                  .distinct()
                  .map(Integer::longValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == char.class || klass == Character.class) {
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(char.class),
              recorded.intValues.stream()
                  .distinct()
                  .map(x -> (char) x.intValue())
                  .collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == float.class || klass == Float.class) {
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(float.class),
              recorded.floatValues.stream().distinct().collect(Collectors.toList()),
              maxDepth,
              this));

    } else if (klass == double.class || klass == Double.class) {
      candidates.addAll(
          InvocationFactory.wrapList(
              ResolvedType.of(double.class),
              recorded.doubleValues.stream().distinct().collect(Collectors.toList()),
              maxDepth,
              this));
    } else if (klass == boolean.class || klass == Boolean.class) {
      // No candidates for booleans
    }

    // Null is suggested for non-primitive types when a null test was recorded, except for
    // collections and maps whose target carries a JPA entity or table annotation.
    if (!klass.isPrimitive()
        && recorded.nullTestFound
        && !hasEntityAnnotation(klass, targetInfo)) {
      // The null candidate uses the target type itself. Wrapper targets such as Integer or Boolean
      // can therefore receive null even though their primitive forms never do.
      candidates.addAll(InvocationFactory.wrapArray(targetType, new Object[] {null}, maxDepth, this));
    }

    return candidates;
  }

  /**
   * Checks for javax.persistence entity or table annotations on a collection or map target.
   *
   * @param klass the class we are possibly suggesting.
   * @param targetInfo the target information for the request.
   * @return true if the class is a collection or map and the target info includes a JPA entity
   *     or table annotation.
   */
  private static boolean hasEntityAnnotation(Class<?> klass, TargetInfo targetInfo) {
    // A null annotation list, or a class that is neither a Collection nor a Map, always gives
    // false.
    if (targetInfo.getAnnotations() != null
        && (Collection.class.isAssignableFrom(klass) || Map.class.isAssignableFrom(klass))) {
      for (String it : targetInfo.getAnnotations()) {
        // A prefix match, so annotations written with arguments also count.
        if (it.startsWith("@javax.persistence.Entity")
            || it.startsWith("@javax.persistence.Table")) {
          return true;
        }
      }
    }
    return false;
  }
}
