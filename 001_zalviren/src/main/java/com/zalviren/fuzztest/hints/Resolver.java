package com.zalviren.fuzztest.hints;

import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.cover.common.template.PartKind;
import com.zalviren.cover.common.template.TemplatePart;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Analyzes a regular expression pattern for automatic input detection.  If the input
 * matches the pattern, either generates a Java expression calculating a String
 * describing the canonical form of the input, or indicates that no input string
 * should be generated because a random string meets all the constraints.
 */
public abstract class Resolver {

    /** Builds the expressions reproducing the value, or none if a random string will do. */
    protected abstract List<TirExpression> resolve(ExpressionBuilder expr, String value);

    /** Wraps the resolved expressions, using the last one as the result. */
    public final Optional<ExpressionArgument> resolveOptional(
        ExpressionBuilder expr, String value) {
        // The list is ordered so that each expression may use earlier ones, and the last one holds
        // the value.
        List<TirExpression> expressions = resolve(expr, value);
        // An empty list means a random string already satisfies the pattern, so no argument is
        // built.
        if (expressions.size() == 0) {
            // i.e. no interesting queries, random string is fine
            return Optional.empty();
        }
        // The whole list is passed so that the setup steps come before the final expression that
        // yields the value.
        return Optional.of(new ExpressionArgument(
            expressions,
            expressions.get(expressions.size() - 1)));
    }

    /** A regular expression used to match candidate values. */
    public Pattern pattern;

    /** Matches the current value of a system property. */
    public static final class PropertyResolver extends Resolver {
        /** Name of the system property. */
        private String propertyName;

        /** Creates an analyzer for a given system property. */
        PropertyResolver(String propertyName) {
            this.propertyName = propertyName;
            // The property is read once, here, and must be set, since Pattern.quote throws on
            // null.
            this.propertyValue = System.getProperty(this.propertyName);
            // Quoting makes the pattern match only that exact text, with no regex meaning.
            this.pattern = Pattern.compile(Pattern.quote(this.propertyValue));
        }

        /** Computes an expression to get the value of the property. */
        @Override
        public final List<TirExpression> resolve(ExpressionBuilder expr, String value) {
            List<TirExpression> expressions = new ArrayList<>();
            StringConstant name = expr.stringConstant(propertyName);
            expressions.add(name);
            // The getProperty call comes last and is the result. The getProperty call reads the
            // property again when the generated code runs.
            expressions.add(
                expr.staticCall(
                    System.class,
                    "getProperty",
                    "(Ljava/lang/String;)Ljava/lang/String;",
                    new TirExpression[] {name}));
            return expressions;
        }

        /** Value of the property when this analyzer was created. */
        public final String propertyValue;
    }

    /** Matches identity hash values as printed by the default toString. */
    public static final class IdentityHashResolver extends Resolver {

        /** Creates an analyzer for an identity hash value. */
        IdentityHashResolver() {
            // Matches a word or dotted class name, '@', 2 to 8 lowercase hex digits, then end of
            // input or one character that cannot continue a name, which becomes part of the match.
            this.pattern = Pattern.compile("[\\w.]+@[0-9a-f]{2,8}(\\z|[^\\w.])");
        }

        /** Computes an expression which generates identity hash values. */
        @Override
        public final List<TirExpression> resolve(ExpressionBuilder expr, String value) {
            // Completely replaceable with random generated strings.
            return new ArrayList<>();
        }
    }

    /** Analyzes file and URI paths referencing niche locations on the file system. */
    public abstract static class PathResolver extends Resolver {
        /**
         * trailing is true when the full value ends with the separator. The returned steps follow
         * path, and the last one is the result.
         */
        abstract List<TirExpression> resolvePath(
                ExpressionBuilder expr, TirExpression path, boolean trailing);
        String propertyName;
        String separator;
        /**
         * Number of leading characters of a matched value covered by the property prefix.
         */
        int prefixLength;

