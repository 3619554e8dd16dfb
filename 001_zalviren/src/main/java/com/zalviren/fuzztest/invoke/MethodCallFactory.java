package com.zalviren.fuzztest.invoke;

import com.zalviren.mutation.Mutant;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Static helpers that turn an executable into a call: either a standalone call expression, or a
 * StatementAppender that builds the call once the receiver is known.
 */
public class MethodCallFactory {
  /**
   * Arguments in parameter order, plus the statements that must run first so those argument values
   * exist. Both lists are stored as given and are not copied.
   */
  public static final class CallParts {
    public final List<TirExpression> arguments;
    public final List<TirExpression> prerequisites;

    public CallParts(
        final List<TirExpression> arguments, final List<TirExpression> prerequisites) {
      this.arguments = arguments;
      this.prerequisites = prerequisites;
    }
  }

  private static final Logger logger = LogFactory.getLogger(MethodCallFactory.class);

  private MethodCallFactory() {
    /* nothing to instantiate */
  }

  /**
   * Invoke the method described by the specified ExecutableType instance. Returns empty() if the
   * call is not valid.
   *
   * @param builder expression builder for new expressions
   * @param method the method to invoke
   * @param context generation context (scope and depth)
   * @param suggester parameter suggester for the method arguments
   * @return a method call, or {@code Optional.empty()}
   */
  public static Optional<StatementAppender> tryCreate(
      final TargetSuggester suggester,
      final ExpressionBuilder builder,
      final ExecutableInstance method,
      final GenerationContext context) {
    final CallParts parts = buildArguments(suggester, method, context);
    if (parts == null) {
      return Optional.empty();
    }
    return Optional.of(new StatementAppender(parts, builder, method));
  }

  /**
   * Invoke the method described by the specified ExecutableType instance. Returns empty() if the
   * call is not valid.
   *
   * @param builder expression builder for new expressions
   * @param method the method to invoke
   * @param context generation context (scope and depth)
   * @param suggester parameter suggester for the method arguments
   * @return a method call expression, or {@code Optional.empty()}
   */
  public static Optional<ExpressionArgument> tryCreateWithResult(
      final TargetSuggester suggester,
      final ExpressionBuilder builder,
      final ExecutableInstance method,
      final GenerationContext context) {
    final CallParts parts = buildArguments(suggester, method, context);
    if (parts == null) {
      return Optional.empty();
    }
    final InvocationExpression call = ExpressionBuilder.call(method, null, parts.arguments);
    // The call goes last, after every prerequisite, so the statement list ends with the call that
    // yields the value. This changes the list held by parts, which is local to this method.
    parts.prerequisites.add(call);
    return Optional.of(new ExpressionArgument(parts.prerequisites, call));
  }

  /**
   * Returns null as soon as any parameter has no candidate, so a call is never built with fewer
   * arguments than parameters. A method with no parameters gives two empty lists.
   */
  private static CallParts buildArguments(
      final TargetSuggester suggester,
      final ExecutableInstance method,
      final GenerationContext context) {
    final ResolvedType[] targetParamTypes = method.getParameterTypes();
    final List<TirExpression> arguments = new ArrayList<>(targetParamTypes.length);
    final List<TirExpression> prerequisites = new ArrayList<>();
    List<String> targetParamNames = method.getParameterNames();
    // Names are used only when there is at least one per parameter. A shorter list is dropped
    // entirely, so the lookup below cannot go out of range. Extra names are ignored.
    if (targetParamNames != null && targetParamNames.size() < targetParamTypes.length) {
      targetParamNames = null;
    }
    // Falls back to the scope of the method's owner when the context carries none.
    final Mutant scope =
        (context.getScope() == null) ? Mutant.of(method.getDeclaringType()) : context.getScope();
    for (int paramIndex = 0; paramIndex < targetParamTypes.length; ++paramIndex) {
      final String paramName =
          targetParamNames == null ? null : targetParamNames.get(paramIndex);
      final List<TargetCandidate> candidates =
          suggester.suggest(
              targetParamTypes[paramIndex],
              TargetInfo.builder(context.getDepth())
                  .fromAnnotations(method.getDeclaringType().toClass())
                  .withScope(scope)
                  .withName(paramName)
                  .withType(context == null ? null : context.getType())
                  .build());
      // One parameter without suggestions makes the whole call invalid.
      if (candidates.isEmpty()) {
        return null;
      }
      candidates.get(0).toString();
      // Only the first candidate is used, so the suggester's ordering decides each argument.
      final ExpressionArgument argument = candidates.get(0).candidate;
      // Statements are appended in parameter order, so those for earlier parameters run first.
      prerequisites.addAll(argument.getStatements());
      arguments.add(argument.getExpression());
    }
    return new CallParts(arguments, prerequisites);
  }

  /**
   * Generic types are resolved with their type arguments. Other types are resolved by the key
   * rebased onto the type's name. Any exception during resolution yields empty, so callers treat
   * an unresolvable key as absent.
   */
  public static Optional<ExecutableInstance> tryResolve(
      final ExpressionContext context, final ResolvedType type, final MethodKeys method) {
    try {
      if (type.isParameterized()) {
        return Optional.of(
            context.resolveMethod(
                type,
                method.name,
                method.descriptor,
                Arrays.asList(type.getTypeArguments())));
      } else {
        return Optional.of(context.resolveMethod(type, method.name, method.descriptor, null));
      }
    } catch (final Exception e) {
      logger.debug("Unable to resolve {}", method.forOwner(type.getName()).describe(), e);
      return Optional.empty();
    }
  }
}
