/*
 * Provides the Spring proxies for one startup class, with two static caches behind it: one maps
 * each class loader and package name to a startup class, and one maps each startup class to its
 * SpringContext. On the first load for a startup class, the loader is checked for the required
 * Spring libraries, and a missing-dependency error naming every missing one is thrown. Otherwise
 * the proxy factory and its proxies are created, and the object constructor is set up and primed.
 * The proxy fields start as Null* stubs, so the getters return a stub rather than null on a
 * context that is not usable.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.spring.stub.NullIsolatedTypes;
import com.zalviren.fuzztest.spring.stub.NullSpringDataProvider;
import com.zalviren.fuzztest.spring.stub.NullSpringObjectConstructor;
import com.zalviren.fuzztest.spring.stub.NullSpringTestsBuilder;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.SpringDataProvider;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder;
import com.zalviren.index.ClassIndex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/** The Spring proxies for one Spring startup class.
 *
 * Contexts are cached per startup class and are never disposed.
 */
public class SpringContext {
    /**
     * Stays null unless SpringProxyFactory.create succeeds, and isUsable is false while it is
     * null.
     */
    private SpringProxyFactory factory;
    /**
     * An unusable context is stored here as a fresh empty SpringContext, so later loads for the
     * same class return it without repeating the checks.
     */
    private static Map<Class<?>, SpringContext> contextsByClass = new HashMap<>();
    /**
     * HashMap.computeIfAbsent records nothing when the function returns null, so a package with no
     * startup class is searched again on every load.
     */
    private static Map<ClassLoader, Map<String, Class<?>>> classesByLoader = new HashMap<>();
    private static final Logger LOGGER =
        LogFactory.getLogger(SpringContext.class);

    /**
     * Stub default that remains in place when no proxy factory is created.
     */
    private SpringObjectConstructor objectConstructor = new NullSpringObjectConstructor();
    public final SpringObjectConstructor getObjectConstructor() {
        return this.objectConstructor;
    }

    private SpringTestsBuilder testsBuilder = new NullSpringTestsBuilder();
    public final SpringTestsBuilder getTestsBuilder() {
        return this.testsBuilder;
    }

    private IsolatedTypes isolatedTypes  = new NullIsolatedTypes();
    public final IsolatedTypes getIsolatedTypes() {
        return this.isolatedTypes;
    }

    private SpringDataProvider dataProvider  = new NullSpringDataProvider();
    public final SpringDataProvider getDataProvider() {
        return this.dataProvider;
    }

    /**
     * Requires an initialized factory, all three proxies present, and no failed Spring startup
     * reported by the object constructor.
     */
    public final boolean isUsable() {
        return this.factory != null && this.factory.isReady()
            && this.objectConstructor != null
            && this.testsBuilder != null
            && this.isolatedTypes != null
            && !this.objectConstructor.hasSpringFailedStartup();
    }

