/*
 * Builds an ordered list of resolvers once at construction, each carrying a regex, and uses it to
 * split string constants into text and matched pieces. expandAll walks a list of expressions in
 * order, replaces each string constant by the statements from expandConcatenation, and rewrites
 * later expressions that use replaced constants, dropping those that depend on a failed one.
 * expandConcatenation turns each matched piece into an expression through the resolver whose
 * pattern matches it, merges adjacent constants with ConcatenationBuilder, and joins two or more
 * pieces with String.join.
 */
package com.zalviren.fuzztest.hints;

import com.zalviren.cover.common.TemplateParser;
import com.zalviren.cover.common.template.PartKind;
import com.zalviren.cover.common.template.TemplatePart;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.utils.ExpressionRewriter;
import com.zalviren.tir.utils.ExpressionUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// Rewrites string constants so that parts matching environment-specific values (well-known
// paths, times, dates, identity hashes and system property values) are produced by
// expressions instead of literals. Values shorter than 6 characters are not replaced.
public class SystemPropertyExpander {
    /**
     * Order matters: a matched piece is handled by the first resolver whose pattern fully matches
     * it.
     */
    private List<Resolver> replacements = new ArrayList<>();

    private SystemPropertyExpander(int thresholdLength, Duration tolerance) {
        // Path properties are sorted by value length, longest first, and all URI forms come before
        // all plain file forms.
        Stream.of("user.dir", "user.home", "java.home", "java.io.tmpdir")
                .sorted(Comparator.comparingInt(p -> -System.getProperty(p).length()))
                .map(Resolver.UriPathResolver::new)
                .filter(d -> d.prefixLength >= 6)
                .forEach(replacements::add);
        Stream.of("user.dir", "user.home", "java.home", "java.io.tmpdir")
                .sorted(Comparator.comparingInt(p -> -System.getProperty(p).length()))
                .map(Resolver.FilePathResolver::new)
                .filter(d -> d.prefixLength >= 6)
                .forEach(replacements::add);
        // Time, date and identity-hash resolvers follow the paths and precede the per-property
        // resolvers; the tolerance, one hour by default, goes to the time resolver.
        replacements.add(new Resolver.TimeResolver(tolerance));
        replacements.add(new Resolver.DateResolver());
        replacements.add(new Resolver.IdentityHashResolver());

        // Each system property gets its own resolver, appended last in the order the property set
        // yields them.
        System.getProperties().stringPropertyNames().stream()
                .map(Resolver.PropertyResolver::new)
                .filter(p -> p.propertyValue.length() >= 6)
                .forEach(replacements::add);
    }

    public static SystemPropertyExpander createDefault() {
        return new SystemPropertyExpander(6, Duration.ofHours(1));
    }

    /**
     * Collects join arguments, merging runs of string constants into one constant. Appending "a",
     * "b", a call X and "c" yields three parts: "ab", X, "c".
     */
    static final class ConcatenationBuilder {
        private final ExpressionBuilder target;
        private final List<ExpressionArgument> parts = new ArrayList<>();
        private final StringBuilder pending = new StringBuilder();

        public ConcatenationBuilder(ExpressionBuilder target) {
            this.target = target;
        }

        public final void append(ExpressionArgument value) {
            TirExpression expression = value.getExpression();
            assert expression.getType().equals(ResolvedType.STRING)
                    : "Arguments of String.join should be strings";
            if (expression instanceof StringConstant) {
                String stringValue = (String) ((StringConstant) expression).getValue();
                pending.append(stringValue);
            } else {
                // Pending text is flushed before a non-constant argument so the pieces keep their
                // order.
                if (pending.length() != 0) {
                    parts.add(ExpressionArgument.of(target.stringConstant(pending.toString())));
                    pending.setLength(0);
                }
                parts.add(value);
            }
        }

        public final List<ExpressionArgument> build() {
            if (pending.length() != 0) {
                parts.add(ExpressionArgument.of(target.stringConstant(pending.toString())));
            }
            return parts;
        }
    }

