/*
 * Builds fuzzing inputs by reflection and wraps a target constructor or method in a Call.
 * buildInvoker resolves the executable, gets a receiver and arguments through generateValue, and
 * returns a Call that resets block coverage before each invocation through ValueOps. generateValue
 * sends primitives, boxed types, strings, Object and enums to the first suggester candidate and
 * unwraps Optional. For any other type it tries the generators from getProviders in order until
 * one gives a non-null value: mocking, a reflective factory, direct instantiation, static factory
 * methods, then subtypes or constructors. Factory and constructor generators stop at
 * config.maxDepth, and factory results are filled through mutateResult before being returned.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.filter.FilterOptions;
import com.zalviren.fuzztest.filter.TargetFilter;
import com.zalviren.fuzztest.finder.ConstructorFinder;
import com.zalviren.fuzztest.finder.GenerationHint;
import com.zalviren.fuzztest.finder.Generator;
import com.zalviren.fuzztest.finder.MethodFinder;
import com.zalviren.fuzztest.finder.SubtypeResolver;
import com.zalviren.fuzztest.reflective.ValueOps;
import com.zalviren.fuzztest.hints.GenericTypeResolver;
import com.zalviren.fuzztest.ranking.MemberRanker;
import com.zalviren.fuzztest.suggestion.LimitedDistinctSuggester;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.suggestion.collection.CollectionValueProvider;
import com.zalviren.fuzztest.defaults.RuleGenerator;
import com.zalviren.fuzztest.generator.strategy.ValueGenerator;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodKeys;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.utils.TypeUtils;
import com.zalviren.util.IndentationUtil;
import com.zalviren.mutation.Mutant;

import java.awt.HeadlessException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/** Generates inputs by walking down through T.I.R. type structures. */
public class Harness<T> {
    /**
     * Only its debug and trace levels are checked here, to gate the config dump, the setter
     * listing and the parameter dump.
     */
    private static final Logger LOG = LogFactory.getLogger(Harness.class);

    /**
     * Queried for accessibility relative to basePackage and for each class's indexed setter
     * signatures. The same instance is shared with the subtype, method and constructor finders.
     */
    private final ClassIndex classIndex;
    private final FuzzConfig config;
    /**
     * Package that accessibility checks are made against; it is also handed to every finder and to
     * the generic resolver.
     */
    private final String basePackage;
    private final ClassLoader classLoader;
    /**
     * Source of suggested literal values for primitive, boxed, string, Object and enum types;
     * constructFromProvider uses only the first candidate it returns.
     */
    private final TargetSuggester valueProvider;
    /**
     * One ranking instance shared by the subtype, method and constructor finders, so they all
     * order members the same way.
     */
    private final MemberRanker memberRanker;

    private final SubtypeResolver subtypeFinder;
    private final MethodFinder methodProvider;
    private final ConstructorFinder constructorFinder;
    private final GenericTypeResolver executableResolver;
    /**
     * Decides which types get a mock default value; when null, the mock generator in getProviders
     * always returns null and never fires.
     */
    private final TargetFilter mocker;

    /**
     * Uses the default suggester chain and passes sandboxAllowed as false through the private
     * constructor.
     */
    public Harness(
            FuzzConfig config,
            String basePackage,
            ClassLoader classLoader,
            ClassIndex classIndex,
            TargetFilter mocker) {
        this(config, basePackage, classLoader, classIndex, mocker, false);
    }

    /**
     * Builds the default suggester from the loader and index, then hands everything to the full
     * constructor with sandboxAllowed false.
     */
    private Harness(
            FuzzConfig config,
            String basePackage,
            ClassLoader classLoader,
            ClassIndex classIndex,
            TargetFilter mocker,
            boolean ignored) {
        this(
                config,
                basePackage,
                classLoader,
                classIndex,
                false,
                createSuggester(classLoader, classIndex),
                mocker);
    }

    /**
     * Main constructor; every collaborator is created here from the same index, ranker, package
     * and loader, so none of them is shared with other Harness instances.
     */
    public Harness(
            FuzzConfig config,
            String basePackage,
            ClassLoader classLoader,
            ClassIndex classIndex,
            boolean sandboxAllowed,
            TargetSuggester valueProvider,
            TargetFilter mocker) {
        // A null config is replaced by a fresh FuzzConfig, so every later config read in this
        // class works on a non-null object.
        if (config == null) {
            config = new FuzzConfig();
        }

        if (!sandboxAllowed && LOG.isDebugEnabled()) {
            Integer.valueOf(config.maxDepth);
            Integer.valueOf(config.maxImplementations);
            Integer.valueOf(config.maxCtors);
            Integer.valueOf(config.maxSetters);
            Integer.valueOf(config.maxSetterCalls);
            Integer.valueOf(config.dfuzzCount);
            Boolean.valueOf(config.springSupport);
        }

        this.classIndex = classIndex;
        this.basePackage = basePackage;
        this.config = config;
        this.memberRanker = new MemberRanker();

        this.classLoader = classLoader;
        this.valueProvider = valueProvider;
        // The method finder and the constructor finder are both capped by config.maxCtors; the
        // subtype finder gets its limit per call instead.
        this.subtypeFinder = new SubtypeResolver(classIndex, memberRanker, basePackage);
        this.methodProvider = new MethodFinder(classIndex, config.maxCtors, memberRanker, basePackage, classLoader);
        this.constructorFinder = new ConstructorFinder(classIndex, config.maxCtors, memberRanker, basePackage);
        this.executableResolver = new GenericTypeResolver(basePackage, classLoader, classIndex);
        this.mocker = mocker;
    }

