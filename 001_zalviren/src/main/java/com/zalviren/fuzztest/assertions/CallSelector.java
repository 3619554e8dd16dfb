package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.util.Casts;
import com.zalviren.tir.ExpressionVisitor;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.assertions.ExceptionAssertion;
import com.zalviren.tir.ast.assertions.AssertSame;
import com.zalviren.tir.ast.assertions.AssertInstanceOf;
import com.zalviren.tir.ast.assertions.ArrayAssertion;
import com.zalviren.tir.ast.core.BinaryExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The {@code CallSelector} class is an implementation of the {@link Planner} interface
 * that selects which candidate assertions on the effects of a call are kept.
 *
 * @see Planner
 *
 */
public class CallSelector implements Planner {

  /**
   * Generic logger object.
   *
   */
  private final Logger logger = LogFactory.getLog(CallSelector.class.getName() + ":" + hashCode());

  /**
   * Maximum graph depth explored.
   *
   */
  private final int maxDepth;

  /**
   * Maximum access position explored.
   *
   */
  private final int maxAccesses;

  /**
   * Budget that is shared out by depth when scoring snapshots.
   *
   */
  private final int budget;

  /**
   * Maximum number of implementations we allow for a required type.
   *
   */
  private final int maxOverloads;

  /**
   * Specifies whether the selector is permitted to explore "last resort" possibilities.
   *
   */
  private final boolean lastResortEnabled;

  /**
   * Allow deferred entries to be selected when the call target is a reference expression.
   *
   */
  private final boolean constructorFallbackEnabled;

  /**
   * Flag indicating that the planner has been initialised.
   *
   */
  private boolean prepared = false;

  /**
   * Flag indicating that the selection has already been made.
   *
   */
  private boolean selectionStarted = false;

  /**
   * Flag indicating that we have seen a comparison with a primitive or null constant.
   *
   */
  private boolean primitiveComparisonSeen = false;

  /**
   * Specifies the expected type of root call.
   *
   */
  private InputKind mode = Planner.InputKind.FOR_RETURN_VALUE;

  /**
   * Number of candidates explored
   */
  private int exploredCount;

  /**
   * Set of selected targets.
   *
   */
  private Set<TirExpression> selected = new HashSet<>();

  /**
   * Candidate entries that cover accesses of the call.
   *
   */
  private List<Entry> entries = new ArrayList<>();

  /**
   * Entry for a field check found for the return value.
   *
   */
  private Entry receiverEntry;

  /**
   * Entry for a comparison with a constant found for the return value.
   *
   */
  private Entry primaryEntry;

  /**
   * Object check found for the return value.
   *
   */
  private AssertInstanceOf resultDefinition;

  /**
   * Candidate entries whose selection is deferred.
   *
   */
  private List<Entry> deferredEntries = new ArrayList<>();

  /**
   * Reasons for discarding candidates.
   *
   */
  public enum Reason {

    /** Execution failure */
    E_FAILURE,

    /** Another expression covers the same accesses */
    E_OTHER_COVERED,

    /** Last resort possibility */
    E_LAST_RESORT,

    /** Discarded by preference */
    E_OTHER;

  }

  /**
   * Creates a new {@code CallSelector} object using the specified limits.
   *
   */
  private CallSelector(
      int maxDepth,
      int maxAccesses,
      int budget,
      int maxOverloads,
      boolean lastResortEnabled,
      boolean constructorFallbackEnabled) {
    super();
    this.maxDepth = maxDepth;
    this.maxAccesses = maxAccesses;
    this.budget = budget;
    this.maxOverloads = maxOverloads;
    this.lastResortEnabled = lastResortEnabled;
    this.constructorFallbackEnabled = constructorFallbackEnabled;
  }

  /**
   * Creates a new {@code CallSelector} instance without limits.
   *
   */
  public CallSelector() {
    // With an unbounded budget, score is Integer.MAX_VALUE divided by depth.
    this(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, true, true);
  }

  /**
   * Creates a new {@code CallSelector} instance with the default limits.
   *
   * @return The created call-check planner object.
   *
   */
  public static CallSelector createDefault() {
    // Defaults: depth 10, accesses 50, budget 10, at most 5 implementations, last resort off,
    // constructor fallback on.
    return new CallSelector(10, 50, 10, 5, false, true);
  }

