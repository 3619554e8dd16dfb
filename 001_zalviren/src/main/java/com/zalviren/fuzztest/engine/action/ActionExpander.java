/*
 * Turns one expression of a test into ranked follow-up actions. expandAction picks by expression
 * kind: string constants and arrays get MoveStatement replacements from expandWithFilter.
 * Reference and constructor calls additionally get ParameterAction setter calls from
 * expandMethodCall, and then each ActionSource adds its own actions. When the previous run failed
 * for want of a mock on this expression, all of that is discarded and at most one CallAction
 * inserting a mock setup is returned.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.common.Equality;
import com.zalviren.util.IndentationUtil;
import com.zalviren.mutation.Mutant;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.common.tuple.Triple;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.engine.ExecutionResult;
import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.engine.RankedTest;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.fuzztest.shared.proxy.dfuzz.MethodMockRequiredException;
import com.zalviren.fuzztest.suggestion.Depth;
import com.zalviren.fuzztest.suggestion.DepthCandidate;
import com.zalviren.fuzztest.suggestion.DepthSuggester;
import com.zalviren.fuzztest.suggestion.GenerationContext;
import com.zalviren.fuzztest.suggestion.QuerySuggester;
import com.zalviren.fuzztest.suggestion.RankedCandidate;
import com.zalviren.fuzztest.suggestion.SearchQuery;
import com.zalviren.fuzztest.suggestion.Suggester;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MethodCallFactory;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.ConstructorCallExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ActionExpander extends StepAction {

  private static final Logger LOG = LogFactory.getLogger(ActionExpander.class);

  /**
   * The expression being expanded; its step is also handed to StepAction.
   */
  private TirExpression expression;

  private final TargetSuggester targetSuggester;
  private final Suggester suggester;
  private final QuerySuggester querySuggester;
  private final DepthSuggester depthSuggester;
  private final ClassIndex classIndex;
  /**
   * Result of the run that led here: its error drives the mock branch, and its action lets
   * expandMethodCall skip the property set last time.
   */
  private final ExecutionResult result;
  private final FuzzContext fuzzContext;

  private final ActionSource[] sources;

  public ActionExpander(
      TestCase tir,
      int testId,
      int depth,
      TirExpression expression,
      TargetSuggester targetSuggester,
      Suggester suggester,
      QuerySuggester querySuggester,
      DepthSuggester depthSuggester,
      ClassIndex classIndex,
      int rank,
      ExecutionResult result,
      FuzzContext fuzzContext,
      ActionSource... sources) {
    super(tir, testId, depth, rank, expression.getStep());
    this.expression = expression;
    this.targetSuggester = targetSuggester;
    this.suggester = suggester;
    this.querySuggester = querySuggester;
    this.depthSuggester = depthSuggester;
    this.classIndex = classIndex;
    this.result = result;
    this.fuzzContext = fuzzContext;
    this.sources = sources;
  }

  @Override
  public final TestRanking apply() {
    return new TestRanking(expandAction(expression));
  }

  private List<RankedTest> expandAction(TirExpression expression) {
    // This local list shadows the result field, which is why the field is reached as this.result
    // further down.
    ArrayList<RankedTest> result = new ArrayList<>();
    // Tests of 100 or more statements are not grown further; the empty list means no follow-up
    // actions.
    if (tir.getStatements().size() >= 100) {
      return result;
    }
    if (expression instanceof StringConstant) {
      result.addAll(expandWithFilter(expression, target -> true));
    }
    // For arrays, a candidate array with the same element count is dropped, so each replacement
    // changes the length. Expanding a 2-element array keeps a 3-element candidate or a non-array
    // one, but not another 2-element array.
    if (expression instanceof ArrayExpression) {
      ArrayExpression array = (ArrayExpression) expression;
      result.addAll(
          expandWithFilter(
              expression,
              target -> {
                if (!(target.candidate.getExpression() instanceof ArrayExpression)) {
                  return true;
                }
                return array.getElements().size()
                    != ((ArrayExpression) target.candidate.getExpression())
                        .getElements()
                        .size();
              }));
    }
    // Both kinds are handled as invocations: setter calls on their value come first, then
    // replacements. A replacement candidate that calls the same signature is dropped, so it does
    // not just repeat the same call.
    if (expression instanceof ReferenceExpression || expression instanceof ConstructorCallExpression) {
      InvocationExpression methodCall = (InvocationExpression) expression;
      List<RankedTest> methodMutations = expandMethodCall(methodCall);
      methodMutations.addAll(
          expandWithFilter(
              expression,
              target -> {
                if (!(target.candidate.getExpression() instanceof InvocationExpression)) {
                  return true;
                }
                InvocationExpression candidate = (InvocationExpression) target.candidate.getExpression();
                if (!candidate.getExecutable().getSignature().equals(methodCall.getExecutable().getSignature())) {
                  return true;
                }
                return false;
              }));
      result.addAll(methodMutations);
    }
    // The casts assume result.error is a MethodMockRequiredException whenever isMockRelated
    // returns true; the error names the method to mock and the raw reference of the mock instance.
    if (fuzzContext.isMockRelated(expression, this.result)) {
      Mutant mockedMethod =
          Mutant.parse(((MethodMockRequiredException) this.result.error).getMethodSignature());
      String ref = ((MethodMockRequiredException) this.result.error).getMockInstanceRawReference();
      TirExpression.Step step = TirExpression.Step.fromReference(ref);

      Optional<Pair<TirExpression, Integer>> currentCall = Equality.findStep(this.tir, step);
      // assert is evaluated only with -ea, so in normal runs an absent step is not caught here.
      assert currentCall.isPresent();
      // Only the expression at the mocked instance's step yields an action. For any other
      // expression this branch returns nothing, dropping the moves and setter calls collected
      // above.
      if (!expression.getStep().equals(step)) {
        return Collections.emptyList();
      }

      ExpressionContext context = fuzzContext.getTestCode().getContext();
      ResolvedType owner = currentCall.get().first.getType();

      // The mocked method must resolve on the instance's own type; if it does not, no action is
      // produced.
      Optional<ExecutableInstance> mockTarget =
          MethodCallFactory.tryResolve(context, owner, new MethodKeys(mockedMethod.name, mockedMethod.descriptor));
      if (!mockTarget.isPresent()) {
        return Collections.emptyList();
      }

      // Mock setups are searched with depth bound 5, and only the first candidate is turned into a
      // CallAction.
      List<DepthCandidate> candidates =
          this.depthSuggester.suggest(
              currentCall.get().first, mockTarget.get(), Depth.builder(5).build());
      if (candidates.isEmpty()) {
        return Collections.emptyList();
      }
      return Collections.singletonList(
          new CallAction(this.tir, this.testId, this.depth, step, candidates.get(0), this.rank));
    }

    // Extra sources are consulted only outside the mock branch, each appending straight to the
    // local list.
    for (ActionSource source : this.sources) {
      source.forEachAction(this.tir, expression, this.testId, this.depth, this.rank, result::add);
    }
    return result;
  }

  /**
   * Returns nothing for expressions the context rejects. Otherwise the query suggester proposes
   * types for the spot where the expression is used. The target suggester then proposes candidates
   * of each type within that usage's scope and name, and each candidate passing filter becomes a
   * MoveStatement.
   */
  private List<RankedTest> expandWithFilter(
      TirExpression expression, Predicate<TargetCandidate> filter) {
    if (!fuzzContext.isAcceptable(expression, result)) {
      return Collections.emptyList();
    }
    Triple<Mutant, String, ResolvedType> target = Equality.findUsage(expression, tir);
    // True when this expression is the receiver of the test's target call; it sets the target
    // info's enabled flag.
    boolean linked =
        tir.getTarget() instanceof MethodCallExpression
            && ((MethodCallExpression) tir.getTarget())
                .getReceiver()
                .getStep()
                .equals(expression.getStep());

    TargetInfo params =
        TargetInfo.builder(5)
            .withScope(target.first)
            .withName(target.second)
            .withType(tir)
            .withEnabled(linked)
            .build();

    // The usage's type is used when findUsage found one; otherwise the expression's own type is
    // searched.
    ResolvedType type = target.third == null ? expression.getType() : target.third;
    // The query is named after the class declaring the test's target method, as converted by
    // toVariableName.
    String name =
        IndentationUtil.toVariableName(
            tir.getTarget().getExecutable().getDeclaringType().toClass());
    List<RankedCandidate> claims =
        this.querySuggester.suggest(
            type, SearchQuery.builder().withType(tir).withName(name).build());

    List<RankedTest> moves = new ArrayList<>();
    // Move rank is the base rank plus the claim's rank plus the candidate's rank plus 1, e.g. 3 +
    // 1 + 2 + 1 = 7.
    for (RankedCandidate claim : claims) {
      moves.addAll(
          this.targetSuggester.suggest(claim.type, params).stream()
              .filter(filter)
              .map(
                  candidate ->
                      (RankedTest)
                          new MoveStatement(
                              tir,
                              testId,
                              depth,
                              expression.getStep(),
                              candidate,
                              rank + claim.rank + candidate.rank + 1))
              .collect(Collectors.toList()));
    }
    return moves;
  }

  /**
   * Offers one ParameterAction per lazy suggestion for each setter the index lists for the
   * expression's type. An index failure yields no actions, and a setter that does not resolve
   * against the test's context contributes none.
   */
  private List<RankedTest> expandMethodCall(InvocationExpression methodCall) {
    String typeName = methodCall.getType().getName();
    Map<MethodKeys, String> setters;
    try {
      setters = this.classIndex.getSetters(typeName);
    } catch (Exception e) {
      return new ArrayList<>();
    }
    // The setter equal to the test's own target method is excluded below.
    MethodKeys targetMethod = MethodKeys.fromSignature(tir.getTarget().getExecutable().getSignature());
    boolean isCollection = Collection.class.isAssignableFrom(methodCall.getType().toClass());
    ExpressionContext context = tir.getBuilder().getContext();

    return setters.entrySet().stream()
        .filter(entry -> !targetMethod.equals(entry.getKey()))
        .filter(
            entry -> {
              // Skip the property that the previous parameter action set, unless the type is a collection
              if (!(result.action instanceof ParameterAction)) {
                return true;
              }
              if (isCollection) {
                return true;
              }
              ParameterAction param = (ParameterAction) result.action;
              String name = entry.getValue();
              return !name.equals(param.name);
            })
        .flatMap(
            entry ->
                MethodCallFactory.tryResolve(context, methodCall.getType(), entry.getKey())
                    .map(
                        method ->
                            suggester.suggestLazy(
                                method,
                                GenerationContext.builder(5)
                                    .withType(tir)
                                    .withName(entry.getValue())
                                    .withScope(entry.getKey().forOwner(typeName))
                                    .build()))
                    .orElse(Collections.emptyList())
                    .stream()
                    .map(
                        suggestion -> {
                          // Rank adjustment for collection mutators
                          int discoveryBias;
                          // The switch key is name:descriptor. With rank 4 and suggestion rank 1
                          // on a collection, add(Object) gives 7, addAll(Collection) gives 4 and
                          // any other setter gives 0; on other types the bias is 0 and the result
                          // is 5.
                          if (isCollection) {
                            switch (entry.getKey().name + ":" + entry.getKey().descriptor) {
                              case "add:(Ljava/lang/Object;)Z":
                                discoveryBias = 2;
                                break;
                              case "addAll:(Ljava/util/Collection;)Z":
                                discoveryBias = -1;
                                break;
                              default:
                                discoveryBias = -5;
                                break;
                            }
                          } else {
                            discoveryBias = 0;
                          }
                          return new ParameterAction(
                              tir,
                              testId,
                              depth,
                              methodCall.getStep(),
                              suggestion,
                              entry.getValue(),
                              rank + suggestion.rank + discoveryBias);
                        }))
        .collect(Collectors.toList());
  }
}
