package com.zalviren.cover.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates the engine's helpers that must run against the user's own libraries (Mockito, Spring).
 * They are loaded in an isolated class loader: a child of the user's class loader that defines the
 * helper classes itself, from this engine's class files, so they link to the libraries of the
 * user's classpath and see the user's classes. The interfaces in
 * {@code com.zalviren.fuzztest.shared.proxy} come from this engine's loader, so callers can cast
 * the helpers to them. A library the user's classpath lacks is taken from this engine's loader.
 */
public final class ProxyLoader {
    private static final String SHARED_PACKAGE = "com.zalviren.fuzztest.shared.proxy.";

    /** The helpers, each with the class that implements it. */
    public enum ProxyType {
        ReverseProxy("com.zalviren.cover.proxy.spring.IsolatedReverseProxy"),
        SpringObjectConstructor("com.zalviren.cover.proxy.spring.IsolatedSpringObjectConstructor"),
        SpringTestsBuilder("com.zalviren.cover.proxy.spring.IsolatedSpringTestsBuilder"),
        IsolatedTypes("com.zalviren.cover.proxy.spring.IsolatedSpringTypes"),
        MockDataProvider("com.zalviren.cover.proxy.spring.IsolatedSpringDataProvider"),
        MockitoFactory("com.zalviren.cover.proxy.mockito.MockitoBackedProxy");

        private final String implementation;

        ProxyType(final String implementation) {
            this.implementation = implementation;
        }
    }

    private final ClassLoader isolated;

    private ProxyLoader(final ClassLoader isolated) {
        this.isolated = isolated;
    }

    /** Builds the isolated loader over the user's class loader. */
    public static ProxyLoader load(final ClassLoader userLoader) {
        final ClassLoader own = ProxyLoader.class.getClassLoader();
        // Without this engine's class files as resources there is nothing to define the helpers from.
        final boolean readable = own.getResource(resourceOf(ProxyType.MockitoFactory.implementation)) != null;
        return new ProxyLoader(readable ? new IsolatedClassLoader(userLoader, own) : null);
    }

    /** Null when the isolated loader could not be built. */
    public ClassLoader getIsolatedClassLoader() {
        return isolated;
    }

    public boolean isInitialized() {
        return isolated != null;
    }

    /** A new instance of the helper, created in the isolated loader. */
    public Object newProxy(final ProxyType type) {
        if (isolated == null) {
            throw new IllegalStateException("No isolated class loader for the " + type + " proxy");
        }
        try {
            return Class.forName(type.implementation, true, isolated).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the " + type + " proxy", e);
        }
    }

    private static String resourceOf(final String className) {
        return className.replace('.', '/') + ".class";
    }

    private static final class IsolatedClassLoader extends ClassLoader {
        private static final Set<String> HELPER_PACKAGES = Arrays.stream(ProxyType.values())
                .map(type -> type.implementation.substring(0, type.implementation.lastIndexOf('.') + 1))
                .collect(Collectors.toSet());

        static {
            registerAsParallelCapable();
        }

        private final ClassLoader user;
        private final ClassLoader own;

        IsolatedClassLoader(final ClassLoader user, final ClassLoader own) {
            super("zalviren-isolated", user);
            this.user = user != null ? user : getPlatformClassLoader();
            this.own = own;
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    if (name.startsWith(SHARED_PACKAGE)) {
                        loaded = own.loadClass(name);
                    } else if (HELPER_PACKAGES.stream().anyMatch(name::startsWith)) {
                        loaded = findClass(name);
                    } else {
                        try {
                            loaded = user.loadClass(name);
                        } catch (ClassNotFoundException missing) {
                            loaded = own.loadClass(name);
                        }
                    }
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }

        /** Defines a helper class from this engine's class file. */
        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            try (InputStream in = own.getResourceAsStream(resourceOf(name))) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                final byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length, ProxyLoader.class.getProtectionDomain());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