    /**
     * This is a simple access method that either inflates a SpringContext for a {@link ClassLoader}
     * and package name or just returns the context that is already there.
     * @param loader The {@link ClassLoader} to use.
     * @param index The {@link ClassIndex} to search in for classes.
     * @param packageName The name of the package (or a descendent) to use as the context.
     * @return A SpringContext class that may or may not be usable (as indicated by {@link #isUsable()}),
     *         or {@code null} if no startup class is found for the package.
     */
    @SuppressWarnings("unchecked")
    public static SpringContext load(TransientClassLoader loader, ClassIndex index,
                                     String packageName) {
        // Results are cached per loader, because the same package name can resolve to different
        // classes under different loaders.
        Class<?> startupClass = classesByLoader
            .computeIfAbsent(loader, (key) -> new HashMap<>())
            .computeIfAbsent(packageName, (key) -> {
                try {
                    return RepositoryScanner.findSpringStartupClass(key, index.getClassNames(), loader);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            });
        if (startupClass == null) {
            return null;
        }

        return contextsByClass
            .computeIfAbsent(startupClass, (clz) -> {
                SpringContext context = new SpringContext();
                // The checks run only when a spring-core jar shows up on a URLClassLoader.
                // Otherwise the context keeps its stubs and is replaced by an empty one.
                if (SpringProxyFactory.hasSpringCoreJar(loader)) {
                    Boolean missingRequiredLibrary = false;
                    String missingRequiredLibraryName = "";
                    String missingRequiredLibraryAdvice = "";
                    // Names are joined with " and ". For example, when Spring Core 5 is present
                    // but Boot is present without Boot 2 and without Boot Test, the name becomes
                    // "Spring Boot 2 and Spring Boot Test", and the advice has two lines.
                    if (!SpringProxyFactory.hasSpringCore5(loader)) {
                        missingRequiredLibrary = true;
                        missingRequiredLibraryName = "Spring Core 5";
                        missingRequiredLibraryAdvice += "Cover requires a minimum of Spring Core 5\n";
                    }
                    if (SpringProxyFactory.hasSpringBoot(loader)) {
                        if (!SpringProxyFactory.hasSpringBoot2(loader)) {
                            if (missingRequiredLibrary) {
                                missingRequiredLibraryName += " and ";
                            }
                            else {
                                missingRequiredLibrary = true;
                            }
                            missingRequiredLibraryName += "Spring Boot 2";
                            missingRequiredLibraryAdvice += "Cover requires a minimum of Spring Boot 2\n";
                        }
                        if (!SpringProxyFactory.hasSpringBootTest(loader)) {
                            if (missingRequiredLibrary) {
                                missingRequiredLibraryName += " and ";
                            }
                            else {
                                missingRequiredLibrary = true;
                            }
                            missingRequiredLibraryName += "Spring Boot Test";
                            missingRequiredLibraryAdvice += "Please add spring-boot-test as a dependency so that Cover can write Spring Boot tests\n";
                        }
                    }
                    else if (SpringProxyFactory.hasSpringCore(loader)) {
                        if (!SpringProxyFactory.hasSpringTest(loader)) {
                            if (missingRequiredLibrary) {
                                missingRequiredLibraryName += " and ";
                            }
                            else {
                                missingRequiredLibrary = true;
                            }
                            missingRequiredLibraryName += "Spring Test";
                            missingRequiredLibraryAdvice += "Please add spring-test as a dependency so that Cover can write Spring tests\n";
                        }
                    }
                    if (missingRequiredLibrary) {
                        // The exception escapes computeIfAbsent, so nothing is cached for this
                        // class and the next load runs the checks again.
                        throw ErrorFactory.missingDependency(missingRequiredLibraryName,
                            null, missingRequiredLibraryAdvice.trim());
                    }
                    try {
                        // create throws IllegalArgumentException when the proxies cannot be
                        // loaded. That exception is caught below, and the fields assigned before
                        // it keep their values.
                        context.factory = SpringProxyFactory.create(loader);
                        context.objectConstructor =
                            context.factory.new SpringObjectConstructorHolder()
                                .getObjectConstructor();
                        context.testsBuilder = context.factory.getTestsBuilder();
                        context.isolatedTypes = context.factory.getIsolatedTypes();
                        context.dataProvider = context.factory.getDataProvider();
                    } catch (LinkageError | RuntimeException e) {
                        LOGGER.warn(
                            "We detected spring on the classpath but were missing critical classes"
                                + " to load our own context from: {}", e.getMessage());
                    }
                }
                // The object constructor is set up with the startup class before the context is
                // primed.
                if (context.isUsable()) {
                    if (clz != null) {
                        context.objectConstructor.setup((Class<Object>) clz);
                    }
                    else {
                        context.objectConstructor.setup((String) null);
                    }
                    context.objectConstructor.primeSpringContext();
                }
                // Checked again because setup or priming can leave Spring marked as failed.
                if (!context.isUsable()) {
                    // A context that can't be used is replaced by an unassigned
                    // SpringContext, so no partly set up context is handed out.
                    return new SpringContext();
                }
                else {
                    return context;
                }
            });
    }
}