    /**
     * Builds the default suggester: a LimitedDistinctSuggester created with limit 1, holding
     * rule-based defaults, a collection value provider and a ValueGenerator, registered in that
     * order.
     */
    private static LimitedDistinctSuggester createSuggester(ClassLoader loader, ClassIndex index) {
        LimitedDistinctSuggester result = new LimitedDistinctSuggester(1);

        RuleGenerator rules = new RuleGenerator(new ExpressionBuilder(new ExpressionContext(loader)), 2_000);
        result.addSuggester(rules);

        CollectionValueProvider sets = new CollectionValueProvider(index, 1_000, 1);
        result.addSuggester(sets);

        // The composite is passed to its own ValueGenerator member, so that member holds a
        // reference back to the chain it is part of.
        ValueGenerator values = new ValueGenerator(
                0, null, null, null, null, result);
        result.addSuggester(values);

        return result;
    }

    /**
     * Creates a generation hint for the given value operations.
     * @param ops the value operations to use
     * @return a new generation hint
     */
    public static GenerationHint hintFor(ValueOps ops) {
        return new GenerationHint<>(ops);
    }

    /**
     * Builds a call to the given executable with a generated receiver and generated arguments.
     */
    public final Call buildInvoker(Executable executable, ValueOps<T> ops) {
        executable.toGenericString();

        final Class declaringClass = executable.getDeclaringClass();
        declaringClass.toGenericString();

        // Resolves the executable against its declaring class at depth 0, which gives the resolved
        // parameter types, parameter names and declaring type used below.
        final ExecutableInstance instance =
                executableResolver.resolveExecutableOf(executable.getDeclaringClass(), executable, 0);
        assert instance != null;
        executable.toGenericString();

        final GenerationHint<T> hints = new GenerationHint<>(ops).withoutDefault(false);

        Object thisObject;
        if (executable instanceof Constructor
                || Modifier.isStatic(executable.getModifiers())) {
            // Handling constructors and static methods, no receiver object required
            thisObject = ops.newArray(instance.getDeclaringType());
        } else {
            // generate 'this' parameter
            try {
                // Any Throwable from generation is caught and only leaves thisObject null; the
                // null check below then routes the receiver to the fallback path.
                thisObject = generateValue(instance.getDeclaringType(), hints); // prefer 'real' over mocks
            } catch (Throwable e) {
                new StringBuilder("Setting 'thisObject': Call to 'construct' for the class '")
                        .append(declaringClass.getName()).append("' has FAILED! A backup backend will be used.");
                thisObject = null;
            }

            // A null or null-valued receiver gets a second attempt through generateOrFallback, a
            // mock default when mocking is allowed and generateSubtype otherwise. If that attempt
            // is still null-valued, the method fails with an instantiation error for the declaring
            // class.
            if (thisObject == null || ops.isNullValue((T) thisObject)) {
                thisObject = generateOrFallback(instance.getDeclaringType(), hints);
                if (ops.isNullValue((T) thisObject)) {
                    throw ErrorFactory.instantiationFailed(declaringClass);
                }
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        final Object receiver = thisObject;

        // generate arguments to feed to method
        List<T> args = generateArgs(instance, hints.withKind(instance));

        // print param info
        logParameters(instance, thisObject, args);

        // The Call is lazy: nothing runs until call(). Each call resets block coverage first, so
        // the coverage recorded afterwards belongs to that one invocation. The same receiver and
        // argument list are reused on every call, so state changed by one call is seen by the
        // next.
        return (
                () -> {
                    try {
                        BlockCoverageRuntime.reset();
                        return ops.invokeRaw(instance, (T) receiver, args);
                    } catch (IllegalAccessException
                             | IllegalArgumentException
                             | InstantiationException e) {
                        // These reflection errors come from the receiver or arguments the harness
                        // supplied, not from the target's own code, so they are wrapped as
                        // FuzzException.
                        throw new FuzzException("The harness did something stupid and avoidable, BUG!", e);
                    } catch (InvocationTargetException e) {
                        // The target's own exception is sorted: a HeadlessException becomes a
                        // sandbox violation, VM and linkage errors become user-code failures, and
                        // anything else is rethrown unchecked as the InvocationTargetException
                        // itself, not its cause.
                        Throwable cause = e.getCause();
                        if (cause instanceof HeadlessException) {
                            throw ErrorFactory.sandboxingViolation(
                                    "display GUI forms", cause);
                        } else if (cause instanceof VirtualMachineError
                                || cause instanceof LinkageError) {
                            throw ErrorFactory.userCodeFailed(cause);
                        }

                        throw sneakyThrow(e);
                    }
                });
    }

    /**
     * Reflectively sets up new instances of types, recursively as needed.
     *
     * @param type A representation of the Type to instantiate as an argument.
     * @param hint A unique GenerationHint containing instructions for this step.
     * @return An instantiated object
     */
    public final T generateValue(ResolvedType type, GenerationHint<T> hint) {
        IndentationUtil.indent(hint.depth);
        // Leaf types never recurse: they go straight to the value provider and take its first
        // suggestion, whatever the depth.
        if (type.isPrimitive() || type.isBoxed() || type.isObject()
                || type.isString() || type.isEnum()) {
            return constructFromProvider(type, hint);
        }

        // if it's optional - generate a value of the type it encloses and wrap it with Optional.of
        if (type.toClass().equals(Optional.class)) {
            // Optional must carry exactly one type argument. The enclosed value is generated one
            // level deeper and passed to the static Optional.of with a null receiver; for example
            // Optional<String> generates one String and wraps it.
            assert type.getTypeArguments().length == 1;
            final ResolvedType enclosedType = type.getTypeArguments()[0];
            try {
                return hint.type.invoke(ExecutableInstance.of(type, Optional.class.getMethod("of", Object.class)),
                        null, List.of(generateValue(enclosedType, hint.deeper())), false, false);
            } catch (ReflectiveOperationException e) {
                throw sneakyThrow(e);
            }
        }

        // Types not accessible from basePackage fail here, before any provider runs, so nothing is
        // created or invoked for them.
        if (!classIndex.isAccessible(type.toClass(), basePackage)) {
            throw ErrorFactory.noAccessibleConstructors(type.toClass());
        }

        // construct using from known providers, starting with generators
        return generateFromProviders(type, hint);
    }

    /**
     * Try to use a provider to generate a value without throwing an exception. Returns null
     * on failures.
     */
    private static Object tryProvider(Generator generator, GenerationHint hint) {
        // Any Exception from the generator, and any null or null-valued result, becomes null, so
        // generateFromProviders simply moves to the next generator. Errors are not caught and
        // propagate to the caller.
        try {
            final Object result = generator.get(hint);
            if (result == null || hint.type.isNullValue(result)) {
                return null;
            }

            return result;
        } catch (Exception e) {
            IndentationUtil.indent(hint.depth);
            e.getMessage();
            e.getCause();
            return null;
        }
    }

    /**
     * Returns the first non-null result in the order getProviders lists them. Only when every
     * generator returns null does it fall back to generateSubtype, which can itself throw.
     */
    private T generateFromProviders(final ResolvedType type, final GenerationHint<T> hint) {
        for (Generator<T> provider : getProviders(type)) {
            Object result = tryProvider(provider, hint);
            if (result != null) {
                return (T)result;
            }
        }

        return generateSubtype(type, hint);
    }

    /**
     * Builds the ordered generator list for a type. Strings and Object, arrays, and class types
     * each get one dedicated generator. Every other type gets mock, reflective factory, direct
     * instantiation and static factory methods, followed by subtype providers when abstract or
     * constructor providers when concrete. The generators are only created here; each one runs
     * when tried.
     */
    public final List<Generator<T>> getProviders(final ResolvedType type) {
        // generateValue already handles String and Object before this point, so this branch serves
        // direct callers of this public method.
        if (type.isString() || type.isObject()) {
            return Collections.singletonList(hint -> constructFromProvider(type, hint)); // kick straight to sandbox
        }

        if (type.isArray()) {
            return Collections.singletonList(hint -> {
                    assert type.isArray();

                    // Element count depends on the component type: char arrays get 24 elements,
                    // other primitive arrays 8, and every other array 3; for example a char[] is
                    // filled with 24 generated chars.
                    final int size;
                    if (type.getComponentType().isChar()) {
                        size = 24; // more interesting due to surrogates
                    } else if (type.getComponentType().isPrimitive()) {
                        size = 8; // numbers are more interesting
                    } else {
                        size = 3; // limit arrays and collections to limited size for good measure
                    }

                    IndentationUtil.indent(hint.depth);

                    final ResolvedType componentType = type.getComponentType();
                    final List<T> arrayMembers = new ArrayList<>();
                    // Each element is generated on its own, one level deeper than the array, and
                    // the collected list is handed to ops to build the array.
                    for (int j = 0; j < size; j += 1) {
                        arrayMembers.add(generateValue(componentType, hint.deeper()));
                    }

                    return hint.type.newArrayOf(componentType, arrayMembers);
            });
        } else if (type.isClassType()) {
            // Builds a Class value by loading a class by name through classLoader: the single type
            // argument when parameterized, java.lang.Object when raw.
            return Collections.singletonList(hint -> {
                final String className;

                assert type.isClassType();
                if (!type.isParameterized()) {
                    className = "java.lang.Object";
                } else {
                    final ResolvedType[] classTypeParams = type.getTypeArguments();
                    assert classTypeParams.length == 1;

                    className = classTypeParams[0].getName().toString();
                }

                return hint.type.loadClass(className, classLoader);
            });
        }

        // Mocks, reflective factories and direct instantiation are tried before factory methods.
        Generator<T> mocker = hint -> {
            // Mocks only when a filter is set and it accepts the type with default filter options.
            // Returning null otherwise lets the next generator in the list run.
            if (Harness.this.mocker != null && Harness.this.mocker.isEligibleClass(type, FilterOptions.builder().build())) {
                new StringBuilder("Mocking: ").append(type.toString());
                return hint.type.defaultValue(type);
            }
            return null;
        };

        // Hands the raw class and the hint's ops to ReflectiveFactory, which tries to create a
        // value without going through the discovered constructors.
        Generator<T> created = hint -> ReflectiveFactory.create(type.toClass(), hint.type);
        // Direct instantiation of the type through the hint's ops.
        Generator<T> constructed = hint -> hint.type.newInstance(type);

        // Order matters because the first non-null result wins: mocks beat the reflective factory,
        // which beats direct instantiation, which beats static factory methods.
        Stream<Generator<T>> providers =
                Stream.concat(Stream.of(mocker, created, constructed), providersForMethods(type));

        // Abstract types cannot be built through their own constructors, so subtype providers take
        // their place. This branch must come before providersOf, which asserts the type is not
        // abstract.
        if (type.isAbstract()) {
            // abstract types are built through their subtypes
            providers = Stream.concat(
                    providers,
                    providersFromSubtypes(type));

            return providers.collect(Collectors.toList());
        }

        return Stream.concat(
                providers,
                providersOf(type))
                .collect(Collectors.toList());
    }

    /**
     * Generates one value per parameter type, in parameter order, using the parameter name as a
     * hint when names are available.
     */
    private List<T> generateArgs(ExecutableInstance instance, GenerationHint<T> hints) {

        final ResolvedType[] argTypes = instance.getParameterTypes();

        final List<T> args = new ArrayList<>(argTypes.length);

        List<String> argNames;
        argNames = instance.getParameterNames();

        // parameter names are only used when there is one for every parameter
        if (argNames != null && argNames.size() < argTypes.length) {
            argNames = null;
        }

        GenerationHint<T> argHints = hints.withKind(instance);
        for (int i = 0; i < argTypes.length; i += 1) {
            IndentationUtil.indent(argHints.depth);

            // argHints is reassigned each iteration, so each parameter's name replaces the
            // previous one instead of adding to it.
            final String argName = argNames == null ? null : argNames.get(i);

            // generate value
            argHints = argHints.withName(argName);
            T val = generateValue(argTypes[i].normalized(), argHints);

            // if the first value could not be generated, generate it from the enclosing type
            if (i == 0 && argHints.type.isNullValue(val) && instance.getDeclaringType().isInnerClass()) {
                IndentationUtil.indent(argHints.depth);

                val = generateOrFallback(instance.getDeclaringType().enclosingType(), argHints);
                if (argHints.type.isNullValue(val)) {
                    IndentationUtil.indent(argHints.depth);
                    throw ErrorFactory.instantiationFailed(instance.getDeclaringType().enclosingType().toClass());
                }
            }

            args.add(val);
        }
        return args;
    }

    /**
     * Returns the type argument at index for parameterized types and the fallback otherwise; for
     * example Map<String,Integer> with index 1 gives Integer, while a raw Map gives otherwise.
     */
    private static ResolvedType pickTypeArg(ResolvedType type, int index, ResolvedType otherwise) {
        return type.isParameterized()
                ? type.getTypeArguments()[index]
                : otherwise;
    }

    /**
     * Loads Collection through classLoader without initializing it, so the check compares against
     * that loader's Collection. Failing to load it is treated as fatal.
     */
    private boolean isCollection(final Class type) {
        try {
            final Class clazz = Class.forName("java.util.Collection", false, classLoader);
            return clazz.isAssignableFrom(type);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to load rt.jar class", e);
        }
    }

    /**
     * Assigns generated values to the public, non-final, non-static fields of a value.
     */
    private void mutateFields(T val, ResolvedType type, GenerationHint<T> hint) {

        assert !hint.type.isNullValue(val);
        assert !type.isArray();

        final Class<?> clazz;
        clazz = type.toClass();
        final Field[] fields;
        // getFields returns public fields only, including inherited ones.
        fields = clazz.getFields();
        // Sorted by name because getFields returns fields in no particular order; sorting makes
        // the assignment order, and so the generated values, repeatable.
        Arrays.sort(fields, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));

        IndentationUtil.indent(hint.depth);
        for (Field f : fields) {
            // Final and static fields are skipped, so only instance state of this one value is
            // changed.
            if (Modifier.isFinal(f.getModifiers())
                    || Modifier.isStatic(f.getModifiers())) {
                continue;
            }

            IndentationUtil.indent(hint.depth);
            f.toGenericString();
            // The field's type is resolved against the owning type, so a generic field gets that
            // type's arguments. Each value is generated one level deeper.
            T fieldVal = generateValue(type.typeOfField(f), hint.deeper());
            hint.type.setField(val, f, fieldVal);
        }
    }

    /**
     * Calls indexed setters of a value with generated arguments.
     */
    private void mutateSetters(T val, ResolvedType type, GenerationHint<T> hint) {
        assert !type.isArray();
        assert !hint.type.isNullValue(val);

        final Class<?> clazz;
        final String className;
        clazz = type.toClass();
        className = clazz.getName();

        final int maxSetterCalls;
        maxSetterCalls = config.maxSetterCalls;
        // A maxSetterCalls of zero disables setter calls entirely.
        if (maxSetterCalls == 0) {
            Integer.valueOf(hint.depth);
            IndentationUtil.indent(hint.depth);
            return;
        }

        final List<String> setters;
        // Setter signatures come from the class index, not from reflection; they are matched to
        // reflective Methods below by MethodKeys.keyOf.
        setters = new ArrayList<String>(classIndex.settersOf(className).keySet());

        if (setters.isEmpty()) {
            return;
        }

        // Parsed signatures are ordered with MemberRanker.setterFirst, so the best-ranked setters
        // are called first.
        Collections.sort(setters, java.util.Comparator.comparing(MethodKeys::fromSignature, MemberRanker.setterFirst));
        // Calls are capped at the smaller of maxSetterCalls and the number of setters; for example
        // 5 allowed calls and 3 setters give 3 calls.
        final int setterCalls = maxSetterCalls > setters.size() ? setters.size() : maxSetterCalls;

        if (LOG.isTraceEnabled()) {
            for (String encoded : setters) {
            }
        }

        Map<String, Method> setterMethods;
        try {
            // Collectors.toMap throws on duplicate keys. That failure, like any other here, makes
            // the method return without calling any setter.
            setterMethods = Arrays.stream(clazz.getMethods())
                    .collect(Collectors.toMap(MethodKeys::keyOf, m -> m));
        } catch (Throwable e) {
            Integer.valueOf(hint.depth);
            IndentationUtil.indent(hint.depth);
            return;
        }

        IndentationUtil.indent(hint.depth);
        setterMethods.size();
        setters.size();
        // The loop stops only when j equals setterCalls exactly, so it relies on a non-negative
        // count.
        for (int j = 0; j != setterCalls; j += 1) {
            // The index wraps modulo config.maxSetters; with maxSetters 2 and three calls, the
            // setters at sorted positions 0, 1 and 0 are called.
            String encoded = setters.get(j % config.maxSetters);

            Method meth = setterMethods.get(encoded);
            assert meth != null : "Unable to find setter, mismatch between index and reflection";

            IndentationUtil.indent(hint.depth);
            meth.getName();
            meth.getParameterTypes();

            ExecutableInstance call;
            // Resolved against the value's own type, so generic setter parameters use its type
            // arguments; the arguments are generated one level deeper.
            call = executableResolver.resolveExecutable(type, meth, hint.depth);
            List<T> args;
            args = generateArgs(call, hint.deeper().withKind(call));

            // An exception thrown by the setter itself is swallowed so the remaining setters still
            // run; any other exception propagates.
            try {
                Integer.valueOf(hint.depth);
                IndentationUtil.indent(hint.depth);
                hint.type.invokeMethod(val, call, args);
                Integer.valueOf(hint.depth);
                IndentationUtil.indent(hint.depth);
            } catch (InvocationTargetException ex) {
                Integer.valueOf(hint.depth);
                IndentationUtil.indent(hint.depth);
            }
        }

        return;
    }

    /**
     * Constructs a value from the first candidate suggested by the value provider.
     */
    private T constructFromProvider(ResolvedType type, GenerationHint<T> hint) {
        assert type.isPrimitive() || type.isBoxed() || type.isString() || type.isObject() || type.isEnum();

        String name;
        name = hint.name;

        TargetInfo info;
        // The info carries the depth, the parameter name, and annotations from the executable
        // being filled when the hint has one, so suggestions can depend on all three.
        info = TargetInfo.builder(hint.depth)
                .fromAnnotations(hint.kind != null
                        ? hint.kind.getExecutable()
                        : null)
                .withName(name)
                .build();

        List<TargetCandidate> results;
        // Only the first suggestion is used. It must be a one-step expression whose step is a
        // StringConstant, and that constant's value becomes the generated value.
        results = valueProvider.suggest(type, info);

        assert !results.isEmpty() : "expected non-empty results from ObjectProvider";

        ExpressionArgument expr = results.get(0).candidate;
        assert expr.getStatements().size() == 1 : String.format("expected BlockExpr with single step, but got %s", expr.toString());
        assert expr.firstStep() instanceof StringConstant : String.format("expected BlockExpr with ImmediateExpr, but got %s", expr.toString());

        final ResolvedType exprType;
        exprType = expr.firstStep().getType();

        IndentationUtil.indent(hint.depth);

        final ResolvedType retType;
        // Boxed expression types are unboxed before wrapping, so an Integer suggestion is wrapped
        // as int.
        retType = exprType.isBoxed()
                ? TypeUtils.unboxed(exprType)
                : exprType;
        return hint.type.wrapInstance(retType.toClass(), ((StringConstant) expr.firstStep()).getValue());
    }

    private T generateOrFallback(ResolvedType type, GenerationHint<T> hint) {
        // With mocking off this goes straight to generateSubtype. Otherwise it tries a mock
        // default and falls back to generateSubtype on any Throwable.
        if (!config.allowMocking) {
            return generateSubtype(type, hint);
        }

        try {
            return hint.type.defaultValue(type);
        } catch (Throwable e) {
            // mocking failed, fall back to subtypes
            return generateSubtype(type, hint);
        }
    }

    /**
     * For raw abstract types, up to config.maxImplementations subtype names are loaded, unloadable
     * ones dropped, and each one is resolved at depth 0 before its constructor providers are
     * added. With no subtypes at all, a single fallback generator is returned instead.
     */
    private Stream<Generator<T>> providersFromSubtypes(final ResolvedType type) {
        assert !type.isPrimitive(); // Primitive interfaces would be useless.

        final Stream<ResolvedType> genericTypes;

        if (!type.isParameterized()) {
            final List<String> subtypes = subtypeFinder.findSubtypes(type.toClass(), config.maxImplementations);
            if (subtypes.isEmpty()) {
                return Stream.of(hint -> generateOrFallback(type, hint));
            }

            genericTypes = subtypes.stream()
                    .map(
                            className -> {
                                try {
                                    // initialize=false avoids running static initializers of
                                    // candidate subtypes. Classes that fail to load or link become
                                    // null and are filtered out next.
                                    return Class.forName(className, false, classLoader);
                                } catch (ClassNotFoundException
                                        | NoClassDefFoundError
                                        | ExceptionInInitializerError e) {
                                    return null;
                                }
                            })
                    .filter(Objects::nonNull)
                    .map(clazz -> executableResolver.resolveType(clazz, 0));
        } else {
            // check for a single abstract method from functional interface
            final Optional<T> abstractImpl = findAbstractImpl(type);
            if (abstractImpl.isPresent()) {
                return Stream.of(hint -> abstractImpl.get());
            }

            // Parameterized abstract types take their subtypes from the generic resolver instead
            // of the name-based finder.
            genericTypes = executableResolver.findInstantiableSubtypes(type);
        }

        // Each subtype contributes its own constructor providers, flattened into one stream in
        // subtype order.
        return genericTypes.flatMap(this::providersOf);
    }

    private static Optional findAbstractImpl(ResolvedType type) {
        final Class aClass = type.toClass();
        if (!aClass.isAnnotationPresent(FunctionalInterface.class)) {
            return Optional.empty();
        }

        final Optional<Method> abstractMethod = Arrays.stream(aClass.getMethods())
                .filter(method -> java.lang.reflect.Modifier.isAbstract(method.getModifiers()))
                .findFirst();
        if (!abstractMethod.isPresent()) {
            return Optional.empty();
        }

        final Method method = abstractMethod.get();
        ExecutableInstance.of(type, (Executable) method, new ResolvedType[0]);

        return Optional.empty();
    }

    /**
     * Search for a static member method that returns an instance of the type
     */
    private Stream<Generator<T>> providersForMethods(final ResolvedType type) {
        // Types flagged as having no factory methods contribute no generators at all.
        if (type.hasNoFactoryMethods()) {
            return Stream.empty();
        }

        final Stream<Method> methods = methodProvider.findMethods(type);

        // Each factory method becomes a generator that returns null once the hint depth reaches
        // config.maxDepth, which bounds recursion. With maxDepth 3, a hint at depth 3 skips every
        // factory method.
        return methods.map(method -> hints -> {
                if (hints.depth >= config.maxDepth) {
                    return null;
                }
                return generateFromMethod(type, hints, method);
            });
    }

    private T generateFromMethod(ResolvedType type, GenerationHint<T> hint, Method method) {
        final ExecutableInstance call;
        // Resolved against the method's declaring class, which can differ from the type being
        // generated.
        call = executableResolver.resolveExecutable(ResolvedType.of(method.getDeclaringClass()), method, hint.depth);
        List<T> args;
        args = generateArgs(call, hint.deeper().withKind(call));

        try {
            Object result;
            IndentationUtil.indent(hint.depth);
            method.toGenericString();
            // A null receiver is passed, matching the static factory methods this path is built
            // for.
            result = hint.type.invoke(call, null, args, false, false);
            // A null-valued result returns null, so the next generator is tried.
            if (hint.type.isNullValue((T) result)) {
                Integer.valueOf(hint.depth);
                IndentationUtil.indent(hint.depth);
                return null;
            }

            Integer.valueOf(hint.depth);
            IndentationUtil.indent(hint.depth);
            // A usable result is filled with elements, fields or setters before it is returned.
            mutateResult((T) result, type, hint);

            return (T)result;
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | LinkageError e) {
            // failures may be expected since factory methods are taken from anywhere
            Throwable cause = e.getCause();
            IndentationUtil.indent(hint.depth);
        }
        // Reached only after a caught failure. The null tells generateFromProviders to try the
        // next generator; uncaught exceptions go on to tryProvider.
        return null;
    }

    private void mutateResult(T result, final ResolvedType type, final GenerationHint<T> hint) {
        if (hint.type.isNullValue(result)) {
            return;
        }
        assert result != null;
        assert !type.isArray();

        // Lists, sets and maps get one generated element each; other objects get their fields
        // and setters mutated.
        if (List.class.isAssignableFrom(type.toClass())) {
            // create values to insert into list

            final ResolvedType elementType = pickTypeArg(type.asSuperType(List.class), 0, ResolvedType.OBJECT);
            // The element type comes from viewing the type as a List, or Object for raw lists.
            // Exactly one element is added, and any failure is swallowed, leaving the list as the
            // factory returned it.
            try {
                IndentationUtil.indent(hint.depth);

                GenerationHint<T> elementHints = hint.deeper();
                T element = generateValue(elementType, elementHints);
                hint.type.addToList(result, element);
            } catch (Throwable e) {
                new StringBuilder("Harness.mutateList() has FAILED: ").append(e.getMessage());
            }
        } else if (Set.class.isAssignableFrom(type.toClass())) {
            // Same as for lists: one element of the Set view's type argument, or Object, with
            // failures swallowed.
            ResolvedType elementType = pickTypeArg(type.asSuperType(Set.class), 0, ResolvedType.OBJECT);
            try {
                IndentationUtil.indent(hint.depth);
                GenerationHint<T> elementHints = hint.deeper();
                T element = generateValue(elementType, elementHints);
                hint.type.addToSet(result, element);
            } catch (Throwable e) {
                new StringBuilder("Harness.mutateSet() has FAILED: ").append(e.getMessage());
            }
        } else if (Map.class.isAssignableFrom(type.toClass())) {
            // create values to insert into map
            ResolvedType mapType = type.asSuperType(Map.class);
            // Key and value types are type arguments 0 and 1 of the Map view; for example a
            // Map<String,Long> result gets one String key mapped to one Long value.
            ResolvedType keyType = pickTypeArg(mapType, 0, ResolvedType.OBJECT);
            ResolvedType valType = pickTypeArg(mapType, 1, ResolvedType.OBJECT);
            try {
                IndentationUtil.indent(hint.depth);

                GenerationHint<T> typeHints = hint.deeper();
                // Key and value share the same deeper hint.
                GenerationHint<T> keyHints = typeHints;
                GenerationHint<T> valHints = typeHints;

                T key = generateValue(keyType, keyHints);
                T value = generateValue(valType, valHints);
                hint.type.putInMap(result, key, value);
            } catch (Throwable e) {
                new StringBuilder("Harness.mutateList() has FAILED: ").append(e.getMessage());
            }
            // Generally, avoid mutating collections with unknown contents
        } else if (isCollection(type.toClass())) {
            // noop
        } else {
            // Only mutate non-Collection and non-Map Objects
            if (config.setPublicFields) {
                // Public fields are set only when config.setPublicFields is on; setters are
                // attempted in this branch either way.
                mutateFields(result, type, hint);
            }
            mutateSetters(result, type, hint);
        }
    }

    private Stream<Generator<T>> providersOf(ResolvedType type) {
        assert !type.isAbstract();
        assert !type.isArray();
        // Callers handle abstract, array and Object types before reaching here, so only concrete
        // class types arrive.
        assert !type.isObject() : "Type Object expected to be handled already";

        return constructorProviders(type);
    }

    private Stream<Generator<T>> constructorProviders(ResolvedType type) {
        final Class clazz;
        clazz = type.toClass();
        // TimeZone is special-cased to a dedicated creator in ops instead of its constructors.
        if (clazz.equals(TimeZone.class)) {
            return Stream.of(hint -> hint.type.createTimeZone());
        } else if (clazz.equals(Class.class)) {
            return Stream.of(hint -> hint.type.newArray(type));
        }

        List<? extends Constructor<?>> ctors;
        // The constructor finder is capped by config.maxCtors from the constructor of this class.
        ctors = constructorFinder.findConstructors(type);

        if (ctors.isEmpty()) {
            return Stream.of(hint -> hint.type.newArray(type));
        }

        // Each constructor becomes a depth-limited generator, with the same maxDepth cutoff as
        // factory methods.
        return ctors.stream().map(constructor -> hints -> {
                if (hints.depth >= config.maxDepth) {
                    return null;
                }

                return generateFromConstructor(constructor, hints, type);
            });
    }

    private T generateFromConstructor(Constructor<?> constructor, GenerationHint<T> hints, ResolvedType resolvedType) {
        final List<T> args;

        final ExecutableInstance instance;
        instance = executableResolver.resolveExecutable(resolvedType, constructor, hints.depth);
        // Arguments are generated one level deeper, marked with this constructor as their
        // executable.
        args = generateArgs(instance, hints.deeper().withKind(instance));

        try {
            // An exception thrown by the constructor, or a linkage failure, is caught, and control
            // falls through to the return below.
            return hints.type.newObject(instance, args, false);
        } catch (InvocationTargetException | LinkageError e) {
            Throwable cause = e.getCause();

            IndentationUtil.indent(hints.depth);
        }

        return hints.type.newArray(resolvedType);
    }

    /**
     * Generates a fallback value for an abstract type or interface, failing when none of its
     * subtypes can be used.
     */
    private T generateSubtype(final ResolvedType type, final GenerationHint<T> hint) {
        // An accessible type is handed straight to ops.newArray. Otherwise a raw type succeeds as
        // soon as one of up to 10 found subtypes loads, and a parameterized type needs at least
        // one instantiable subtype. Having no candidate raises an unrecoverable error.
        if (classIndex.isAccessible(type.toClass(), basePackage)) {
            return hint.type.newArray(type);
        }

        final List<String> subtypes;

        if (!type.isParameterized()) {
            subtypes = subtypeFinder.findSubtypes(type.toClass(), 10);
            for (String className : subtypes) {
                try {
                    // Loading is only a presence check; the value returned is still built from
                    // type, not from the loaded subtype.
                    Class.forName(className, false, classLoader);
                    return hint.type.newArray(type);
                } catch (ClassNotFoundException | TypeNotPresentException | ExceptionInInitializerError e) {
                    // okay
                }
            }

            throw ErrorFactory.unrecoverableRuntimeMessage(String.format(
                "Can't find subtype of class '" + type + "'"));
        } else {
            // check for instantiatable subtypes
            final Stream<ResolvedType> instantiable = executableResolver.findInstantiableSubtypes(type);
            // findFirst consumes the stream, so only the existence of one subtype is checked.
            if (!instantiable.findFirst().isPresent()) {
                throw ErrorFactory.unrecoverableRuntimeMessage(String.format(
                    "Can't find subtype of class '" + type + "'"));
            }
        }

        return hint.type.newArray(type);
    }

    private static void logParameters(ExecutableInstance call, Object declaring, List args) {
        // Does nothing unless trace logging is enabled.
        if (!LOG.isTraceEnabled()) {
            return;
        }
        final Parameter[] parameters;
        parameters = call.getExecutable().getParameters();

        assert args != null;
        if (args.size() != parameters.length) {
            Integer.valueOf(parameters.length);
            Integer.valueOf(args.size());
        }

        Integer.valueOf(parameters.length);
        for (int i = 0; i < args.size(); i += 1) {
            Parameter parm = parameters[i];

            // need to get the toString somehow safely...
            Object pval = args.get(i);
            // A generated value's toString can throw, so any Throwable yields a placeholder
            // string.
            String str = "null";
            if (pval != null) {
                try {
                    str = pval.toString();
                } catch (Throwable e) {
                    str = "???";
                }
            }
            parm.getType();
            parm.getParameterizedType();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so any Throwable, checked or not, leaves unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e), so the
        // compiler sees that path end.
        throw (E) thrown;
    }

    /**
     * Deferred invocation returned by buildInvoker; each call runs the target once and returns
     * whatever invokeRaw gives back.
     */
    public interface Call {
        Object call();
    }
}