        /** Rebuilds the path from the system property and its remaining components. */
        @Override
        public final List<TirExpression> resolve(ExpressionBuilder expr, String value) {
            // Drop the part of the value covered by the property prefix.
            String rest = value.substring(prefixLength);

            // Split path into components connected by separator, capture the separator.
            Pattern pattern = Pattern.compile(Pattern.quote(separator));
            // Alternating text and separator parts. For property "/tmp" and value "/tmp/a/b/",
            // rest is "/a/b/" and gives "", "/", "a", "/", "b", "/", "".
            List<TemplatePart> stringParts = new ArrayList<>();
            Matcher matcher = pattern.matcher(rest);
            int start = 0;
            while (matcher.find()) {
                stringParts.add(TemplatePart.ofText(rest.substring(start, matcher.start())));
                stringParts.add(TemplatePart.ofMarker(matcher.group()));
                start = matcher.end();
            }
            // The final text part is added even when empty, so the list always starts and ends
            // with text.
            stringParts.add(TemplatePart.ofText(rest.substring(start)));

            // After the first part, the non-empty text parts are the path components.
            List<String> parts = stringParts.stream()
                .skip(1)
                .filter(p -> (p.kind == PartKind.TEXT) && !p.value.isEmpty())
                .map(p -> p.value)
                .collect(Collectors.toList());

            // Start from the expressions reading the system property.
            List<TirExpression> expressions = new ArrayList<>();
            // The value argument is not used by PropertyResolver.resolve.
            List<TirExpression> propertyExpressions = new PropertyResolver(propertyName).resolve(
                expr,
                System.getProperty(propertyName));
            expressions.addAll(propertyExpressions);
            // The getProperty call is the first argument of Paths.get.
            TirExpression prefix = propertyExpressions.get(propertyExpressions.size() - 1);

            // Without further components the property value is the result.
            if (parts.isEmpty()) {
                // This also applies when only separators follow the prefix, and then resolvePath
                // is never called.
                return expressions;
            }

            // Each component becomes its own string constant and one element of the varargs array.
            List<TirExpression> parameters = parts.stream()
                .map(ExpressionBuilder::stringConstant)
                .collect(Collectors.toList());
            expressions.addAll(parameters);

            ArrayExpression array = expr.newArray(ResolvedType.STRING, parameters);
            expressions.add(array);

            InvocationExpression pathExpr = expr.staticCall(
                Paths.class,
                "get",
                "(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;",
                new TirExpression[] {prefix, array});
            expressions.add(pathExpr);

            // Trailing is judged on the full value, because empty components were filtered out and
            // Paths.get would not restore the separator.
            expressions.addAll(resolvePath(expr, pathExpr, value.endsWith(separator)));
            return expressions;
        }
    }

    /** Analyzes a pattern to see if file path system properties are uninteresting. */
    public static final class FilePathResolver extends PathResolver {

        public FilePathResolver(String property) {
            this.propertyName = property;
            this.separator = File.separator;
            // Normalized through Paths.get, so the prefix matches how Path.toString prints the
            // property.
            String pathSystemProperty = Paths.get(System.getProperty(this.propertyName)).toString();
            // Prefix, then any number of separator-led components of word characters and "-+.~",
            // then an optional trailing separator.
            this.pattern = Pattern.compile(
                Pattern.quote(pathSystemProperty)
                    + "(" + Pattern.quote(this.separator) + "[\\w-+.~]+)*"
                    + "(" + Pattern.quote(this.separator) + ")?");
            // rest starts at the first separator after the prefix, so the first split part is
            // empty.
            this.prefixLength = pathSystemProperty.length();
        }

        /** Computes a canonicalized string representation of the path. */
        @Override
        final List<TirExpression> resolvePath(
                ExpressionBuilder expr, TirExpression path, boolean trailing) {
            final TirExpression toString =
                expr.instanceCall(Path.class, "toString", "()Ljava/lang/String;", path, new TirExpression[0]);

            // If there is no trailing separator, this is the result.
            if (!trailing) {
                // Path.toString prints the platform's separators.
                return Collections.singletonList(toString);
            }

            // Manually add trailing separator character.
            final TirExpression separator = expr.staticFieldLoad(File.class.getName(), "separator");
            return Arrays.asList(
                toString,
                separator,
                expr.instanceCall(String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", toString,
                    new TirExpression[] {separator}));
        }
    }

    /** Analyzes a pattern to see if URI-path system properties are uninteresting. */
    public static final class UriPathResolver extends PathResolver {

        public UriPathResolver(String property) {
            this.propertyName = property;
            // toUri gives an absolute URI, which ends with '/' for an existing directory.
            String pathSystemProperty = Paths.get(System.getProperty(this.propertyName)).toUri().toString();
            this.separator = "/";
            this.pattern = Pattern.compile(
                Pattern.quote(pathSystemProperty)
                    + "[\\w-+.~]*"
                    + "(" + Pattern.quote(this.separator) + "[\\w-+.~]+)*"
                    + "(" + Pattern.quote(this.separator) + ")?");
            // Moves back one character so rest begins with the prefix's last character. When that
            // character is '/', the first split part is empty and skip(1) drops it.
            this.prefixLength = pathSystemProperty.length() - 1;
        }

