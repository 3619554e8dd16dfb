/*
 * Builds sample values of Pattern, Path, File, URI and URL in the value representation T of a
 * ValueOps delegate, by having the delegate invoke the matching JDK methods. Derived types reuse
 * simpler ones: URL comes from a URI, URI and File come from a Path, and the Path joins the JVM's
 * temporary directory with test.txt. create is the single entry point, and any failure along the
 * way ends there as null.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.reflective.ValueOps;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

class ReflectiveFactory<T> {

    @SuppressWarnings("unused")
    private static final Logger logger = LogFactory.getLogger(ReflectiveFactory.class);
    private final ValueOps<T> delegate;

    /**
     * Returns null both for unsupported types and for any exception, including checked ones
     * rethrown undeclared by sneakyThrow.
     */
    static <T> T create(final Class<?> type, final ValueOps<T> delegate) {
        try {
            final ReflectiveFactory<T> factory = new ReflectiveFactory<>(delegate);
            return factory.createByType(type);
        }
        catch (final Exception e) {
            return null;
        }
    }

    private T createByType(final Class<?> type) {
        if (type.equals(Pattern.class)) {
            return compilePattern();
        }
        if (type.equals(Path.class)) {
            return createPath();
        }
        if(type.equals(File.class)) {
            return createFile();
        }
        if(type.equals(URI.class)) {
            return createUri();
        }
        if(type.equals(URL.class)) {
            return createUrl();
        }
        return null;
    }

    private T compilePattern() {
        final ExecutableInstance compile = getMethod(Pattern.class, "compile", String.class);
        // The pattern text is wrapped into a delegate value before being passed on.
        return invokeStatic(compile, createFromInstance(".*\\.txt"));
    }

    private T createPath() {
        final ExecutableInstance getProperty = getMethod(System.class, "getProperty", String.class);
        // dir is already a delegate value; createArguments passes it on unwrapped unless its own
        // class counts as a value type.
        final Object dir = invokeStatic(getProperty, "java.io.tmpdir");

        final ExecutableInstance paths = getMethod(Paths.class, "get", String.class, String[].class);
        // Paths.get takes a String plus String varargs, so the second argument is built with
        // newArrayOf as a one-element String array holding test.txt.
        return invokeStatic(paths, dir, createInstance(String.class, "test.txt"));
    }

    private T createFile() {
        final Object path = createByType(Path.class);
        final ExecutableInstance toFile = getMethod(Path.class, "toFile");
        return invokeOn(toFile, (T)path);
    }

    private T createUri() {
        final Object path = createByType(Path.class);
        final ExecutableInstance toUri = getMethod(Path.class, "toUri");
        return invokeOn(toUri, (T)path);
    }

    private T createUrl() {
        // Chains through URI, which itself comes from the Path, so a URL needs three delegate
        // invocations after the temporary directory is read.
        final Object uri = createByType(URI.class);
        final ExecutableInstance toUrl = getMethod(URI.class, "toURL");
        return invokeOn(toUrl, (T)uri);
    }

    private ReflectiveFactory(final ValueOps<T> delegate) {
        this.delegate = delegate;
    }

    private T invokeStatic(final ExecutableInstance method, final Object... parameters) {
        try {
            // Both trailing flags are false: not isMUT and no forced reflection call.
            return delegate.invoke(method, /*Static => no owner*/ null, createArguments(parameters), false, false);
        } catch (final ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    private T invokeOn(final ExecutableInstance method, final T owner, final Object... parameters) {
        try {
            return delegate.invoke(method, owner, createArguments(parameters), false, false);
        } catch (final ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    private static ExecutableInstance getMethod(final Class<?> owner, final String name, final Class<?>... types) {
        try {
            // Looks up exactly this declared signature, with no resolved type arguments; a missing
            // method's NoSuchMethodException is rethrown unchecked.
            return ExecutableInstance.of(owner.getDeclaredMethod(name, types), new ResolvedType[0]);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
        throw (E) thrown;
    }

    private T createFromInstance(final Object value) {
        // Checked only when assertions are enabled; otherwise any object is wrapped.
        assert ResolvedType.of(value.getClass()).isValueType();
        return delegate.wrapInstance(value.getClass(), value);
    }

    /**
     * Builds, through newArrayOf, an array whose element type is the given type and whose elements
     * are the wrapped args.
     */
    private T createInstance(final Class<?> type, final Object... args) {
        final ResolvedType resType = ResolvedType.of(type);
        assert resType.isValueType();
        final List<T> constructorArgs = createArguments(args);
        return delegate.newArrayOf(resType, constructorArgs);
    }

    /**
     * A null varargs array gives an empty list, while a null element throws NullPointerException
     * at getClass, which create turns into null. Value-type arguments are wrapped; others are
     * taken as existing delegate values.
     */
    private List<T> createArguments(final Object... args) {
        final List<T> values = new ArrayList<>();
        if (args != null) {
            for (final Object arg : args) {
                final Class<?> argType = arg.getClass();
                final T value = ResolvedType.of(argType).isValueType()
                    ? createFromInstance(arg)
                    : (T)arg;
                values.add(value);
            }
        }
        return values;
    }
}
