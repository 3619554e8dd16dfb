/*
 * Supplies Spring MVC request parameters to the fuzzer. The action source it registers reacts only
 * to a request-builder expression whose single user is MockMvc.perform. For such a builder it
 * offers one StoreArgumentAction per entity field, and one per string-constant parameter of the
 * build result, skipping any name the builder's param chain already passes. Entity-field values
 * come from resolveArgument, which asks the target suggester for a string scoped to the field's
 * setter and falls back to the field name itself. Every emitted action carries the caller's
 * testId, depth and rank unchanged.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.mutation.Mutant;
import com.zalviren.cover.spring.classes.KnownClass;
import com.zalviren.fuzztest.engine.action.ActionSource;
import com.zalviren.fuzztest.engine.action.StoreArgumentAction;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.spring.SpringMvcTestsBuilder;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.d.recorded.RecordedValuesStore;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.utils.ReferenceCollector;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Adds Spring MVC request-parameter actions to a fuzz context. The suggester, builder and maxDepth
 * fields are filled in by create, after the context exists, so addActions and resolveArgument
 * depend on create having finished.
 */
public final class ActionGenerator {

  /**
   * Source of both kinds of parameter: sections.entityFields gives names whose values must be
   * suggested, and sections.parameters gives names paired with recorded expressions.
   */
  private final SpringMvcTestsBuilder.BuildResult buildResult;
  private TargetSuggester suggester;
  private final ClassIndex index;
  private ExpressionBuilder builder;
  /**
   * Depth bound handed to TargetInfo.builder in resolveArgument; it stays 0 until create sets it
   * to 5.
   */
  private int maxDepth;

  private ActionGenerator(SpringMvcTestsBuilder.BuildResult buildResult, ClassIndex index) {
    this.buildResult = buildResult;
    this.index = index;
  }

  /**
   * Matches ActionSource.forEachAction so it can be passed as a method reference; expressions of
   * any other type, and request builders with other users, produce no actions.
   */
  private void addActions(
      TestCase tir,
      TirExpression expression,
      int testId,
      int depth,
      int rank,
      Consumer<RankedTest> consumer) {
    // Type variables are skipped first, so toClass is only reached for concrete types.
    if (!expression.getType().isTypeVariable()) {
      if (expression.getType().toClass().getCanonicalName().equals(KnownClass.REQUEST_BUILDER.getClassName())) {
        HashMap<TirExpression, Set<TirExpression>> forwardReferences = new HashMap<>();
        java.util.List<TirExpression> toVisit = tir.getStatements();
        // Reference collection runs over every statement of the test; the resulting map is then
        // looked up with the builder expression to get the expressions that use it.
        ReferenceCollector.collect(toVisit, null, forwardReferences);
        // null when nothing uses the builder, which the check below treats as not a MockMvc test.
        Set<TirExpression> dependant = forwardReferences.get(expression);
        // Only a request builder that is used solely by MockMvc.perform gets parameters added
        boolean mockTest =
            dependant != null
                && dependant.size() == 1
                && dependant.iterator().next()
                    instanceof MethodCallExpression
                    && ((MethodCallExpression) dependant.iterator().next())
                        .getExecutable()
                        .getDeclaringType()
                        .toClass()
                        .getCanonicalName()
                        .equals(KnownClass.MOCK_MVC.getClassName())
                    && ((MethodCallExpression) dependant.iterator().next())
                        .getExecutable()
                        .getName()
                        .equals("perform");
        if (mockTest) {
          // Entity-field actions come first, then parameter actions. A name already passed to
          // param on this builder is skipped, and a parameter whose recorded expression is not a
          // StringConstant is dropped because StoreArgumentAction needs a string constant.
          Stream.concat(
                  buildResult.sections.entityFields.stream()
                      .filter(field -> !referencesParam(expression, field.fieldName))
                      .map(
                          field ->
                              new StoreArgumentAction(
                                  tir,
                                  expression.getStep(),
                                  field.fieldName,
                                  resolveArgument(field),
                                  testId,
                                  depth,
                                  rank)),
                  this.buildResult.sections.parameters.entrySet().stream()
                      .filter(entry -> entry.getValue().expression instanceof StringConstant)
                      .filter(entry -> !referencesParam(expression, entry.getKey()))
                      .map(
                          entry ->
                              new StoreArgumentAction(
                                  tir,
                                  expression.getStep(),
                                  entry.getKey(),
                                  (StringConstant) entry.getValue().expression,
                                  testId,
                                  depth,
                                  rank)))
              .forEach(consumer);
        }
      }
    }
  }

