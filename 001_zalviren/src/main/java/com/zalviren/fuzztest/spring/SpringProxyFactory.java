/*
 * Loads the proxy set from a class loader through ProxyLoader, registers a ReverseProxyFactory
 * with the isolated side, and hands out typed proxies. Static probes report which Spring libraries
 * a loader exposes by trying to load a marker class for each one. The spring-core jar probe
 * instead looks at URLClassLoader URLs.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.proxy.ProxyLoader;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyControl;
import com.zalviren.fuzztest.shared.proxy.SpringDataProvider;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * This is a very simple factory class that has a way to create classes from
 * an opaque ClassLoader without revealing the specific classes used.
 *
 */
public class SpringProxyFactory {
    private final ProxyLoader proxyFactory;
    private static final Logger LOGGER = LogFactory.getLogger(SpringProxyFactory.class);

    /**
     * The reverse-proxy factory is registered only when an isolated loader exists. create rejects
     * the instance otherwise.
     */
    private SpringProxyFactory(ClassLoader loader) {
        proxyFactory = ProxyLoader.load(loader);
        if (proxyFactory.getIsolatedClassLoader() != null) {
            ReverseProxyControl reverseProxy =
                (ReverseProxyControl)proxyFactory
                    .newProxy(ProxyLoader.ProxyType.ReverseProxy);
            reverseProxy.setAbstractFactory(new ReverseProxyFactory());
        }
    }

    public static SpringProxyFactory create(ClassLoader loader) {
        SpringProxyFactory factory = new SpringProxyFactory(loader);
        // A factory without an isolated loader, or one that is not initialized, is never returned.
        if (factory.proxyFactory.getIsolatedClassLoader() == null || !factory.proxyFactory.isInitialized()) {
            throw new IllegalArgumentException("Spring proxy factory unable to be loaded.");
        }
        return factory;
    }

    public static boolean hasSpringCoreJar(ClassLoader classLoader) {
        // Only a URLClassLoader can be inspected, and any other loader reports false.
        if (classLoader instanceof URLClassLoader) {
            return containsSpringCore(Arrays.asList(((URLClassLoader)classLoader).getURLs()));
        }
        return false;
    }

    /**
     * Plain substring test on each URL's file part, so a path such as /lib/spring-core-x.jar
     * matches.
     */
    public static boolean containsSpringCore(List<URL> urls) {
        return urls.stream().map(URL::getFile)
            .anyMatch(path -> path.contains("spring-core"));
    }

    public static boolean hasSpringCore(ClassLoader classLoader) {
        return isClassPresent(classLoader, "Spring Core",
            "org.springframework.core.SpringVersion");
    }

    public static boolean hasSpringCore5(ClassLoader classLoader) {
        return isClassPresent(classLoader, "Spring Core 5",
            "org.springframework.core.ReactiveAdapter");
    }

    public static boolean hasSpringTest(ClassLoader classLoader) {
        return isClassPresent(classLoader,  "Spring Test",
            "org.springframework.test.annotation.package-info");
    }

    public static boolean hasSpringBoot(ClassLoader classLoader) {
        return isClassPresent(classLoader,  "Spring Boot",
            "org.springframework.boot.SpringApplication");
    }

    public static boolean hasSpringBoot2(ClassLoader classLoader) {
        return isClassPresent(classLoader,  "Spring Boot 2",
            "org.springframework.boot.system.ApplicationHome");
    }

    public static boolean hasSpringBootTest(ClassLoader classLoader) {
        return isClassPresent(classLoader,"Spring Boot Test",
            "org.springframework.boot.test.context.SpringBootTest");
    }

    /**
     * Returns true when the marker class loads, and false only on ClassNotFoundException.
     */
    private static boolean isClassPresent(ClassLoader classLoader, String name, String className) {
        try {
            Class<?> clz = classLoader.loadClass(className);
            URL location = clz.getProtectionDomain().getCodeSource().getLocation();
            // The details of the found class are collected but not reported.
            Object[] details = {name, className, toFilePath(location)};
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Turns a code-source URL into a file path. For "jar:file:/x/a.jar!/org/A.class", the part
     * before "!/" gives "file:/x/a.jar", which becomes "/x/a.jar".
     */
    private static String toFilePath(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                String ssp = uri.getSchemeSpecificPart();
                int index = ssp.indexOf("!/");
                // Requires "!/" after the first character, so a part that starts with it is kept
                // whole.
                if (index > 0) {
                    uri = URI.create(ssp.substring(0, index));
                }
            }

            if ("file".equals(uri.getScheme())) {
                return Paths.get(uri).toString();
            }
            return uri.toString();
        }
        catch (URISyntaxException ex) {
            // A URL that is not a valid URI is returned in its own string form.
            return url.toString();
        }
    }

    /**
     * Inner class bound to this factory's proxyFactory, and each instance asks it for its own
     * object-constructor proxy.
     */
    public final class SpringObjectConstructorHolder {
        private final SpringObjectConstructor objectConstructor;

        public SpringObjectConstructorHolder() {
            this.objectConstructor =
                (SpringObjectConstructor)proxyFactory.newProxy(ProxyLoader.ProxyType.SpringObjectConstructor);
        }

        public final SpringObjectConstructor getObjectConstructor() {
            return this.objectConstructor;
        }
    }

    /**
     * Each call asks proxyFactory for a proxy of the matching type.
     */
    public final SpringTestsBuilder getTestsBuilder() {
        return (SpringTestsBuilder)proxyFactory
            .newProxy(ProxyLoader.ProxyType.SpringTestsBuilder);
    }

    public final IsolatedTypes getIsolatedTypes() {
        return (IsolatedTypes)proxyFactory
            .newProxy(ProxyLoader.ProxyType.IsolatedTypes);
    }

    public final SpringDataProvider getDataProvider() {
        return (SpringDataProvider)proxyFactory
            .newProxy(ProxyLoader.ProxyType.MockDataProvider);
    }

    /**
     * SpringContext.isUsable relies on this to judge whether the factory is ready.
     */
    public final boolean isReady() {
        return proxyFactory.isInitialized();
    }
}
