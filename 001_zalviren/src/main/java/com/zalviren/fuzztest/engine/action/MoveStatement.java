/*
 * Builds a variant of a test in which the statement of one located step is replaced by a candidate
 * statement. apply edits a copy of the test in four steps. It finds the step's expression and
 * statement index, and makes the candidate's expression depend on it. It then rewrites the copy so
 * the candidate's expression stands in for it, and splices the candidate in at the same position.
 * Finally it returns the pruned test wrapped in a ranking.
 */
package com.zalviren.fuzztest.engine.action;

import com.zalviren.common.Equality;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.fuzztest.assertions.TirPruner;
import com.zalviren.fuzztest.engine.TestRanking;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.utils.ExpressionRewriter;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

public class MoveStatement extends StepAction {

    @SuppressWarnings("unused")
    private static final Logger logger = LogFactory.getLogger(MoveStatement.class);

    public final TargetCandidate candidate;

    public MoveStatement(
            final TestCase tir, final int testId, final int depth, final TirExpression.Step step, final TargetCandidate candidate, final int rank) {
        super(tir,testId,depth, rank, step);
        this.candidate = candidate;
    }

    @Override
    public final TestRanking apply() {
        final TestCase test = tir.copy();
        
        // Yields the matched expression and its statement index; an unknown step, or a step whose
        // expression is the test's own target, gives an empty ranking.
        final Optional<Pair<TirExpression, Integer>> found = Equality.findStep(test, step);
        
        if(!found.isPresent()) {
            return TestRanking.EMPTY;
        }
        final TirExpression source = found.get().first;
        
        if(source == test.getTarget()) {
            return TestRanking.EMPTY;
        }
        candidate.candidate.getExpression().addDependency(source);
        ExpressionRewriter.replace(test, source, candidate.candidate.getExpression());
        
        // Inserting at index+1 first keeps the index pointing at the source statement, which is
        // then removed; e.g. source at 3: the candidate goes to 4, and removing 3 moves it to 3.
        test.getBuilder().insert(test, found.get().second + 1, candidate.candidate);
        test.getStatements().remove((int)found.get().second);
        return new TestRanking(TirPruner.prune(test));
    }

    @Override
    protected final void describe(StringBuilder builder) {
        builder.append(candidate);
        super.describe(builder);
    }
    
    @Override
    public boolean equals(final Object other) {
        if(!super.equals(other)) {
            return false;
        }
        return candidate.equals(((MoveStatement)other).candidate);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), candidate.hashCode());
    }
}