  /**
   * Annotates the specified expression with the reason it was discarded.
   *
   */
  private void annotateWithReason(TirExpression expr, Reason reason) {
    assert expr.getKind().isAssert();
    assert expr.getKind().isAssert();
    NameExtractor extractor = new NameExtractor();
    expr.accept(extractor);
    // The message has the form "REASON: name". The name is empty for checks without one.
    String message = reason.toString() + ": " + extractor.name();
    assert expr.getKind().isAssert();
    expr.accept(new MessageAnnotator(message));
  }

  @Override
  final public void addTarget(Target t) {
    // addTarget must be called exactly once. It opens the prepared gate that every other planner
    // method asserts.
    assert !prepared;
    prepared = true;

    final InvocationExpression call = t.getTarget();
    call.getExecutable();
    call.getType();
    t.getAccesses();
  }

  /**
   * Selects the mode used to derive assertions.
   *
   */
  @Override
  final public void setMode(InputKind mode) {
    // The mode applies only to accesses recorded after this call. Entries keep the mode they were
    // created with.
    assert prepared;
    this.mode = mode;
  }

  @Override
  final public boolean isRelevant(Method method, Snapshot snapshot, Target target) {
    assert prepared;
    // The depth and position limits are strict: with the default maxDepth of 10, snapshots of
    // depth 10 are rejected. Throwable.getStackTrace is never explored.
    if (!(snapshot.getDepth() < maxDepth
        && target.getPosition() < maxAccesses
        && !(method.getDeclaringClass().getName().equals("java.lang.Throwable")
            && method.getName().equals("getStackTrace")))) {
      return false;
    }
    int position = target.getPosition();
    int containerDepth = snapshot.getContainerDepth();
    int depth = snapshot.getDepth();
    Set<Access> accesses = snapshot.getAccesses();
    assert depth > 0 && depth <= maxDepth && accesses != null
        && target.getAccesses() != null && containerDepth <= position;
    snapshot.getParent();
    assert snapshot.getValue() != null
        && snapshot.getNode() != null
        && snapshot.getReturnType() != null;
    return true;
  }

  @Override
  final public void recordAccess(
      TirExpression expr,
      Snapshot snapshot,
      Target target) {
    assert prepared;
    int depth = snapshot.getDepth();
    if (depth <= maxDepth) {
      Set<Access> accesses = snapshot.getAccesses();
      assert snapshot.getReturnType() != null; // must not be void
      TirExpression node = snapshot.getNode();
      if (node instanceof InvocationExpression) {
        ((InvocationExpression) node).getExecutable();
      }
      int containerDepth = snapshot.getContainerDepth();
      assert depth > 0 && depth <= maxDepth && accesses != null
          && target.getAccesses() != null && containerDepth <= target.getPosition();
      snapshot.getParent();

      exploredCount++;

      // Exception checks bypass ranking and are selected immediately.
      if (expr instanceof ExceptionAssertion) {
        assert depth == 1; // should return a value
        selected.add(expr);
        return;
      }

      // comparisons against BigDecimal/BigInteger calls are only kept for toString()
      Optional<Boolean> toStringCheck;
      // In return-value mode, a comparison whose right side calls a BigDecimal or BigInteger
      // method is kept only for toString and dropped for any other method. Either way it returns
      // early. Any other expression yields an empty result and falls through.
      if (mode != InputKind.FOR_RETURN_VALUE) {
        toStringCheck = Optional.empty();
      } else {
        List<Class<?>> bigNumberTypes = Arrays.asList(BigDecimal.class, BigInteger.class);
        toStringCheck = Casts.tryCast(expr, AssertEquals.class)
            .map(BinaryExpression::getActual)
            .flatMap(Casts.tryCastTo(MethodCallExpression.class))
            .map(InvocationExpression::getExecutable)
            .filter(m -> bigNumberTypes.contains(m.getDeclaringType().toClass()))
            .map(m -> m.getName().equals("toString"));
      }
      if (toStringCheck.isPresent()) {
        if (toStringCheck.get()) {
          selected.add(expr);
        }
        return;
      }

      // only accesses on actual objects are considered
      Set<Access> receivers = snapshot.getAccesses()
                                .stream()
                                .filter(x -> x.obj != null)
                                .collect(Collectors.toSet());

      Set<Access> callAccesses = target.getAccesses()
                           .stream()
                           .filter(x -> x.obj != null)
                           .collect(Collectors.toSet());

      // This is the set of accesses shared by the call and the snapshot, restricted to non-null
      // objects.
      Set<Access> sharedAccesses = new HashSet<Access>(callAccesses);
      sharedAccesses.retainAll(receivers);

      // Checks below depth one are always recorded. At depth one the finder returns false when it
      // has consumed the check itself. Checks sharing no access with the call are deferred rather
      // than ranked.
      if (depth != 1 || expr.accept(new ConditionFinder(receivers, sharedAccesses, snapshot.getValue()))) {
        if (sharedAccesses.isEmpty()) {
          // defer the inclusion of the statement
          deferredEntries.add(new Entry(expr, receivers, depth, mode));
        } else {
          // The shared accesses become each collected entry's matched set.
          expr.accept(new EntryCollector(receivers, callAccesses, sharedAccesses, depth));
        }
      }
    }
  }

