/*
 * Starts the user's Spring context lazily, once, from the class given to setup, and answers the
 * engine's questions from it. These cover the beans a class needs, unique beans, controller
 * mappings and parameters, and entity fields, which are found by annotation simple names rather
 * than by imported persistence types. Mocks are put into the bean factory as singletons. Each mock
 * keeps the definition it replaced, and a map keeps the beans built with it, so resetMocks can put
 * the originals back. Call setup before anything that reaches context(), because the first start,
 * or its failure, is kept and startupClass is not read again. Controller requests go through
 * MockMvc built by the nested Web class.
 */
package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.beans.Introspector;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.SneakyThrows;
import org.mockito.Mockito;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The user's application context, started from the startup class with the user's own Spring:
 * through SpringApplication when Spring Boot is on the classpath, else as an annotation-configured
 * context; a web context over a mock servlet context when Spring MVC and spring-test are there.
 */
public final class IsolatedSpringObjectConstructor implements SpringObjectConstructor {
    /**
     * Compared with annotation simple names, so the validation annotations match from any package.
     */
    private static final String[] REQUIRED_MARKS = {"NotNull", "NotBlank", "NotEmpty"};

    /**
     * Null means no startup class: the plain context then holds only the annotation processors.
     */
    private Class<?> startupClass;
    /**
     * Set once by context() and kept for the life of this object.
     */
    private ConfigurableApplicationContext context;
    /**
     * Once true, context() returns null from then on and starting is not tried again.
     */
    private boolean failed;
    /** The active mocks by the bean name they stand in for. */
    private final Map<String, Mocked> mocks = new LinkedHashMap<>();
    /**
     * The beans built with each mocked bean, kept across resets: a bean built again reuses its
     * resolved constructor, and Spring then no longer records what it depends on.
     */
    private final Map<String, Set<String>> dependents = new HashMap<>();

    /** replaced: the bean definition the mock took the place of, null when there was none. */
    private record Mocked(Object mock, BeanDefinition replaced) {
    }

    private record Param(String name) implements ControllerMethodParam {
        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Holds the values given to buildDataRepository.
     */
    private record Repository(Class<?> type, Class<?> entityType, Class<?> idType, List<String> implementedMethods)
            implements DataRepository {
    }

    private record Mapped(Class<?> type, List<MappedField> fields) implements MappedClass {
        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public List<MappedField> getMappedFields() {
            return fields;
        }
    }

    /**
     * One entity field: its name, its declared type and whether isRequired found it mandatory.
     */
    private record Column(String name, Class<?> type, boolean required) implements MappedField {
        @Override
        public String getFieldName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    private record Entity(MappedClass info, List<MappedClass> superClasses) implements PersistentEntity {
        @Override
        public MappedClass getInfo() {
            return info;
        }

        @Override
        public Collection<MappedClass> getMappedSuperClasses() {
            return superClasses;
        }
    }

    @Override
    public boolean hasSpringFailedStartup() {
        // Stays false until some call has made context() try a start.
        return failed;
    }

    @Override
    public void setup(final Class<?> startup) {
        this.startupClass = startup;
    }

    @Override
    public void setup(final String startupClassName) {
        // When find yields null for the name, this behaves as if no startup class were given.
        this.startupClass = startupClassName == null ? null : IsolatedSpringTypes.find(startupClassName);
    }

    @Override
    public void primeSpringContext() {
        // Starts the context early, so its cost and any failure come before the first real
        // question.
        context();
    }

    /** Starts the context on first use; null once starting it has failed. */
    private ConfigurableApplicationContext context() {
        // Returns the cached outcome: the running context, or null after a failed start.
        if (context != null || failed) {
            return context;
        }
        // Uses the startup class's own loader so Spring resolves the user's classes and resources;
        // without a startup class it uses this class's loader.
        final ClassLoader loader = startupClass != null ? startupClass.getClassLoader() : getClass().getClassLoader();
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        // Spring finds its factories and resources through the context class loader.
        thread.setContextClassLoader(loader);
        // The capture is closed by try-with-resources before the finally block runs, so the
        // context class loader is restored last.
        try (UserCodeIOCaptureHandle ignored = IsolatedReverseProxy.captureUserCodeIO()) {
            // A web context needs both Spring MVC's DispatcherServlet and spring-test's
            // MockServletContext; with either missing the context is not a web context.
            final boolean web = IsolatedSpringTypes.find("org.springframework.web.servlet.DispatcherServlet") != null
                    && IsolatedSpringTypes.find("org.springframework.mock.web.MockServletContext") != null;
            // Boot is used only when there is a startup class to pass to SpringApplication.
            if (startupClass != null && IsolatedSpringTypes.find("org.springframework.boot.SpringApplication") != null) {
                context = Boot.start(startupClass, loader, web);
            } else {
                final GenericApplicationContext plain = web ? Web.context() : new GenericApplicationContext();
                plain.setClassLoader(loader);
                if (startupClass != null) {
                    // The reader also registers the annotation processors, so @Configuration and
                    // @Autowired in the startup class are handled.
                    new AnnotatedBeanDefinitionReader(plain).register(startupClass);
                } else {
                    // With no startup class the context holds only Spring's processors, but
                    // refresh still succeeds.
                    AnnotationConfigUtils.registerAnnotationConfigProcessors(plain);
                }
                plain.refresh();
                // Assigned only after refresh returns, so a failed refresh leaves context null.
                context = plain;
            }
        } catch (RuntimeException | LinkageError e) {
            failed = true;
            IsolatedReverseProxy.warn(getClass(), "The Spring context of " + startupClass + " did not start", e);
        } finally {
            thread.setContextClassLoader(previous);
        }
        return context;
    }