        /** Computes a canonicalized string representation of the URI. */
        @Override
        final List<TirExpression> resolvePath(
                ExpressionBuilder expr, TirExpression path, boolean trailing) {
            final TirExpression getUri =
                expr.instanceCall(Path.class, "toUri", "()Ljava/net/URI;", path, new TirExpression[0]);
            final TirExpression toString =
                expr.instanceCall(URI.class, "toString", "()Ljava/lang/String;", getUri, new TirExpression[0]);

            // If there is no trailing separator, this is the result.
            if (!trailing) {
                // toUri comes first because toString reads it, and the string is the result.
                return Arrays.asList(getUri, toString);
            }

            // Manually add trailing separator character.
            final StringConstant separator = expr.stringConstant(this.separator);
            return Arrays.asList(
                getUri,
                toString,
                separator,
                expr.instanceCall(String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", toString,
                    new TirExpression[] {separator}));
        }
    }

    /** Analyzes a pattern to see if a date value lies within a day of today. */
    public static final class DateResolver extends Resolver {

        /** Creates an analyzer for a system date pattern. */
        public DateResolver() {
            // Separators '-' or '/' are optional, and month and day may have one digit, so the
            // same digits can split in several ways.
            this.pattern = Pattern.compile(
                "(?<year>[0-9]{4})[-/]?"
                    + "(?<month>[01]?[0-9])[-/]?"
                    + "(?<day>[0-3]?[0-9])");
        }

        /** Parses the value matching the search pattern as a date. */
        private Optional<LocalDate> parseDate(String value) {
            Matcher matcher = this.pattern.matcher(value);
            // Only a match of the whole value counts.
            if (!matcher.matches()) {
                return Optional.empty();
            }

            int year = Integer.parseInt(matcher.group("year"));
            int month = Integer.parseInt(matcher.group("month"));
            int day = Integer.parseInt(matcher.group("day"));

            try {
                // Out-of-range fields such as month 19 or day 39 throw DateTimeException, and the
                // value is then treated as not a date.
                return Optional.of(LocalDate.of(year, month, day));
            } catch (java.time.DateTimeException ex) {
                return Optional.empty();
            }
        }

        /** Keeps the value unless it is a date within a day of today. */
        @Override
        public final List<TirExpression> resolve(
                ExpressionBuilder expr, String value) {
            Optional<LocalDate> parsed = parseDate(value);
            LocalDate today = LocalDate.now();
            // The window runs from yesterday to tomorrow by the local clock. Any other value,
            // including text that does not parse, is kept as a literal.
            boolean isReplaceable = parsed.isPresent() && (
                today.equals(parsed.get())
                    || today.plusDays(1).equals(parsed.get())
                    || parsed.get().plusDays(1).equals(today));
            if (isReplaceable) {
                return new ArrayList<>();
            }
            return Collections.singletonList(expr.stringConstant(value));
        }
    }

    /** Analyzes a pattern to see if a time value lies within the tolerance before now. */
    public static final class TimeResolver extends Resolver {
        private Duration tolerance;

        /** Creates an analyzer for a system time pattern. */
        public TimeResolver(Duration tolerance) {
            // Approximate match; the parsed time is checked afterwards.
            this.pattern = Pattern.compile(
                "(?<hour>[0-2]?[0-9])[:]"
                    + "(?<minute>[0-5]?[0-9])"
                    + "([:](?<second>[0-5][0-9])"
                    + "([.][0-9]*)?)?");
            this.tolerance = tolerance;
        }

        /** Keeps the value unless it is a time shortly before now. */
        @Override
        public final List<TirExpression> resolve(
                ExpressionBuilder expr, String value) {
            Optional<LocalTime> parsed;
            Matcher matcher = this.pattern.matcher(value);
            if (!matcher.matches()) {
                parsed = Optional.empty();
            } else {
                // Seconds are optional, and a missing value counts as 0.
                String seconds = matcher.group("second");
                try {
                    parsed = Optional.of(LocalTime.of(
                        Integer.parseInt(matcher.group("hour")),
                        Integer.parseInt(matcher.group("minute")),
                        seconds != null ? Integer.parseInt(seconds) : 0));
                } catch (DateTimeException ex) {
                    parsed = Optional.empty();
                }
            }

            LocalTime now = LocalTime.now();
            // Both bounds are strict. With a 5-minute tolerance at 10:00:00, 09:57 is replaceable,
            // but 09:55:00 and 10:01 are kept.
            boolean replaceable = parsed.isPresent()
                && parsed.get().isBefore(now)
                && parsed.get().isAfter(now.minus(this.tolerance));

            if (replaceable) {
                return new ArrayList<>();
            }
            return Collections.singletonList(expr.stringConstant(value));
        }
    }
}