  private Set<TirExpression> selectTargets(Target calls, Set<TirExpression> failed) {

    // 1) Discard candidates that failed on execution

    for (TirExpression t : failed) {

      annotateWithReason(t, Reason.E_FAILURE);
    }
    // Failed checks are annotated first, then removed so none of them can survive in the result.
    selected.removeAll(failed);

    Set<Access> matched = new HashSet<>();

    // A field check on the return value takes precedence. It and a constant comparison are
    // expected never to coexist.
    if (receiverEntry != null) {
      assert primaryEntry == null; // an entry for a return value must not be present

      // 2a) A field check was found for the return value: select it
      selected.add(receiverEntry.target());
      Object receiverValue = receiverEntry.value();

      // Objects are compared by identity, not equals. If the call never touches the field check's
      // value, return-value entries are dropped and the field check stands alone.
      if (!calls
            .getAccesses()
            .stream()
            .anyMatch(x -> (receiverValue == x.obj))) {

        // remove any direct entries for return value as the value is not accessed by the call
        entries.removeIf(x -> x.scope() == InputKind.FOR_RETURN_VALUE);
      }
    } else if (primaryEntry != null) {
      // 2b) A comparison with a constant was found for the return value: select it
      selected.add(primaryEntry.target());
      // Seeding the matched set with the comparison's accesses means later entries that cover only
      // those accesses are annotated as covered instead of selected.
      matched.addAll(primaryEntry.matchedAccesses());

      // remove any direct entries for return value as we have already selected one
      entries.removeIf(x -> x.scope() == InputKind.FOR_RETURN_VALUE);
    }
    // Ascending order puts comparison and exception checks first, then property, field and object
    // checks; ties go to fewer shared accesses, then fewer snapshot accesses. The loop below is
    // greedy, so this order decides which entry wins when two cover the same accesses.
    Collections.sort(entries);

    // 3) Consider all extracted entries
    int skipCount = 0;
    for (Entry e : entries) {

      TirExpression t = e.target();

      // skip any that has been discarded by execution
      if (failed.contains(t)) {
        skipCount++;
      } else if (matched.addAll(e.matchedAccesses())) {
        selected.add(t);
      } else {

        annotateWithReason(t, Reason.E_OTHER_COVERED);
      }
    }

    // 4) Fall back to the object check found for the return value

    if (selected.isEmpty()
        && resultDefinition != null) {

      selected.add(resultDefinition);
    }

    // 5) Fall back to the deferred entries

    boolean annotateDeferred = true;
    skipCount = 0;
    if (selected.isEmpty()) {

      TirExpression targetCall = calls.getTarget();

      if (targetCall instanceof ReferenceExpression) {

        // select all deferred entries of the smallest depth
        if (constructorFallbackEnabled) {

          annotateDeferred = false;
          if (!deferredEntries.isEmpty()) {

            // Every deferred entry sharing the smallest depth is selected. For example, depths 1,
            // 1, 2 select the first two.
            deferredEntries.sort(new DepthComparator());

            int d = deferredEntries.get(0).depth();
            Iterator<Entry> it = deferredEntries.iterator();
            while (it.hasNext()) {

              Entry e = it.next();
              if (e.depth() != d) {
                break;
              }
              // skip any that has been discarded by execution
              if (failed.contains(e.target())) {
                skipCount++;
              } else {
                selected.add(e.target());
              }
            }
          }
        }
      } else if (lastResortEnabled) {

        annotateDeferred = false;

        // Natural entry order is used here, so only the first non-failed entry is selected and the
        // rest are annotated.
        Collections.sort(deferredEntries);

        boolean lastResortSelected = false;
        for (Entry e : deferredEntries) {

          TirExpression t = e.target();
          if (failed.contains(t)) {
            skipCount++;
          } else if (lastResortSelected) {

            annotateWithReason(t, Reason.E_LAST_RESORT);
          } else {
            selected.add(t);
            lastResortSelected = true;
          }
        }
      }
    }
    if (annotateDeferred) {
      for (Entry e : deferredEntries) {

        TirExpression t = e.target();

        // skip any that has been discarded by execution
        if (failed.contains(t)) {
          skipCount++;
        } else {

          annotateWithReason(t, Reason.E_LAST_RESORT);
        }
      }
    }
    return selected;
  }

