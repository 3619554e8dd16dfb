/*
 * Builds ErrorInfo values for each kind of failure. Each value pairs a fixed code from CODES with
 * message, detail and hint texts read from the errors resource bundle. A public factory names a
 * section such as "timeout": lookupCode maps that section to its code, and lookupMessage reads
 * "section.message", "section.detail" and "section.hint". Most factories fill the detail template
 * with their arguments through MessageFormat and pass the result to withDetail or withCause, and
 * withCause also keeps a Throwable. A few build ErrorInfo directly because their argument belongs
 * in the message or the hint instead.
 */
package com.zalviren.fuzztest.errors;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorFactory.class);
    /**
     * Maps each section name to the code stored in ErrorInfo. A section used by a factory needs an
     * entry here as well as matching keys in the bundle.
     */
    private static final HashMap<String, String> CODES =
            new HashMap<String, String>() {
                {
                    put("success", "R000");
                    put("not_callable_from_package", "R001");
                    put("constructor_no_observers", "R002");
                    put("method_no_observers", "R003");
                    put("no_meaningful_assertions", "R004");
                    put("cannot_load_class", "R005");
                    put("reflection_operation_failure", "E005");
                    put("static_initializer_failed", "R006");
                    put("no_accessible_constructors", "R007");
                    put("instantiation_failed", "R008");
                    put("unrecoverable_runtime", "E009");
                    put("timeout", "R010");
                    put("sandboxing_violation", "R011");
                    put("user_code_failed", "R012");
                    put("non_throwing_inputs", "R013");
                    put("missing_dependency", "R014");
                    put("test_replay_failed", "R015");
                    put("class_version_mismatch", "R016");
                    put("only_exception_tests", "R017");
                    put("cannot_extract_init_sequence", "R018");
                    put("recording_doesnt_cover_method", "R019");
                    put("no_tests_found", "R020");
                }
            };
    private static final String NEWLINE = System.lineSeparator();
    private static final DecimalFormat time2hours = new DecimalFormat("#.000");

    /**
     * Static fields initialise in textual order, so the bundle must stay declared above the fields
     * below that read it through lookupMessage. If it were moved below them, class initialisation
     * would fail with a NullPointerException.
     */
    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("com.zalviren.fuzztest.errors.errors");

    /**
     * Shared texts from the bundle's "common" section, appended to or substituted into the details
     * of several sections.
     */
    private static final String observersDefinition =
            lookupMessage("common", "observers_definition");
    private static final String rootPackageMessage = lookupMessage("common", "root_package");
    private static final String stackTraceUnavailable =
            lookupMessage("common", "stack_trace_unavailable");
    private static final String classpathName = lookupMessage("common", "classpath_name");

    /**
     * Builds the bundle key as section, a dot, then key: ("timeout", "hint") reads "timeout.hint".
     * ResourceBundle.getString throws MissingResourceException when the key is absent.
     */
    private static String lookupMessage(final String section, final String key) {
        return MESSAGES.getString(MessageFormat.format("{0}.{1}", section, key));
    }

    /**
     * Returns the registered code, so "timeout" gives "R010". For an unknown section the assert
     * fails only when assertions are enabled; otherwise null is returned.
     */
    private static String lookupCode(final String key) {
        final String code = CODES.get(key);
        assert code != null;
        return code;
    }

    /**
     * Common shape with no cause: code, message and hint come from the section, and only the
     * details come from the caller.
     */
    private static ErrorInfo withDetail(final String section, final String details) {
        return new ErrorInfo(
                lookupCode(section),
                lookupMessage(section, "message"),
                details,
                lookupMessage(section, "hint"),
                null);
    }

    /**
     * Same shape as withDetail but also records a cause, which may be null.
     */
    private static ErrorInfo withCause(
            final String section, final String details, final Throwable cause) {
        return new ErrorInfo(
                lookupCode(section),
                lookupMessage(section, "message"),
                details,
                lookupMessage(section, "hint"),
                cause);
    }

    /**
     * The detail text is taken as it stands from the bundle, since success has no arguments to
     * format.
     */
    public static ErrorInfo success() {
        return new ErrorInfo(
                lookupCode("success"),
                lookupMessage("success", "message"),
                lookupMessage("success", "detail"),
                lookupMessage("success", "hint"),
                null);
    }

    /**
     * Formats the detail template with the Class object itself, so MessageFormat renders its
     * toString, for example "class a.b.C". The observers definition is then appended after a
     * single space.
     */
    public static ErrorInfo constructorNoObservers(final Class<?> clazz) {
        return withDetail(
                "constructor_no_observers",
                MessageFormat.format(
                        "{0} {1}",
                        MessageFormat.format(
                                lookupMessage("constructor_no_observers", "detail"), clazz),
                        observersDefinition));
    }

    public static ErrorInfo methodNoObservers(final String methodName) {
        return withDetail(
                "method_no_observers",
                MessageFormat.format(
                        "{0} {1}",
                        MessageFormat.format(
                                lookupMessage("method_no_observers", "detail"), methodName),
                        observersDefinition));
    }

    /**
     * Takes no arguments: the bundle detail and the observers definition are joined with one
     * space.
     */
    public static ErrorInfo noMeaningfulAssertions() {
        return withDetail(
                "no_meaningful_assertions",
                MessageFormat.format(
                        "{0} {1}",
                        lookupMessage("no_meaningful_assertions", "detail"), observersDefinition));
    }

    public static ErrorInfo cannotLoadClass(final String message, final Throwable exc) {
        return withCause(
                "cannot_load_class",
                MessageFormat.format(lookupMessage("cannot_load_class", "detail"), message),
                exc);
    }

    public static ErrorInfo reflectionOperationFailure(final String message, final Throwable exc) {
        return withCause(
                "reflection_operation_failure",
                MessageFormat.format(
                        lookupMessage("reflection_operation_failure", "detail"), message),
                exc);
    }

    /**
     * Fills the detail template's two placeholders with the top stack frame and the message of the
     * exception wrapped by an ExceptionInInitializerError.
     */
    public static ErrorInfo staticInitializerFailed(final Throwable exc) {
        String stackFrame = "";
        String exceptionMessage = "";
        // Any other Throwable leaves both placeholders as empty strings.
        if (exc instanceof ExceptionInInitializerError) {
            final ExceptionInInitializerError error = (ExceptionInInitializerError) exc;
            // Index 0 is the frame where the static initializer threw. With no wrapped exception
            // or an empty trace, the empty strings are kept.
            if (error.getException() != null
                    && error.getException().getStackTrace().length > 0) {
                stackFrame = error.getException().getStackTrace()[0].toString();
                exceptionMessage = error.getException().getMessage();
            }
        }
        return withCause(
                "static_initializer_failed",
                MessageFormat.format(
                        lookupMessage("static_initializer_failed", "detail"),
                        stackFrame,
                        exceptionMessage),
                exc);
    }

    /**
     * Uses getName, so the class appears as "a.b.C" without the "class " prefix that toString
     * would add.
     */
    public static ErrorInfo noAccessibleConstructors(final Class<?> clazz) {
        return withDetail(
                "no_accessible_constructors",
                MessageFormat.format(
                        lookupMessage("no_accessible_constructors", "detail"), clazz.getName()));
    }

    public static ErrorInfo instantiationFailed(final Class<?> clazz) {
        return withCause(
                "instantiation_failed",
                MessageFormat.format(
                        lookupMessage("instantiation_failed", "detail"), clazz.getName()),
                null);
    }

    /**
     * Shorthand for unrecoverableRuntime with no cause.
     */
    public static ErrorInfo unrecoverableRuntimeMessage(final String message) {
        return unrecoverableRuntime(message, null);
    }

    /**
     * The caller's message is appended after the bundle detail and a space, not substituted into
     * it. MethodKey passes "Exception: " followed by the exception's toString.
     */
    public static ErrorInfo unrecoverableRuntime(final String message, final Throwable cause) {
        return withCause(
                "unrecoverable_runtime",
                MessageFormat.format("{0} {1}", lookupMessage("unrecoverable_runtime", "detail"),
                        message),
                cause);
    }

    /**
     * The message, such as a TimeoutException's, fills the detail template, and no cause is kept.
     */
    public static ErrorInfo timeout(final String message) {
        return withDetail(
                "timeout", MessageFormat.format(lookupMessage("timeout", "detail"), message));
    }

    /**
     * The problem text fills the template, and the cause keeps the original exception.
     */
    public static ErrorInfo sandboxingViolation(final String message, final Throwable cause) {
        return withCause(
                "sandboxing_violation",
                MessageFormat.format(
                        lookupMessage("sandboxing_violation", "detail"), message),
                cause);
    }

    /**
     * Puts the exception's simple class name and its full printed stack trace into the detail
     * template, and keeps exc as the cause.
     */
    public static ErrorInfo userCodeFailed(final Throwable exc) {
        final String template = lookupMessage("user_code_failed", "detail");
        final String exceptionName = exc.getClass().getSimpleName();
        String details;
        // Closing a StringWriter is declared to throw IOException, so try-with-resources needs the
        // catch below. The trace goes in as a format argument, so quotes or braces inside it are
        // not parsed by MessageFormat.
        try (StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter)) {
            exc.printStackTrace(printWriter);
            details = MessageFormat.format(template, exceptionName, stringWriter.toString());
        } catch (IOException e) {
            // Fallback that keeps the exception name but substitutes the shared text for an
            // unavailable trace.
            details = MessageFormat.format(template, exceptionName, stackTraceUnavailable);
        }

        return withCause("user_code_failed", details, exc);
    }

    /**
     * A cause with a null message falls back to its fully qualified class name, so the detail
     * never reads "null". The cause itself must be non-null.
     */
    public static ErrorInfo nonThrowingInputs(final Throwable cause) {
        return withCause(
                "non_throwing_inputs",
                MessageFormat.format(
                        lookupMessage("non_throwing_inputs", "detail"),
                        cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage()),
                cause);
    }

    /**
     * Builds a four-field ErrorInfo. The message template gets the message and the classpath
     * label, and the detail gets the message. The hint joins the bundle hint and missingDependency
     * with the platform line separator, dropping either one if it is null or empty, so a null
     * missingDependency leaves just the bundle hint.
     */
    public static ErrorInfo missingDependency(final String message, final String rootPackage,
            final String missingDependency) {
        return new ErrorInfo(
                lookupCode("missing_dependency"),
                MessageFormat.format(lookupMessage("missing_dependency", "message"),
                        message, classpathName),
                MessageFormat.format(lookupMessage("missing_dependency", "detail"),
                        message),
                Stream.of(
                                lookupMessage("missing_dependency", "hint"),
                                missingDependency)
                        .filter(x -> x != null && !x.isEmpty())
                        .collect(Collectors.joining(NEWLINE)));
    }

    /**
     * Every text is a fixed bundle entry, and the replay failure is kept only as the cause.
     */
    public static ErrorInfo testReplayFailed(final Throwable cause) {
        return new ErrorInfo(
                lookupCode("test_replay_failed"),
                lookupMessage("test_replay_failed", "message"),
                lookupMessage("test_replay_failed", "detail"),
                lookupMessage("test_replay_failed", "hint"),
                cause);
    }

    /**
     * Unlike the other factories, this one puts the caller's message into the hint template and
     * leaves the detail fixed.
     */
    public static ErrorInfo classVersionMismatch(final String message, final Throwable cause) {
        return new ErrorInfo(
                lookupCode("class_version_mismatch"),
                lookupMessage("class_version_mismatch", "message"),
                lookupMessage("class_version_mismatch", "detail"),
                MessageFormat.format(lookupMessage("class_version_mismatch", "hint"), message),
                cause);
    }

    public static ErrorInfo onlyExceptionTests() {
        return new ErrorInfo(
                lookupCode("only_exception_tests"),
                lookupMessage("only_exception_tests", "message"),
                lookupMessage("only_exception_tests", "detail"),
                lookupMessage("only_exception_tests", "hint"),
                null);
    }

    /**
     * Names the class in the detail template through getName.
     */
    public static ErrorInfo noTestsFound(final Class<?> clazz) {
        return withDetail(
                "no_tests_found",
                MessageFormat.format(lookupMessage("no_tests_found", "detail"), clazz.getName()));
    }
}