    private DefaultListableBeanFactory beanFactory() {
        // Only reached after a context exists: activateMocks checks context() first, and
        // resetMocks needs active mocks, which only activateMocks adds.
        return (DefaultListableBeanFactory) context().getBeanFactory();
    }

    /** Puts every active mock's bean back; beans built with a mock are built again when next asked for. */
    @Override
    public void resetMocks() {
        // Returns early so a reset with no mocks never starts the context.
        if (mocks.isEmpty()) {
            return;
        }
        final DefaultListableBeanFactory factory = beanFactory();
        mocks.forEach((name, mocked) -> {
            // Dependents are destroyed first. The next request for one of them then builds it
            // against the restored bean rather than keeping the mock.
            destroyDependents(factory, name);
            factory.destroySingleton(name);
            if (mocked.replaced() != null) {
                // A name that had no definition before mocking gets none back, so after a reset no
                // bean is left under it.
                factory.registerBeanDefinition(name, mocked.replaced());
            }
        });
        mocks.clear();
    }

    private void destroyDependents(final DefaultListableBeanFactory factory, final String name) {
        // The set only grows: it joins the dependents seen at earlier activations and resets with
        // the ones Spring records now.
        final Set<String> known = dependents.computeIfAbsent(name, n -> new LinkedHashSet<>());
        known.addAll(Arrays.asList(factory.getDependentBeans(name)));
        known.forEach(factory::destroySingleton);
    }

    /**
     * Replaces each bean of the type (or registers one) with one Mockito mock, as @MockBean does;
     * the beans that depended on the replaced ones are destroyed, so they are built with the mock.
     */
    @Override
    public void activateMocks(final Class<?> type) {
        // One mock serves every bean name of a type. A second call for the same type, or for a
        // supertype of an active mock, does nothing.
        if (context() == null || mocks.values().stream().anyMatch(m -> type.isInstance(m.mock()))) {
            return;
        }
        final DefaultListableBeanFactory factory = beanFactory();
        final Object mock = Mockito.mock(type);
        String[] names = factory.getBeanNamesForType(type);
        if (names.length == 0) {
            // With no bean of the type, the mock is registered under Spring's default name, e.g.
            // OrderService gives "orderService", while URLParser stays "URLParser" because its
            // first two letters are upper case.
            names = new String[] {Introspector.decapitalize(type.getSimpleName())};
        }
        for (final String name : names) {
            // The definition is saved before removal so resetMocks can register it again.
            final BeanDefinition replaced = factory.containsBeanDefinition(name) ? factory.getBeanDefinition(name) : null;
            // Runs while the original bean is still registered, so Spring still reports the beans
            // that depend on it.
            destroyDependents(factory, name);
            if (replaced != null) {
                factory.removeBeanDefinition(name);
            } else if (factory.containsSingleton(name)) {
                factory.destroySingleton(name);
            }
            factory.registerSingleton(name, mock);
            mocks.put(name, new Mocked(mock, replaced));
        }
    }

    /** MockMvc over the whole web context when it holds the controller, else over the controller alone. */
    @Override
    public Object buildMockMvc(final Class<?> controller) {
        // The controller is looked up as a bean first; Web.mockMvc falls back to a standalone
        // setup when there is none.
        return context() == null ? null : Web.mockMvc(context, controller, constructUsingSpring(controller));
    }

    /** The unique bean of the type (a mock when one is active); null when there is none. */
    @Override
    public Object constructUsingSpring(final Class<?> type) {
        if (context() == null) {
            return null;
        }
        try {
            // getIfUnique gives null when there is no bean or several without a primary one; a
            // failure while creating the bean also gives null.
            return context.getBeanProvider(type).getIfUnique();
        } catch (BeansException e) {
            return null;
        }
    }