  /**
   * Walks down a chain of param calls through their receivers, looking for one whose first
   * argument is the literal name. Example: for builder.param("b", ...) whose receiver is
   * builder.param("a", ...), asking for "a" fails on the outer call and succeeds on the receiver.
   * The walk returns false at the first expression that is not a param call on the request
   * builder.
   */
  private boolean referencesParam(TirExpression expression, String name) {
    if (!(expression instanceof MethodCallExpression)) {
      return false;
    }
    MethodCallExpression methodCall = (MethodCallExpression) expression;
    ExecutableInstance method = methodCall.getExecutable();
    if (method.getDeclaringType().toClass().getCanonicalName().equals(KnownClass.REQUEST_BUILDER.getClassName())
        && method.getName().equals("param")) {
      // Only a StringConstant name is compared; a name computed by any other expression never
      // counts as a match.
      TirExpression nameExpression = methodCall.getArguments().get(0);
      if ((nameExpression instanceof StringConstant
              && Objects.equals(((StringConstant) nameExpression).getValue(), name))
          || referencesParam(methodCall.getReceiver(), name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scopes the target to a setter of the field's mapped class: the first setter, in the index
   * map's order, where the property and the field name contain one another ignoring case, e.g.
   * property userEmail for field email. With no match it builds set plus the capitalised field
   * name, so email becomes setEmail, taking the field type's descriptor and returning V. This
   * needs a non-empty fieldName, because charAt(0) throws on an empty one.
   */
  private StringConstant resolveArgument(SpringMvcTestsBuilder.EntityField field) {
    ResolvedType stringType = ResolvedType.STRING;
    TargetInfo target =
        TargetInfo.builder(this.maxDepth)
            .withScope(
                index
                    .getSetters(field.mappedClass.getType().getName())
                    .entrySet()
                    .stream()
                    .filter(
                        entry -> {
                          String property = entry.getValue().toLowerCase();
                          String fieldName = field.fieldName.toLowerCase();
                          return property.contains(fieldName) || fieldName.contains(property);
                        })
                    .findFirst()
                    .map(
                        pair ->
                            new Mutant(
                                field.mappedClass.getType().getName(),
                                pair.getKey().name,
                                pair.getKey().descriptor))
                    .orElseGet(
                        () ->
                            new Mutant(
                                field.mappedClass.getType().getName(),
                                "set"
                                    + Character.toUpperCase(field.fieldName.charAt(0))
                                    + field.fieldName.substring(1),
                                "(" + field.fieldType.getDescriptor() + ")V")))
            .withName(field.fieldName)
            .build();
    // The first suggestion whose expression is a StringConstant wins; suggestions of any other
    // shape are skipped.
    for (TargetCandidate suggestion : suggester.suggest(stringType, target)) {
      TirExpression expression = suggestion.candidate.getExpression();
      if (expression instanceof StringConstant) {
        return (StringConstant) expression;
      }
    }
    // With no usable suggestion the field name becomes the value, so field email is sent as the
    // string email.
    return builder.stringConstant(field.fieldName);
  }

  /**
   * Registers the generator's addActions as the only extra action source. It then fills in the
   * target suggester, the test-code builder and the search depth from the new context.
   */
  public static FuzzContext create(
      ExpressionBuilder builder,
      RecordedValuesStore valuesStore,
      TargetFilter filter,
      ClassIndex index,
      FuzzConfig config,
      SpringContext springContext,
      long timeout,
      String className,
      SpringMvcTestsBuilder.BuildResult buildResult) {
    ActionGenerator actions = new ActionGenerator(buildResult, index);
    DefaultFuzzContext fuzz =
        DefaultFuzzContext.create(
            builder,
            valuesStore,
            filter,
            index,
            config,
            springContext,
            timeout,
            className,
            new ActionSource[] {actions::addActions});
    actions.suggester = fuzz.getTargetSuggester();
    actions.builder = fuzz.getTestCode();
    // Fixed depth bound for resolveArgument's targets, the same 5 that ActionExpander passes to
    // its own builders.
    actions.maxDepth = 5;
    return fuzz;
  }
}