  @Override
  final public Set<TirExpression> expand(Target calls, Set<TirExpression> failed) {
    assert prepared;
    assert !selectionStarted;
    // Selection runs once per planner, since selected and the entry lists are consumed and
    // mutated.
    this.selectionStarted = true;

    return selectTargets(calls, failed);
  }

  @Override
  final public int score(Snapshot snapshot) {
    assert snapshot.getDepth() > 0;
    // The budget is divided by depth with a floor of one. For example, budget 10 gives 10 at depth
    // 1, 3 at depth 3 and 1 at depth 20.
    return Math.max(1, budget / snapshot.getDepth());
  }

  @Override
  final public boolean matches(ResolvedType required, Target calls) {

    // A required type qualifies only while the indexer finds no more implementations than
    // maxOverloads, so with the default of 5, six implementations reject it.
    int count = calls.getIndexer().lookup(required.toClass().getName()).size();
    return count <= maxOverloads;
  }

  /**
   * Records the visited expression as a candidate entry.
   */
  final class EntryCollector extends ExpressionVisitor<Void> {

    /**
     * Accesses of the snapshot.
     */
    private Set<Access> receivers;

    /**
     * Contains accesses that match against the return value.
     */
    private Set<Access> sharedAccesses;

    /**
     * Graph depth of the snapshot.
     */
    private int depth;

    EntryCollector(Set<Access> receivers, Set<Access> callAccesses, Set<Access> sharedAccesses,
        int depth) {
      super();
      this.receivers = receivers;
      this.sharedAccesses = sharedAccesses;
      this.depth = depth;

    }

    public Void visit(AssertSame v) {
      entries.add(new Entry(v, receivers, sharedAccesses, depth, mode));

      return null;
    }
    public Void visit(AssertInstanceOf v) {

      Entry e = new Entry(v, receivers, sharedAccesses, depth, mode);
      // Object checks on java.util types are deferred rather than ranked with the other entries.
      if (!v.getExpectedType().getName().startsWith("java.util.")) {
        entries.add(e);
      } else {
        deferredEntries.add(e);
      }
      return null;
    }

    public Void visit(AssertEquals v) {

      entries.add(new Entry(v, receivers, sharedAccesses, depth, mode));
      return null;
    }

    public Void visit(ArrayAssertion v) {
      entries.add(new Entry(v, receivers, sharedAccesses, depth, mode));
      return null;
    }

    protected Void visitOther(TirExpression v) {
      assert false;
      return null;
    }
  }

  /**
   * Decides whether the visited expression of depth one is recorded as a candidate entry.
   */
  final class ConditionFinder extends ExpressionVisitor<Boolean> {

    /**
     * Accesses of the snapshot.
     */
    private Set<Access> receivers;

    /**
     * Contains accesses that match against the return value.
     */
    private Set<Access> sharedAccesses;

    private Object receiverValue;