    @Override
    public boolean isSpringBootWebMethod(final Class<?> owner, final Executable executable) {
        // Only methods count, not constructors, and only in a controller class whose method has a
        // request mapping.
        return executable instanceof Method method && isSpringBootController(owner) && WebMethods.mapping(method) != null;
    }

    /**
     * Sends the request mapped to the method, with the arguments as its path variables and request
     * parameters; returns the ResultActions.
     */
    @Override
    public Object executeMockHttpResponse(final Class<?> owner, final Executable executable, final Object[] arguments) {
        final ControllerRequestMapping mapping =
                executable instanceof Method method ? WebMethods.mapping(method) : null;
        // No MockMvc is built, and so no context is started, when the method has no mapping.
        final Object mockMvc = mapping == null ? null : buildMockMvc(owner);
        return mockMvc == null ? null : Web.perform(mockMvc, executable, mapping, arguments);
    }

    @Override
    public boolean isSpringBootController(final Class<?> type) {
        // AnnotatedElementUtils also finds @Controller as a meta-annotation, so @RestController
        // classes count.
        return type != null && AnnotatedElementUtils.hasAnnotation(type, Controller.class);
    }

    @Override
    public boolean isSpringEntityClass(final Class<?> type) {
        // False when no Entity annotation type is found.
        return IsolatedSpringTypes.persistence("Entity").map(type::isAnnotationPresent).orElse(false);
    }

    @Override
    public DataRepository buildDataRepository(final Class<?> repository, final Class<?> entityType,
            final Class<?> idType, final List<String> implementedMethods) {
        // Copied, so later changes to the caller's list do not reach the repository.
        return new Repository(repository, entityType, idType, List.copyOf(implementedMethods));
    }

