/*
 * Models stubbing a mocked method: the mock and the values its matchers and actions use are kept
 * as operands, while the matchers and actions also point at those same values. When copy or
 * replaceOperand runs, mapValues rebuilds the matchers and actions so both views stay in step. The
 * mocked method alone forms the key data.
 */
package com.zalviren.tir.ast.mocks;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.SideEffectExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.ast.core.mocking.EqualsArgMatcher;
import com.zalviren.tir.ast.core.mocking.MatcherExpression;
import com.zalviren.tir.ast.core.mocking.MockAction;
import com.zalviren.tir.ast.core.mocking.ReturnAction;
import com.zalviren.tir.ast.core.mocking.ThrowAction;
import com.zalviren.tir.types.ExecutableInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@code when(mock.method(matchers)).then(actions)}; the mock is null for a static method. The
 * values the matchers and actions use are operands after the mock.
 */
public class MockSetupExpression extends TirStatement implements SideEffectExpression {
    private final ExecutableInstance mockedMethod;
    /**
     * This field is not final because mapValues swaps in new lists rather than editing these.
     */
    private List<MatcherExpression> matchers;
    private List<MockAction> actions;

    public MockSetupExpression(final ExecutableInstance mockedMethod, final TirExpression mock,
                               final List<? extends MatcherExpression> matchers,
                               final List<? extends MockAction> actions) {
        // operands is static because it runs before the object exists.
        super(operands(mock, matchers, actions));
        this.mockedMethod = mockedMethod;
        this.matchers = new ArrayList<>(matchers);
        this.actions = new ArrayList<>(actions);
    }

    /**
     * The layout is the mock, then each EqualsArgMatcher argument in matcher order, then each
     * non-null ReturnAction value and each ThrowAction value in action order; type matchers and
     * the other actions add nothing. For example, matchers [equals(a), type(T)] and actions
     * [return(b), doNothing] give [mock, a, b].
     */
    private static List<TirExpression> operands(final TirExpression mock, final List<? extends MatcherExpression> matchers,
                                                final List<? extends MockAction> actions) {
        final List<TirExpression> all = new ArrayList<>();
        all.add(mock);
        for (final MatcherExpression matcher : matchers) {
            if (matcher instanceof EqualsArgMatcher) {
                all.add(((EqualsArgMatcher) matcher).argument);
            }
        }
        for (final MockAction action : actions) {
            if (action instanceof ReturnAction && ((ReturnAction) action).value != null) {
                all.add(((ReturnAction) action).value);
            } else if (action instanceof ThrowAction) {
                all.add(((ThrowAction) action).value);
            }
        }
        return all;
    }

    @Override
    public <R> R accept(final TirVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ExpressionKind getKind() {
        return ExpressionKind.mockSetup;
    }

    public ExecutableInstance getMockedMethod() {
        return mockedMethod;
    }

    /** Null for a static method. */
    public TirExpression getMock() {
        return operand(0);
    }

    public void setMockedInstance(final TirExpression mock) {
        // Only operand 0 changes; matchers and actions never refer to the mock, so they need no
        // remapping.
        setOperand(0, mock);
    }

    public List<MatcherExpression> getArgumentMatchers() {
        // The view wraps the current list; after mapValues replaces that list, a view taken
        // earlier still shows the old matchers.
        return Collections.unmodifiableList(matchers);
    }

    public List<MockAction> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    protected Object keyData() {
        // Matchers and actions are not part of the key data.
        return mockedMethod;
    }

    @Override
    public TirExpression copy(final Map<TirExpression, TirExpression> copies) {
        final MockSetupExpression copy = (MockSetupExpression) super.copy(copies);
        // This points the copy's matchers and actions at the copies mapped in copies; a value with
        // no entry is kept as is.
        copy.mapValues(copies);
        return copy;
    }

    @Override
    public void replaceOperand(final TirExpression old, final TirExpression replacement) {
        super.replaceOperand(old, replacement);
        // Map.of rejects null, so neither old nor replacement may be null here.
        mapValues(Map.of(old, replacement));
    }

    /** Points the matchers and actions at the values mapped through {@code copies}. */
    private void mapValues(final Map<TirExpression, TirExpression> copies) {
        final List<MatcherExpression> mappedMatchers = new ArrayList<>();
        for (final MatcherExpression matcher : matchers) {
            // Matcher fields are final, so a mapped matcher is a new object; other matcher kinds
            // are shared as is.
            mappedMatchers.add(matcher instanceof EqualsArgMatcher
                    ? new EqualsArgMatcher(copies.getOrDefault(((EqualsArgMatcher) matcher).argument,
                    ((EqualsArgMatcher) matcher).argument))
                    : matcher);
        }
        final List<MockAction> mappedActions = new ArrayList<>();
        for (final MockAction action : actions) {
            if (action instanceof ReturnAction && ((ReturnAction) action).value != null) {
                final TirExpression value = ((ReturnAction) action).value;
                mappedActions.add(new ReturnAction(copies.getOrDefault(value, value)));
            } else if (action instanceof ThrowAction) {
                final TirExpression value = ((ThrowAction) action).value;
                mappedActions.add(new ThrowAction(copies.getOrDefault(value, value)));
            } else {
                // This keeps a ReturnAction with a null value unchanged, matching operands, which
                // also skips it.
                mappedActions.add(action);
            }
        }
        matchers = mappedMatchers;
        actions = mappedActions;
    }
}
