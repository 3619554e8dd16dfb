/*
 * Offers a lazy method-call candidate for an executable and raises its score to 100 when the
 * member being generated had a failed null check recorded at the context's location. Recorded
 * checks become owner-and-member pairs: fields are used directly, methods go through the index's
 * accessor map. These pairs are compared with the declaring type's name plus the context name. The
 * eager suggest method always returns an empty list, so candidates come only from suggestLazy.
 */
package com.zalviren.fuzztest.d.recorded;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.model.member.QualifiedMember;
import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.LazyCandidate;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.Suggestion;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MethodCallFactory;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Suggests method calls, scoring them higher when the requested member had a failed null check
 * in the recorded values.
 */
public class NullCheckCandidates implements Suggester {

  private static final Logger LOG = LogFactory.getLogger(NullCheckCandidates.class);

  private final ExpressionBuilder builder;
  private final ClassIndex index;
  private final RecordedValuesStore recordedValues;

  private final TargetSuggester resolver;

  public NullCheckCandidates(
      ExpressionBuilder builder,
      RecordedValuesStore recordedValues,
      TargetSuggester resolver,
      ClassIndex index) {
    this.builder = builder;
    this.resolver = resolver;
    this.index = index;
    this.recordedValues = recordedValues;
  }

  @Override
  public final List<Suggestion> suggest(ExecutableInstance executableInstance,
      GenerationContext context) {
    return Collections.emptyList();
  }

  @Override
  public final List<LazyCandidate> suggestLazy(ExecutableInstance executableInstance,
      GenerationContext context) {
    int score = 0;
    // With no name there is nothing to match, so the score stays 0, but a candidate is still
    // attempted.
    if (context.getName() != null) {
      RecordedValues recorded = recordedValues.getRecordedValues(context.getType());
      if (recorded != null) {
        Set<QualifiedMember> failedFields = recorded.failedNullChecks
            .stream()
            .map(failedNullCheck -> {
              // Slashes become dots, so a recorded owner such as com/x/Foo is compared as
              // com.x.Foo.
              String owner =
                  failedNullCheck.owner.replaceAll("/", ".");
              if (failedNullCheck.isField()) {
                return new QualifiedMember(owner, failedNullCheck.member);
              } else {
                // A method check counts only if the accessor map, keyed by the method's name and
                // descriptor, yields a name. Otherwise null is returned and filtered out below.
                String getterName = index.getAccessorMap(owner)
                    .get(new MethodKeys(failedNullCheck.member, failedNullCheck.desc));
                if (getterName != null) {
                  return new QualifiedMember(owner, getterName);
                }
              }
              return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        QualifiedMember query =
            new QualifiedMember(executableInstance.getDeclaringType()
                .getName(), context.getName());
        // Any match sets the fixed score 100; there is no partial score.
        if (failedFields.contains(query)) {
          score = 100;
        }
      }
    }
    // Copied into an effectively final local so the lambda below can capture it.
    int finalScore = score;
    // If tryCreate yields no call, no candidate is offered, even when the score is 100.
    return MethodCallFactory.tryCreate(resolver, builder, executableInstance, context)
        .map(c -> Collections.singletonList(new LazyCandidate(c, finalScore,this)))
        .orElse(Collections.emptyList());
  }

}