    ConditionFinder(Set<Access> receivers, Set<Access> sharedAccesses, Object receiverValue) {
      super();
      this.receivers = receivers;
      this.sharedAccesses = sharedAccesses;
      this.receiverValue = receiverValue;
    }

    public Boolean visit(AssertSame v) {
      if (mode == InputKind.FOR_RETURN_VALUE) {
        // Each depth-one field check in return-value mode overwrites the previous receiver entry,
        // carrying the snapshot value for the identity test in selectTargets.
        receiverEntry = new Entry(v, receiverValue);
        // handled here; no entry is recorded
        return false;
      }
      return true;
    }
    public Boolean visit(AssertInstanceOf v) {

      if (mode == InputKind.FOR_RETURN_VALUE) {

        // The last object check seen is kept only as a fallback for when nothing else is selected.
        resultDefinition = v;
        // handled here; no entry is recorded
        return false;
      }
      return true;
    }

    public Boolean visit(AssertEquals v) {
      TirExpression expected = v.getExpected();
      TirExpression actual = v.getActual();
      if (expected instanceof StringConstant) {
        StringConstant c = (StringConstant) expected;
        if (mode == InputKind.FOR_RETURN_VALUE) {
          // A comparison with a primitive or null constant is selected at once unless negated.
          // Negated ones return true and are recorded as ordinary entries.
          if (c.getType().isPrimitive() || c.isNull()) {

            // After the first primitive or null comparison, later ones are expected to compare a
            // field access or a method call.
            assert !primitiveComparisonSeen
                || (actual instanceof FieldAccess || actual instanceof MethodCallExpression);

            primitiveComparisonSeen = true;
            if (!v.isNegated()) {
              selected.add(v);
              // handled here; no entry is recorded
              return false;
            }
          } else if (!v.isNegated()) {
            // A later non-negated constant comparison replaces an earlier one. Only the last
            // becomes the primary entry.
            primaryEntry = new Entry(v, receivers, sharedAccesses, 1, InputKind.FOR_RETURN_VALUE);
            // handled here; no entry is recorded
            return false;
          }
        } else if (mode == InputKind.FOR_ARGUMENT) {
          // In argument mode, comparisons against null are annotated and never recorded.
          if (c.isNull()) {
            annotateWithReason(v, Reason.E_OTHER);
            // discarded; no entry is recorded
            return false;
          }
        }
      }
      return true;
    }

    public Boolean visit(ArrayAssertion v) {
      return true;
    }

    protected Boolean visitOther(TirExpression v) {
      assert false;
      return true;
    }
  }

  /**
   * Extracts the name of a check.
   */
  static final class NameExtractor extends ExpressionVisitor<Void> {

    private String name;

    public String name() {
      return name;
    }

    @Override
    public Void visit(AssertSame v) {
      name = v.getMessage();

      return null;
    }

    @Override
    public Void visit(AssertInstanceOf v) {
      name = v.getMessage();

      return null;
    }

    @Override
    public Void visit(AssertEquals v) {
      name = v.getMessage();

      return null;
    }

    @Override
    public Void visit(ArrayAssertion v) {
      name = v.getMessage();

      return null;
    }

    @Override
    protected Void visitOther(TirExpression v) {
      // An empty name leaves the message ending in ": ".
      this.name = "";

      return null;
    }
  }

  /**
   * Attaches a message to a check.
   */
  static final class MessageAnnotator extends ExpressionVisitor<Void> {

    private String message;

    MessageAnnotator(String message) {
      this.message = message;
    }

    @Override
    public Void visit(AssertSame v) {
      v.setComment(message);

      return null;
    }

    @Override
    public Void visit(AssertInstanceOf v) {
      v.setComment(message);

      return null;
    }

    @Override
    public Void visit(AssertEquals v) {
      v.setComment(message);

      return null;
    }

    @Override
    public Void visit(ArrayAssertion v) {
      v.setComment(message);

      return null;
    }

    @Override
    protected Void visitOther(TirExpression v) {
      return null;
    }
  }

  /**
   * Compares its two snapshots based on their respective depths.
   *
   * @param sn1 The first snapshot to compare
   * @param sn2 The second snapshot to compare
   * @return int
   */
  @Override
  public int compare(Snapshot sn1, Snapshot sn2) {
    // Snapshots are ordered by ascending depth.
    if (sn1.getDepth() < sn2.getDepth()) {
      return -1;
    }
    if (sn1.getDepth() > sn2.getDepth()) {
      return +1;
    }
    return 0;
  }

