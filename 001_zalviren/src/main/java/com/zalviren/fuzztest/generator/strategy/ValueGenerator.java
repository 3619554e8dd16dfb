/*
 * Supplies ranked candidate values for a requested type. It gives a mock for classes the filter
 * accepts, fixed literal sets for primitives, boxed types, String and enums, a String and an int
 * for Object, arrays built by repeating one element, Optional.of and Optional.empty, and otherwise
 * values from the harness providers. Ranks start from depth and count down, so earlier candidates
 * rank higher, while the mock case gets depth plus 50. Array elements come from the fallback
 * suggester and Optional arguments from the suggester.
 */
package com.zalviren.fuzztest.generator.strategy;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.filter.FilterOptions;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.InvocationFactory;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.finder.GenerationHint;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.Literal;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.mocks.MockExpression;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.utils.ExpressionCopier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ValueGenerator implements TargetSuggester {
  private final Logger log =
      LogFactory.getLogger(ValueGenerator.class);

  private final ExpressionBuilder builder;
  private final Harness<TirExpression> harness;
  private final Suggester suggester;
  private final TargetFilter classFilter;
  private final TargetSuggester fallback;
  /**
   * Base rank from which candidate ranks are counted down.
   */
  private final int depth;

  public ValueGenerator(
      int depth,
      ExpressionBuilder builder,
      Harness<TirExpression> harness,
      TargetFilter classFilter,
      Suggester suggester,
      TargetSuggester fallback) {
    this.depth = depth;
    this.builder = builder;
    this.harness = harness;
    this.classFilter = classFilter;
    this.suggester = suggester;
    this.fallback = fallback;
  }

  @Override
  public final List<TargetCandidate> suggest(ResolvedType type, TargetInfo info) {
    // The filter is checked before every type branch, so an eligible type is always mocked and
    // gets the highest rank, depth + 50.
    if (classFilter != null && classFilter.isEligibleClass(type, FilterOptions.builder().build())) {
      return Collections.singletonList(
          new TargetCandidate(ExpressionArgument.of(new MockExpression(type)), depth + 50, this));
    }
    // Assigned inside the enum condition, so it holds a value only from that test onward.
    Class<?> klass;
    if (type.toClass() == byte.class || type.toClass() == Byte.class) {
      // The primitive and boxed forms share one branch, and the values are always typed as the
      // primitive.
      return InvocationFactory.wrapArray(
          ResolvedType.of(byte.class),
          new Byte[] {(byte) 'X', (byte) -1, Byte.MAX_VALUE, Byte.MIN_VALUE, (byte) 0},
          depth, this);

    } else if (type.toClass() == char.class || type.toClass() == Character.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(char.class),
          new Character[] {
            'A', 'Z', 'a', 'z', '1', '?', ' ', '\\', '\n',
          },
          depth, this);

    } else if (type.toClass() == float.class || type.toClass() == Float.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(float.class),
          new Float[] {10f, .5f, -.5f, Float.NaN},
          depth, this);

    } else if (type.toClass() == double.class || type.toClass() == Double.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(double.class),
          new Double[] {10.0, 0.5, -0.5, Double.NaN},
          depth, this);

    } else if (type.toClass() == int.class || type.toClass() == Integer.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(int.class),
          new Integer[] {1, -1, Integer.MIN_VALUE, 0},
          depth, this);

    } else if (type.toClass() == long.class || type.toClass() == Long.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(long.class),
          new Long[] {1L, -1L, Long.MAX_VALUE, Long.MIN_VALUE, 0L},
          depth, this);

    } else if (type.toClass() == short.class || type.toClass() == Short.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(short.class),
          new Short[] {(short) 1, (short) -1, Short.MAX_VALUE, Short.MIN_VALUE, (short) 0},
          depth, this);

    } else if (type.toClass() == boolean.class || type.toClass() == Boolean.class) {
      return InvocationFactory.wrapArray(
          ResolvedType.of(boolean.class),
          new Boolean[] {true, false},
          depth, this);

    } else if (type.toClass() == String.class) {
      // The target's name, when present, replaces "foo". The empty string is always offered as well.
      return info.getName() != null
          ? InvocationFactory.wrapArray(
          type,
          new String[] {info.getName(), ""},
          depth, this)
          : InvocationFactory.wrapArray(
          type,
          new String[] {"foo", ""},
          depth, this);

    } else if ((klass = type.toClass()).isEnum()) {
      // getEnumConstants returns the constants in declaration order, and all of them are offered.
      return InvocationFactory.wrapArray(type, klass.getEnumConstants(), depth, this);
    } else if (type.toClass() == Object.class) {
      List<TargetCandidate> candidates = new ArrayList<>();
      // Object gets two candidates: a String ranked at depth and the int 42 ranked one lower.
      candidates.add(
          InvocationFactory.wrapArgument(
              ResolvedType.of(String.class),
              info.getName() != null ? info.getName() : "foo",
              depth, this));
      candidates.add(
          InvocationFactory.wrapArgument(ResolvedType.of(int.class), 42, depth - 1, this));
      return candidates;
    } else if (type.isArray()) {
      List<TargetCandidate> candidates = new ArrayList<>();
      // The single-multiplier array ranks highest, then the empty array, then multipliers 2 and 3.
      candidates.add(new TargetCandidate(generateRepeated(type, 1, info), depth, this));
      candidates.add(new TargetCandidate(generateRepeated(type, 0, info), depth - 1, this));
      candidates.add(new TargetCandidate(generateRepeated(type, 2, info), depth - 2, this));
      candidates.add(new TargetCandidate(generateRepeated(type, 3, info), depth - 3, this));
      return candidates;
    } else if (type.toClass() == Optional.class) {
      // of(...) ranks above empty(). Its argument comes from suggester.
      List<TargetCandidate> candidates = new ArrayList<>();
      // The argument of Optional.of is produced by suggester through createInvocation.
      candidates.add(
          new TargetCandidate(
              InvocationFactory.createInvocation(
                  type,
                  new MethodKeys("of", "(Ljava/lang/Object;)Ljava/util/Optional;"),
                  info,
                  builder,
                  suggester),
              depth,
              this));
      // Optional.empty ranks one below Optional.of.
      candidates.add(
          new TargetCandidate(
              InvocationFactory.createInvocation(
                  type,
                  new MethodKeys("empty", "()Ljava/util/Optional;"),
                  info,
                  builder,
                  suggester),
              depth - 1,
              this));
      return candidates;
    } else {
      // Every type not matched above falls back to the harness providers.
      return fromCompiledMethods(type, info);
    }
  }

  private List<TargetCandidate> fromCompiledMethods(ResolvedType type, TargetInfo context) {
    // With no harness there are no providers, so such types get no candidates.
    if (harness == null) {
      return Collections.emptyList();
    }
    List<ExpressionArgument> values =
        harness.getProviders(type).stream()
            .map(
                p -> {
                  // Each provider gets its own recorder, so statements from one provider never mix
                  // with another's.
                  TirRecorder recorder =
                      new TirRecorder(
                          new TreeSet<>(),
                          new ArrayList<>(),
                          this.builder.getContext());
                  GenerationHint hints = Harness.hintFor(recorder);
                  try {
                    TirExpression result = p.get(hints);
                    if (result == null) {
                      return null;
                    }
                    // A provider's result is dropped when it is null, when info is enabled and the
                    // result is a null literal, or when it recorded no statements.
                    if (context.isEnabled() && result instanceof Literal && ((Literal) result).isNull()) {
                      return null;
                    }
                    List<? extends TirExpression> statements = recorder.getValues();
                    if (statements.isEmpty()) {
                      return null;
                    }
                    return new ExpressionArgument(statements, result);
                  } catch (Exception e) {
                    return null;
                  }
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    List<TargetCandidate> candidates = new ArrayList<>();
    // Ranks fall by one per value: with depth 10 and three values they get 10, 9 and 8, and the
    // null candidate, if any, gets 7.
    int i = depth;
    for (ExpressionArgument candidate : values) {
      candidates.add(new TargetCandidate(candidate, i--, this));
    }
    // A null value is offered only when info is not enabled, always ranked below every provider
    // value.
    if (!context.isEnabled()) {
      candidates.add(InvocationFactory.wrapArgument(type, null, i, this));
    }
    return candidates;
  }

  /**
   * Builds an array expression holding copies of one generated element value.
   */
  private ExpressionArgument generateRepeated(ResolvedType type, int multiplier, TargetInfo context) {
    // Size is the multiplier times 8 for a primitive component, 4 for a boxed one and 1 otherwise:
    // multiplier 3 gives 24 for int[], 12 for Integer[] and 3 for String[].
    int size = multiplier * (type.getComponentType().isPrimitive() ? 8
        : type.getComponentType().isBoxed() ? 4 : 1);
    ResolvedType elementType = type.getComponentType();
    // Only the first fallback candidate is used, and the assert records that at least one is
    // expected.
    List<TargetCandidate> elements = fallback.suggest(elementType, context);
    assert (!elements.isEmpty()) : "ObjectProviderResult expected to be non-empty";
    ExpressionArgument element = elements.get(0).candidate;
    List<TirExpression> statements = new ArrayList<>();
    List<TirExpression> elementValues = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      // Each element is a separate copy of the same value, and its setup statements are appended
      // before the array that uses it.
      ExpressionArgument next =
          ExpressionCopier.copy(element, builder, new ExpressionCopier.Options(), false);
      elementValues.add(next.getExpression());
      statements.addAll(next.getStatements());
    }
    ArrayExpression array = builder.newArray(elementType, elementValues);
    // The array expression comes last and is also the argument's target.
    statements.add(array);
    return new ExpressionArgument(statements, array);
  }
}