    private Optional<List<TirExpression>> expandConcatenation(
            ExpressionContext assignments, StringConstant constant) {
        ResolvedType type = constant.getType();
        // Non-string or empty constants come back unchanged as the only element.
        if ((!type.isString()) || constant.isEmpty()) {
            return Optional.of(Collections.singletonList(constant));
        }

        List<TirExpression> out = new ArrayList<>();
        ExpressionBuilder eb = new ExpressionBuilder(assignments);
        String text = (String) constant.getValue();
        List<Pattern> patterns =
                this.replacements.stream().map(r -> r.pattern).collect(Collectors.toList());
        // patterns keeps the order of this.replacements, so an index in it selects the matching
        // resolver.
        List<TemplatePart> parts = TemplateParser.parse(patterns, text);
        ConcatenationBuilder cb = new ConcatenationBuilder(eb);
        for (TemplatePart p : parts) {
            // Text pieces stay literals; a matched piece goes to the first resolver, in list
            // order, whose pattern matches the whole piece. No matching pattern means the parser
            // and the patterns disagree, hence the AssertionError.
            Optional<ExpressionArgument> argument =
                    p.kind == PartKind.TEXT
                            ? Optional.of(ExpressionArgument.of(eb.stringConstant(p.text)))
                            : patterns.stream()
                                    .filter(r -> r.matcher(p.text).matches())
                                    .findFirst()
                                    .map(pattern -> this.replacements.get(patterns.indexOf(pattern)))
                                    .orElseThrow(
                                            () ->
                                                    new AssertionError(
                                                            "replaceItem separator arguments should be strings"
                                                                    + " matching property pattern"))
                                    .resolveOptional(eb, p.text);
            // A single piece its resolver cannot express abandons the whole constant, reported as
            // empty.
            if (!argument.isPresent()) {
                return Optional.empty();
            }
            cb.append(argument.get());
        }

        List<ExpressionArgument> arguments = cb.build();

        // Inject any expressions that were added by the replacement attempt.
        arguments.forEach(a -> out.addAll(a.getStatements()));
        // No pieces at all leaves the constant as it was.
        if (arguments.size() == 0) {
            return Optional.of(Collections.singletonList(constant));
        }
        // One piece needs no join, and the list holds only that argument's statements.
        if (arguments.size() == 1) {
            return Optional.of(out);
        }

        // Two or more pieces become String.join("", new String[]{...}) through the
        // join(CharSequence, CharSequence...) overload. Separator, array and call are appended in
        // that order so the call ends the list, where expandAll takes the replacement from; a
        // property match followed by "/x" gives a two-element array.
        StringConstant separator = eb.stringConstant("");
        out.add(separator);
        ArrayExpression joinArgument =
                eb.newArray(
                        ResolvedType.STRING,
                        arguments.stream().map(ExpressionArgument::getExpression).collect(Collectors.toList()));
        out.add(joinArgument);
        TirExpression joinMethod =
                eb.staticCall(
                        String.class,
                        "join",
                        "(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;",
                        new TirExpression[]{separator, joinArgument});
        out.add(joinMethod);
        return Optional.of(out);
    }

    // Expands the string constants among the given expressions in place. Returns a map from
    // each original expression to its replacement, or to null where it could not be replaced.
    public final Map<TirExpression, TirExpression> expandAll(
            ExpressionContext assignments, List<TirExpression> expressions) {
        List<TirExpression> newExpressions = new ArrayList<>();
        // Includes the original expressions in keys.
        Map<TirExpression, TirExpression> replacedExpressions = new HashMap<>();

        // Expressions must come after their subexpressions: a subexpression with no entry yet, or
        // one mapped to null, marks its parent as unreplaceable too.
        for (TirExpression expression : expressions) {
            if (expression instanceof StringConstant) {
                Optional<List<TirExpression>> expanded =
                        expandConcatenation(assignments, (StringConstant) expression);
                if (!expanded.isPresent()) {
                    replacedExpressions.put(expression, null);
                } else {
                    // The last generated expression stands for the constant, and all generated
                    // statements, it included, go into the new list.
                    TirExpression replacement =
                            expanded.get().get(expanded.get().size() - 1);
                    newExpressions.addAll(expanded.get());
                    replacedExpressions.put(expression, replacement);
                }
                continue;
            }
            List<TirExpression> subExpressions = ExpressionUtils.subExpressions(expression);
            if (subExpressions.stream()
                    .anyMatch(e -> replacedExpressions.get(e) == null)) {
                replacedExpressions.put(expression, null);
                continue;
            }

            // Every subexpression has a replacement here, so each is passed with it to
            // ExpressionRewriter.rewrite on the parent, which then maps to itself.
            subExpressions.forEach(
                    e ->
                            ExpressionRewriter.rewrite(
                                    expression, e, replacedExpressions.get(e)));
            replacedExpressions.put(expression, expression);
            newExpressions.add(expression);
        }
        // The caller's list is refilled: failed expressions are left out, and expanded constants
        // are replaced by their generated statements.
        expressions.clear();
        expressions.addAll(newExpressions);
        return replacedExpressions;
    }
}