  /**
   * A candidate expression together with the accesses it covers.
   *
   */
  static final class Entry implements Comparable {

    /** The candidate expression. */
    private final TirExpression target;

    /** The accesses of the snapshot. */
    private final Set<Access> receiverAccesses;

    /** The accesses shared with the call. */
    private final Set<Access> matchedAccesses;

    /**
     * The graph depth of the snapshot.
     *
     */
    private final int depth;

    /**
     * The mode the entry was recorded in.
     *
     */
    private InputKind scope;

    /**
     * used on receivers and return values
     */
    private Object value;

    /**
     * Creates an entry for a receiver value.
     */
    public Entry(TirExpression target, Object value) {
      this.target = target;
      this.receiverAccesses = new HashSet<>();
      this.matchedAccesses = new HashSet<>();
      this.depth = 1;
      this.scope = InputKind.FOR_RETURN_VALUE;
      this.value = value;
    }

    /**
     * Parameterized constructor.
     *
     */
    public Entry(
        TirExpression target,
        Set<Access> receiverAccesses,
        Set<Access> matchedAccesses,
        int depth,
        InputKind scope) {
      this.target = target;
      this.receiverAccesses = receiverAccesses;
      this.matchedAccesses = matchedAccesses;
      this.depth = depth;
      this.scope = scope;

      value = null;
    }

    /**
     * Parameterized constructor for deferred entries.
     *
     */
    public Entry(TirExpression target, Set<Access> receiverAccesses, int depth, InputKind scope) {
      this.target = target;
      this.receiverAccesses = receiverAccesses;
      // Deferred entries start with no matched accesses because they share none with the call.
      this.matchedAccesses = new HashSet<>();
      this.depth = depth;
      this.scope = scope;

      value = null;
    }

    public TirExpression target() {
      return target;
    }

    public Set<Access> matchedAccesses() {
      return matchedAccesses;
    }

    public Set<Access> receiverAccesses() {
      return receiverAccesses;
    }

    public int depth() {
      return depth;
    }

    public InputKind scope() {
      return scope;
    }

    public Object value() {
      return value;
    }

    @Override
    public int compareTo(Object o1) {
      Entry e2 = (Entry) o1;
      return (new EntryComparator()).compareEntries(this, e2);
    }
  }

  /**
   * Orders entries by depth.
   *
   */
  static final class DepthComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      Entry e1 = (Entry) o1;
      Entry e2 = (Entry) o2;

      // Depths are asserted positive, so this difference cannot overflow.
      return e1.depth() - e2.depth();
    }
  }

  /**
   * Orders entries by the kind of their expression, then by the sizes of their access sets.
   *
   */
  static final class EntryComparator implements Comparator {

    private static int typeLevel(TirExpression expr) {
      if (expr instanceof AssertInstanceOf) {
        return 3;
      }
      if (expr instanceof AssertSame) {
        return 2;
      }
      if (expr instanceof ArrayAssertion) {
        return 1;
      }
      assert expr instanceof AssertEquals
          || expr instanceof ExceptionAssertion;

      return 0;
    }

    public int compareEntries(Entry e1, Entry e2) {

      // compare the nature of the two entry expressions
      int result = typeLevel(e1.target()) - typeLevel(e2.target());
      if (result != 0) {
        return result;
      }

      // heuristic: by checking the size of the accesses shared with the call
      Set<Access> matched1 = e1.matchedAccesses();
      Set<Access> matched2 = e2.matchedAccesses();
      result = matched1.size() - matched2.size();
      if (result != 0) {
        return result;
      }

      // heuristic: by checking the size of the accesses of the snapshot
      Set<Access> receivers1 = e1.receiverAccesses();
      Set<Access> receivers2 = e2.receiverAccesses();
      return (receivers1.size() - receivers2.size());
    }

    @Override
    public int compare(Object o1, Object o2) {
      Entry e1 = (Entry) o1;
      Entry e2 = (Entry) o2;

      return compareEntries(e1, e2);
    }
  }
}
