/*
 * Proposes concrete subtypes of a requested type from the class names recorded in instanceof
 * checks and casts at the query's location. The class index expands each recorded name into its
 * highest-ranked subtype names. A name is kept only if it is also a subtype of the target. Kept
 * names are then loaded through the context's class loader and ranked downward from an initial
 * rank. Lookup and loading failures are swallowed, so a failing index query or an unloadable class
 * just yields fewer candidates.
 */
package com.zalviren.fuzztest.d.recorded;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.ranking.MemberRanker;
import com.zalviren.fuzztest.suggestion.QuerySuggester;
import com.zalviren.fuzztest.suggestion.RankedCandidate;
import com.zalviren.fuzztest.suggestion.SearchQuery;
import com.zalviren.index.Candidate;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.util.IndentationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Suggests subtypes of a requested type.
 *
 * <p>It uses the classes seen in 'instanceof' checks and casts in the {@link RecordedValues}
 * and looks them up in an index to find valid types.
 */
public class InstanceOfCandidates implements QuerySuggester {

  private static final Logger LOG = LogFactory.getLogger(InstanceOfCandidates.class);

  private final RecordedValuesStore recordedValues;
  private final ClassIndex index;
  private final ExpressionContext classLoaderProvider;

  private final int initialRank;
  private final int maxResults;

  /**
   * Creates a new instance of InstanceOfCandidates.
   *
   * @param recordedValues Recorded values
   * @param index Class index
   * @param classLoaderProvider Provider of the class loader used to load suggested types
   * @param initialRank the rank each recorded class starts at
   * @param maxResults the most names each subtype lookup returns
   */
  public InstanceOfCandidates(
      RecordedValuesStore recordedValues,
      ClassIndex index,
      ExpressionContext classLoaderProvider,
      int initialRank,
      int maxResults) {
    this.recordedValues = recordedValues;
    this.index = index;
    this.classLoaderProvider = classLoaderProvider;
    this.initialRank = initialRank;
    this.maxResults = maxResults;
  }

  @Override
  public final List<RankedCandidate> suggest(ResolvedType targetType, SearchQuery query) {
    // Primitives cannot be subclassed and final types have no subtypes, so both return nothing
    // before any lookup.
    if (targetType.isPrimitive() || targetType.isFinal()) {
      return Collections.emptyList();
    }
    RecordedValues recorded = recordedValues.getRecordedValues(query.getType());
    if (recorded == null || recorded.instanceOfOrCastClasses.isEmpty()) {
      return Collections.emptyList();
    }

    Predicate<String> subtypesListContains;
    // For Object every name passes the filter, and no index query for the target's subtypes is
    // made.
    if (targetType.equals(ResolvedType.OBJECT)) {
      subtypesListContains = (String type) -> true;
    } else {
      // The ranker caps both this list and each per-name list at maxResults. A subtype ranked
      // below the cap for the target is filtered out even if a recorded class's lookup returns it.
      List<String> subtypes =
          findSubtypeNames(index, IndentationUtil.normalizeClassName(targetType.getName()),
              query.getName());
      subtypesListContains = subtypes::contains;
    }

    // distinct() stops a class recorded several times from being expanded more than once. Two
    // different recorded classes that share a subtype can each contribute it.
    return recorded.instanceOfOrCastClasses.stream()
        .distinct()
        .map(
            name ->
                findSubtypeNames(index, IndentationUtil.normalizeClassName(name), query.getName())
                    .stream()
                    .filter(subtypesListContains)
                    .collect(Collectors.toList()))
        .map(
            typeNames -> {
              // Ranks restart at initialRank for each recorded class and drop by one per name. The
              // decrement happens even when loading fails: with initialRank 10 and names A, B, C
              // where B fails, A gets 10 and C gets 8.
              int rank = initialRank;
              List<RankedCandidate> list = new ArrayList<>();
              for (String name : typeNames) {
                RankedCandidate candidate = createCandidate(name, rank--);
                if (candidate != null) {
                  list.add(candidate);
                }
              }
              return list;
            })
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  private RankedCandidate createCandidate(String name, int rank) {
    try {
      // Passing true runs the class's static initializers while it loads. Any exception or
      // NoClassDefFoundError becomes null, which the caller skips.
      Class<?> klass = Class.forName(IndentationUtil.normalizeClassName(name), true,
          classLoaderProvider.getClassLoader());
      return new RankedCandidate(ResolvedType.of(klass), rank, this);
    } catch (Exception | NoClassDefFoundError ex) {
      return null;
    }
  }

  private List<String> findSubtypeNames(ClassIndex index, String baseType, String path) {
    List<String> ranked = Collections.emptyList();
    try {
      Set<Candidate> subtypes = index.findSubtypes(baseType, path);
      // If the index or the ranker throws, the empty list assigned above is returned.
      ranked = MemberRanker.topClassNames(baseType, subtypes, maxResults);
    } catch (Exception | NoClassDefFoundError ex) {
      // Ignore
    }
    return ranked;
  }
}