    /**
     * The types the bean's autowired constructor (the @Autowired one, else the only one) and its
     * @Autowired fields take; @Value parameters are no beans. Null when the type is no bean of the
     * context, which is how callers tell Spring beans from plain classes.
     */
    @Override
    public List<? extends Class<?>> getBeanDependencies(final Class<?> type) {
        // A type with no bean gives null, not an empty list; a bean with no dependencies gives an
        // empty list.
        if (context() == null || context.getBeanNamesForType(type).length == 0) {
            return null;
        }
        final Set<Class<?>> dependencies = new LinkedHashSet<>();
        final Constructor<?>[] constructors = type.getDeclaredConstructors();
        // A class with one constructor uses it unannotated. A class with several uses only the
        // @Autowired ones, so two unannotated constructors add no types.
        Arrays.stream(constructors)
                .filter(c -> constructors.length == 1 || AnnotatedElementUtils.hasAnnotation(c, Autowired.class))
                .flatMap(c -> Arrays.stream(c.getParameters()))
                .filter(p -> !p.isAnnotationPresent(Value.class))
                .map(Parameter::getType)
                .forEach(dependencies::add);
        // Walks up the superclasses, because inherited @Autowired fields are injected too. The
        // LinkedHashSet keeps constructor types first and drops duplicates.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (AnnotatedElementUtils.hasAnnotation(field, Autowired.class)) {
                    dependencies.add(field.getType());
                }
            }
        }
        return new ArrayList<>(dependencies);
    }

    @Override
    public ControllerRequestMapping getSpringBootControllerRequestMapping(final Method method) {
        return WebMethods.mapping(method);
    }

    @Override
    public List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(final Method method) {
        // Gives one Param per parameter, in declaration order, named as WebMethods resolves the
        // request name.
        return IntStream.range(0, method.getParameterCount())
                .<ControllerMethodParam>mapToObj(i -> new Param(WebMethods.requestName(method, i)))
                .toList();
    }

    /** The entity with its @MappedSuperclass ancestors; their non-static, non-transient fields. */
    @Override
    public PersistentEntity getSpringEntityInfo(final Class<?> type) {
        if (!isSpringEntityClass(type)) {
            return null;
        }
        final Optional<Class<? extends Annotation>> mappedSuperclass = IsolatedSpringTypes.persistence("MappedSuperclass");
        final List<MappedClass> superClasses = new ArrayList<>();
        // Skips ancestors without the annotation but keeps climbing past them. When no
        // MappedSuperclass type is found, the list stays empty.
        for (Class<?> c = type.getSuperclass(); c != null && mappedSuperclass.isPresent(); c = c.getSuperclass()) {
            if (c.isAnnotationPresent(mappedSuperclass.get())) {
                superClasses.add(mapped(c));
            }
        }
        return new Entity(mapped(type), superClasses);
    }

    private static MappedClass mapped(final Class<?> type) {
        final List<MappedField> fields = new ArrayList<>();
        for (final Field field : type.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                    && annotation(field, "Transient") == null) {
                fields.add(new Column(field.getName(), field.getType(), isRequired(field)));
            }
        }
        return new Mapped(type, fields);
    }

    /** Required: a bean-validation @NotNull/@NotBlank/@NotEmpty, or @Column(nullable = false). */
    @SneakyThrows
    private static boolean isRequired(final Field field) {
        for (final String mark : REQUIRED_MARKS) {
            if (annotation(field, mark) != null) {
                return true;
            }
        }
        final Annotation column = annotation(field, "Column");
        // Reads nullable reflectively, so any package's @Column fits. @SneakyThrows rethrows
        // reflection failures unchecked, for example a Column annotation with no nullable member.
        return column != null && Boolean.FALSE.equals(column.annotationType().getMethod("nullable").invoke(column));
    }

    private static Annotation annotation(final Field field, final String simpleName) {
        // getAnnotations on a field returns only the annotations declared on it; the first one
        // with the simple name wins.
        return Arrays.stream(field.getAnnotations())
                .filter(a -> a.annotationType().getSimpleName().equals(simpleName)).findFirst().orElse(null);
    }

    /** Required: @RequestParam without a default and not optional; unannotated, a primitive. */
    @Override
    public boolean isRequiredControllerParameter(final Class<?> type, final Annotation[] annotations) {
        for (final Annotation annotation : annotations) {
            if (annotation instanceof RequestParam param) {
                // The first @RequestParam decides: with defaultValue = "5", or with required =
                // false, the parameter is not required.
                return param.required() && ValueConstants.DEFAULT_NONE.equals(param.defaultValue());
            }
        }
        // Without @RequestParam, an int parameter counts as required and an Integer does not.
        return type.isPrimitive();
    }

    /** Spring Boot's side, linked only when Boot is on the user's classpath. */
    private static final class Boot {
        static ConfigurableApplicationContext start(final Class<?> startupClass, final ClassLoader loader,
                final boolean web) {
            // The resource loader over the user's loader makes Boot read properties and resources
            // from the user's classpath.
            final SpringApplication application = new SpringApplication(new DefaultResourceLoader(loader), startupClass);
            application.setBannerMode(Banner.Mode.OFF);
            // No JVM shutdown hook is added; closing the context is left to whoever holds it.
            application.setRegisterShutdownHook(false);
            application.setLogStartupInfo(false);
            // Boot would configure the logging system, which the engine shares with the user's code.
            application.setListeners(application.getListeners().stream()
                    .filter(l -> !(l instanceof LoggingApplicationListener)).toList());
            application.setWebApplicationType(web ? WebApplicationType.SERVLET : WebApplicationType.NONE);
            if (web) {
                // A mock servlet environment, as @SpringBootTest's default: no server is started.
                application.setApplicationContextFactory(type -> Web.context());
            }
            return application.run();
        }
    }

    /** Spring MVC's side, linked only when it is on the user's classpath. */
    private static final class Web {
        static GenericApplicationContext context() {
            return new GenericWebApplicationContext(new MockServletContext());
        }

        static Object mockMvc(final ConfigurableApplicationContext context, final Class<?> controller,
                final Object bean) {
            // The full web setup is used only when the controller is a bean of a web context.
            // Otherwise it is a standalone setup over the bean, or over a new autowired instance
            // that createBean does not register.
            if (bean != null && context instanceof WebApplicationContext web) {
                return MockMvcBuilders.webAppContextSetup(web).build();
            }
            return MockMvcBuilders.standaloneSetup(
                    bean != null ? bean : context.getAutowireCapableBeanFactory().createBean(controller)).build();
        }

        /** Arguments of path variables fill the route; other simple values become request parameters. */
        @SneakyThrows
        static Object perform(final Object mockMvc, final Executable method, final ControllerRequestMapping mapping,
                final Object[] arguments) {
            final Map<String, Object> variables = new HashMap<>();
            final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
            for (int i = 0; i < arguments.length; i++) {
                final String variable = WebMethods.pathVariableName(method, i);
                // An argument bound to a path variable goes into the route only, never into the
                // parameters.
                if (variable != null) {
                    variables.put(variable, arguments[i]);
                } else if (arguments[i] != null && BeanUtils.isSimpleValueType(arguments[i].getClass())) {
                    parameters.add(WebMethods.requestName(method, i), String.valueOf(arguments[i]));
                }
            }
            final String httpMethod = mapping.getHTTPMappings().isEmpty() ? "GET"
                    : mapping.getHTTPMappings().get(0).toUpperCase(Locale.ROOT);
            // Fills the route before encoding, e.g. "/orders/{id}" with id 7 becomes "/orders/7".
            final URI uri = UriComponentsBuilder.fromUriString(mapping.getRoute()).buildAndExpand(variables).encode().toUri();
            return ((MockMvc) mockMvc).perform(
                    MockMvcRequestBuilders.request(HttpMethod.valueOf(httpMethod), uri).params(parameters));
        }
    }
}
