/*
 * Turns a Spring controller method into a MockMvc test in three steps, all sharing the state that
 * create fixes. analyzeRequest reads the method's request mapping and pulls path variables out of
 * the route. Under a time limit it then generates TIR expressions for path variables, ordinary
 * parameters and entity fields, and packs them into a BuildResult. buildArrangeAndAct lays those
 * expressions out as statements that build a request through MockMvcRequestBuilders, chain param
 * calls onto it and pass it to perform on an autowired MockMvc input. replay runs those statements
 * again and appends andExpect chains that check the status, model or content seen in that run.
 */
package com.zalviren.fuzztest.spring;

import com.zalviren.analysis.ClassValues;
import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.collect.MultiMap;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.fuzztest.errors.SafeCalls;
import com.zalviren.fuzztest.assertions.TirExecutor;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.generator.FuzzException;
import com.zalviren.fuzztest.generator.Harness;
import com.zalviren.fuzztest.finder.GenerationHint;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.fuzztest.main.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.returns.ReplayResults;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.hints.GenericTypeResolver;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Spring MockMvc based tests for controller methods.
 */
public class SpringMvcTestsBuilder {

    /**
     * JVM descriptor of the MockMvcRequestBuilders factory that takes a URL template and Object
     * varargs, as in get(String, Object...); the HTTP method name picked in analyzeRequest is
     * called with it.
     */
    private String methodDescriptor;
    /**
     * Descriptor for param(String, String...) on the request builder; each request parameter and
     * each required entity field is attached through it.
     */
    private String pairMethodDescriptor;
    /**
     * Descriptor for perform(RequestBuilder) returning ResultActions, the call that forms the act
     * step of each test.
     */
    private String performDescriptor;
    /**
     * Set by create right after construction, not by the constructor; every instance method
     * dereferences it, and since the constructor is private, create is the only way to obtain a
     * builder.
     */
    private SpringContext context;

    private static final Logger logger = LoggerFactory.getLogger(SpringMvcTestsBuilder.class);

    /**
     * Leaves context null; create fills it in before handing the builder out.
     */
    private SpringMvcTestsBuilder(String methodDescriptor, String pairMethodDescriptor, String performDescriptor) {
        this.methodDescriptor = methodDescriptor;
        this.pairMethodDescriptor = pairMethodDescriptor;
        this.performDescriptor = performDescriptor;
    }

    /**
     * Factory method
     * 
     * @param ctx
     * @return a builder for the given Spring context
     */
    public static SpringMvcTestsBuilder create(SpringContext ctx) {
        // The three classes come from the context's isolated types, so the descriptors name the
        // classes as loaded for that context; Type.getDescriptor turns each one into the L...;
        // form used inside a method descriptor.
        String requestType = Type.getDescriptor(ctx.getIsolatedTypes().MockHttpServletRequestBuilder());
        String resultType = Type.getDescriptor(ctx.getIsolatedTypes().ResultActions());
        String builderType = Type.getDescriptor(ctx.getIsolatedTypes().RequestBuilder());
        // Varargs parameters appear as arrays in descriptors, so String, Object... becomes
        // "Ljava/lang/String;[Ljava/lang/Object;", with the request builder type appended as the
        // return type.
        SpringMvcTestsBuilder result = new SpringMvcTestsBuilder("(Ljava/lang/String;[Ljava/lang/Object;)" + requestType,
                                                             "(Ljava/lang/String;[Ljava/lang/String;)" + requestType,
                                                             "(" + builderType + ")" + resultType);
        // Assigned here because the constructor only takes the three descriptors.
        result.context = ctx;
        return result;
    }

    /**
     * Collects the request route, its path variables and the generated argument sections for a controller method.
     */
    public final BuildResult analyzeRequest(ResolvedType clazz,
                                            ExecutableInstance method,
                                            ExpressionBuilder builder,
                                            GenericTypeResolver typeResolver,
                                            long timeout,
                                            FuzzConfig fuzzConfig,
                                            ClassIndex classIndex) {

        // get the request details
        RequestInfo requestInfo = new RequestInfo();
        // The mapping is read through the context's object constructor from the reflective Method;
        // it supplies both the route template and the list of HTTP mappings.
        ControllerRequestMapping requestMapping = context.getObjectConstructor()
                                                         .getSpringBootControllerRequestMapping(method.getMethod());
        requestInfo.route = requestMapping.getRoute();
        // With no HTTP mappings the request falls back to get, and with several only the first is
        // used. The string later becomes the name of the static MockMvcRequestBuilders method to
        // call, so it has to match one, such as get or post.
        requestInfo.httpMethod = requestMapping.getHTTPMappings().isEmpty() ? "get" : requestMapping.getHTTPMappings()
                                                                                                    .get(0);
        List<String> toReplace = new ArrayList<>();
        // Scans the route for brace placeholders; the update step searches from start, which the
        // body has already moved past the opening brace. Example: for
        // "/owners/{ownerId}/pets/{petId}" the first brace is at 8, start becomes 9 and the
        // closing brace is at 16, giving "ownerId"; the next search from 9 finds the brace at 23
        // before "petId".
        for (int start = requestInfo.route.indexOf("{"); start >= 0; start = requestInfo.route.indexOf("{", start)) {
            int end = requestInfo.route.indexOf("}", ++start);
            // A brace with no closing brace after it makes indexOf return -1, which is below
            // start, so scanning stops and the rest of the route stays as written.
            if (end < start) {
                break;
            }
            String variableName = requestInfo.route.substring(start, end);
            // The type comes from the controller parameter bound to this placeholder name; null
            // means no parameter claims it.
            Class<?> variableType = this.context.getTestsBuilder().getPathVariableType(variableName, method.getMethod());
            if (variableType != null) {
                requestInfo.pathVariables.add(new PathVariableInfo(variableName, ResolvedType.of(variableType)));
            } else {
                toReplace.add('{' + variableName + '}');
            }
        }
        // String.replace swaps every occurrence, so a placeholder repeated in the route is
        // rewritten everywhere in one pass, and a duplicate entry in toReplace finds nothing left
        // to change.
        for (String r : toReplace) {
            requestInfo.route = requestInfo.route.replace(r, "*");
        }
        // Repositories reachable from the controller class, looked up through the class index and
        // handed to the BuildResult.
        Map<ResolvedType, DataRepository> requestRepositories = RepositoryScanner.forContext(this.context)
                                                                                 .findRepositories(clazz, classIndex);

        // Maps path variables to the types that the controller's ModelAttribute methods produce
        // for them; see findModelAttributeTypes.
        Map<PathVariableInfo, ResolvedType> pathVariableTypes = findModelAttributeTypes(clazz,
                                                                                        requestInfo,
                                                                                        typeResolver);
        // One prototype value per distinct path variable, taken from the context's data provider;
        // buildSections uses it instead of a generated value when the variable's type is opaque.
        Map<PathVariableInfo, Object> pathVariablePrototypes = resolvePathVariables(requestInfo.pathVariables);
        // Names and defaults of the controller parameters in declaration order. The assert checks
        // there is one per parameter, which buildSections relies on when it indexes this list by
        // parameter position.
        List<ControllerMethodParam> params = this.context.getObjectConstructor()
                                                         .getControllerMethodParameterNamesAndDefaultValues(method.getMethod());
        assert params.size() == method.getMethod().getParameterCount();
        // The harness generates values using the package of the method's declaring class and the
        // class loader of the builder's context; buildSections shares this one instance between
        // path variables and parameters.
        Harness harness = new Harness<>(fuzzConfig,
                                        ClassValues.packageOf(method.getDeclaringType().toClass()),
                                        builder.getContext().getClassLoader(),
                                        classIndex,
                                        null);
        // Value generation runs under the time limit. A timeout is handed to SafeCalls rather
        // than propagating from here.
        TestSections sections = SafeTimedExecutor.run(timeout,
                                                      () -> buildSections(method,
                                                                          params,
                                                                          requestInfo.pathVariables,
                                                                          pathVariablePrototypes,
                                                                          builder,
                                                                          harness),
                                                      (first, second) -> SafeCalls.callOrDefault(first, second),
                                                      null);
        // Packs the route details and generated sections for buildArrangeAndAct, which reads the
        // route, the HTTP method and the sections from it.
        return new BuildResult(requestInfo, requestRepositories, pathVariableTypes, pathVariablePrototypes, params, sections);
    }

    /**
     * Builds the arrange and act statements of a MockMvc test from an analyzeRequest result and
     * returns them as a TestCase whose target is the perform call. The statement order is: MockMvc
     * placeholder, path-variable prerequisites, route string, URI variable array, request builder,
     * parameter statements and param calls, entity-field param calls, MockMvc assignment, perform.
     * A LinkageError while building, such as an isolated type failing to link, makes it return
     * null.
     */
    @CallsUserCodeUnprotected
    public final TestCase buildArrangeAndAct(final ExecutableInstance methodUnderTest,
                                              final ExpressionBuilder builder,
                                              BuildResult buildResult,
                                              final TargetSuggester suggester,
                                              final int suggestionDepth) {
        try {
            // Holds the test's declared inputs; only the MockMvc field is added here, and the set
            // is passed to builder.build at the end.
            final SortedSet<TirInput> testInputs = new TreeSet<>();
            // Initialize the return value.
            List<TirExpression> arrangeAndAct = new ArrayList<>();
            {
                // Generate (and save in test inputs) a new MockMvc manually
                TirInput mockMvcInput = new TirInput(ResolvedType.of(this.context.getIsolatedTypes().MockMvc()),
                                                                              "mockMvc",
                                                                              Collections.singletonList(new TirConfig(AnnotationKind.AUTOWIRED)));
                // Declared as an input with the AUTOWIRED config so the emitted test receives
                // MockMvc by injection instead of constructing it.
                testInputs.add(mockMvcInput);

                // A visible null placeholder is placed first; near the end it is assigned from the
                // MockMvc input, and that assignment becomes the receiver of perform.
                NullValue mockMvcNull = new NullValue();
                mockMvcNull.setVisible(true);
                addUnique(mockMvcNull, arrangeAndAct);
                TestSections sections = buildResult.sections;
                // Prerequisites hold the path-variable values and the statements that build them;
                // they are made visible and placed before the route and the request builder that
                // reference them.
                sections.prerequisites.forEach(e -> e.setVisible(true));
                addAllUnique(sections.prerequisites, arrangeAndAct);
                
                // The route, with unclaimed placeholders already replaced by "*", becomes the URL
                // template argument.
                StringConstant path = builder.stringConstant(buildResult.request.route);
                path.setVisible(true);
                addUnique(path, arrangeAndAct);
                // Calls the static factory named by the HTTP method, for example get(route, new
                // Object[] {...}). The Object array comes from buildListValue and lists the
                // path-variable values in the order their placeholders appear in the route, which
                // matches how MockMvc fills URI variables by position.
                InvocationExpression requestBuilder = builder.staticCall(this.context.getIsolatedTypes()
                                                                     .MockMvcRequestBuilders(),
                                                                 buildResult.request.httpMethod,
                                                                 this.methodDescriptor,
                                                                 new TirExpression[] { path,
                                                                                       buildListValue(sections.namedValues,
                                                                                                           arrangeAndAct,
                                                                                                           builder) });
                addUnique(requestBuilder, arrangeAndAct);

                // Starts from the parameter-building statements. Expressions created for param
                // calls are appended after them, and those folded into a call are filtered out
                // when the list is copied into arrangeAndAct.
                List<TirExpression> controllerEntities = new ArrayList<>(sections.actions);
                // Tip of the builder chain: each param call takes the previous tip as its receiver
                // and then becomes the new tip, so perform receives the whole chain.
                InvocationExpression mockMvcBuilder = requestBuilder;
                // Expressions whose values were folded into param arrays, such as a collection and
                // its add or put calls; they are left out of the emitted statements.
                final Set<TirExpression> generatedArguments = new HashSet<>();
                // now manage the path variables and request parameters
                for (Map.Entry<String, ParamValue> paramValue : sections.parameters.entrySet()) {
                    final String paramName = paramValue.getKey();
                    final ParamValue pv = paramValue.getValue();
                    final TirExpression paramExpression = pv.expression;

                    ArgumentSet args;
                    // MultiValueMap is tested before Map because it is itself a Map and would
                    // otherwise take the plain Map branch, losing the grouping of its list values.
                    if (this.context.getIsolatedTypes()
                                    .MultiValueMap()
                                    .isAssignableFrom(paramExpression.getType().toClass())) {
                        args = buildMultiValueMapArgument(sections, paramExpression);
                    } else if (Map.class.isAssignableFrom(paramExpression.getType().toClass())) {
                        // Each put on the map becomes a request parameter named by its key
                        // expression.
                        args = buildMapArgument(sections, paramExpression);
                    } else if (List.class.isAssignableFrom(paramExpression.getType().toClass())) {
                        // A list becomes one parameter under its own name, with one value per add
                        // call.
                        args = buildListArgument(paramName, sections, paramExpression, builder);
                    } else if (String.class.isAssignableFrom(paramExpression.getType().toClass())) {
                        // A String value is sent unchanged. When the parameter is not required,
                        // args stays empty, so no param call is emitted and the value expression
                        // remains among the statements.
                        args = new ArgumentSet();
                        if (pv.required) {
                            StringConstant nameExpr = builder.stringConstant(paramName);
                            addUnique(nameExpr, controllerEntities);
                            args.values.put(nameExpr,
                                paramExpression);
                        }
                    } else if (paramExpression.getType().toClass().isPrimitive()) {
                        args = new ArgumentSet();
                        if (pv.required) {
                            StringConstant nameExpr = builder.stringConstant(paramName);
                            addUnique(nameExpr, controllerEntities);
                            // String has no valueOf(byte) or valueOf(short), so those two widen to
                            // valueOf(int); other primitives use their own descriptor, so a long,
                            // for example, yields "(J)Ljava/lang/String;".
                            InvocationExpression valueExpr = builder.staticCall("java.lang.String",
                                          "valueOf",
                                          "("
                                                  + (paramExpression.getType().isByte()
                                                     || paramExpression.getType().isShort() ? "I"
                                                                                : paramExpression.getType().getDescriptor())
                                                  + ")Ljava/lang/String;",
                                          new TirExpression[] { paramExpression });
                            addUnique(valueExpr, controllerEntities);
                            args.values.put(nameExpr, valueExpr);
                        }
                    } else {
                        args = new ArgumentSet();
                        if (pv.required) {
                            StringConstant nameExpr = builder.stringConstant(paramName);
                            addUnique(nameExpr, controllerEntities);
                            // Any other type is turned into text through String.valueOf(Object),
                            // which gives "null" for a null reference and otherwise the value's
                            // toString.
                            InvocationExpression valueExpr = builder.staticCall("java.lang.String",
                                          "valueOf",
                                          "(Ljava/lang/Object;)Ljava/lang/String;",
                                          new TirExpression[] { paramExpression });
                            addUnique(valueExpr, controllerEntities);
                            args.values.put(nameExpr, valueExpr);
                        }
                    }
                    
                    // Consumed expressions go into generatedArguments, which keeps them out of the
                    // copy into arrangeAndAct.
                    addAllUnique(args.seen, generatedArguments);
                    // Extra expressions the argument needs in the output, such as the
                    // parameter-name constant for a list.
                    addAllUnique(args.expressions, controllerEntities);
                    // asMap groups values under their key, so each key yields a single param(name,
                    // String[]) call holding all its values. Example: a list "ids" with two add
                    // calls becomes param("ids", new String[] {first, second}).
                    for (Map.Entry<TirExpression, List<TirExpression>> entry : args.values.asMap()
                                                                                      .entrySet()) {
                        // The key becomes the name argument of param and is made visible so it
                        // appears in the emitted test.
                        entry.getKey().setVisible(true);
                        ArrayExpression valueArray = builder.newArray(builder.getContext()
                                                                         .resolveType("java.lang.String"),
                                                                   entry.getValue());
                        // The array is added before the param call that uses it, so the statement
                        // defining it comes before its use.
                        addUnique(valueArray, controllerEntities);
                        mockMvcBuilder = builder.instanceCall(this.context.getIsolatedTypes()
                                                               .MockHttpServletRequestBuilder(),
                                                           "param",
                                                           this.pairMethodDescriptor,
                                                           mockMvcBuilder,
                                                           new TirExpression[] { entry.getKey(),
                                                                                 valueArray });
                        addUnique(mockMvcBuilder, controllerEntities);
                    }
                }
                // Copies the parameter statements in order and skips those folded into param
                // arrays; a list's add calls, for example, vanish because their arguments already
                // sit in the String array.
                for (TirExpression expr : controllerEntities) {
                    if (!generatedArguments.contains(expr)) {
                        addUnique(expr, arrangeAndAct);                    
                    }
                }
                // required entity fields are sent as request parameters
                for (EntityField i : sections.entityFields) {
                    // A field counts as required only when the entity parameter carries
                    // javax.validation.Valid and the mapped field itself is marked required.
                    if (i.required) {
                        StringConstant fieldNameExpr = builder.stringConstant(i.fieldName);
                        fieldNameExpr.setVisible(true);
                        addUnique(fieldNameExpr, arrangeAndAct);
                        StringConstant bodyValue = null;
                        // The suggester must be supplied whenever a required entity field exists;
                        // otherwise it is never touched.
                        assert suggester != null;
                        // Asks for candidate values for the field's type and name at the given
                        // depth and takes the first one whose constant is not null. The chosen
                        // text is copied into a new constant from this builder rather than reusing
                        // the candidate's expression.
                        for (TargetCandidate candidate : suggester.suggest(i.fieldType,
                                                                           TargetInfo.builder(suggestionDepth)
                                                                                     .withName(i.fieldName)
                                                                                     .build())) {
                            // Candidates are expected to be string constants; with assertions off,
                            // any other expression makes the cast throw ClassCastException.
                            assert candidate.candidate.getExpression() instanceof StringConstant;
                            StringConstant stringExpr = (StringConstant) candidate.candidate.getExpression();
                            if (!stringExpr.isNull()) {
                                bodyValue = builder.stringConstant(stringExpr.getValue().toString());
                                break;
                            }
                        }
                        // The loop is expected to find at least one non-null candidate for each
                        // required field.
                        assert bodyValue != null;
                        addUnique(bodyValue, arrangeAndAct);
                        ArrayExpression bodyArray = builder.newArray(builder.getContext()
                                                                           .resolveType("java.lang.String"),
                                                                    new TirExpression[] { bodyValue });
                        addUnique(bodyArray, arrangeAndAct);
                        // Extends the same chain as the request parameters, so entity fields
                        // follow all parameters in the request.
                        mockMvcBuilder = builder.instanceCall(this.context.getIsolatedTypes()
                                                               .MockHttpServletRequestBuilder(),
                                                           "param",
                                                           this.pairMethodDescriptor,
                                                           mockMvcBuilder,
                                                           new TirExpression[] { fieldNameExpr,
                                                                                 bodyArray });
                        addUnique(mockMvcBuilder, arrangeAndAct);
                    }
                }

                // apply the perform method
                TirExpression mockMvc = ExpressionBuilder.assign(mockMvcInput, mockMvcNull);
                mockMvc.setVisible(true);
                addUnique(mockMvc, arrangeAndAct);
                // perform on the full builder chain is the act step; the same expression is passed
                // to build as the test's target, which replay later reads back with getTarget.
                InvocationExpression resultActions = builder.instanceCall(mockMvc.getType(),
                                                                            "perform",
                                                                            this.performDescriptor,
                                                                            mockMvc,
                                                                            new TirExpression[] { mockMvcBuilder });
                addUnique(resultActions, arrangeAndAct);
                // The configs list is empty because the MockMvc input carries its own AUTOWIRED
                // config.
                return builder.build(arrangeAndAct, resultActions, testInputs, new ArrayList<>(), methodUnderTest);
            }
        } catch (LinkageError e) {
            // Returning null tells the caller that no test could be built for this method.
            return null;
        }
    }

    /**
     * Folds a list parameter into one request parameter. Each add(Object) call in the actions
     * whose receiver equals the list contributes its single argument as a value under the
     * parameter's name, and the list and the matched calls are marked seen. Example: L.add(a) and
     * L.add(b) yield values {"name": [a, b]}. Calls with another name or descriptor, such as
     * addAll, are not matched and stay in the output.
     */
    private static ArgumentSet buildListArgument(String paramName,
                                                 TestSections sections,
                                                 TirExpression paramExpression,
                                                 ExpressionBuilder builder) {
        ArgumentSet args = new ArgumentSet();
        addUnique(paramExpression, args.seen);
        final StringConstant paramNameExpr = builder.stringConstant(paramName);
        addUnique(paramNameExpr, args.expressions);
        for (TirExpression i : sections.actions) {
            if (i instanceof MethodCallExpression) {
                MethodCallExpression mc = (MethodCallExpression) i;
                // Receivers are compared with equals, whereas addUnique compares by reference.
                if (mc.getReceiver()
                      .equals(paramExpression)) {
                    if (mc.getExecutable()
                          .getName()
                          .equals("add")
                        && mc.getExecutable()
                             .getDescriptor()
                             .equals("(Ljava/lang/Object;)Z")) {
                        args.values.put(paramNameExpr,
                            mc.getArguments()
                              .get(0));
                        addUnique(i, args.seen);
                    }
                }
            }
        }
        return args;
    }

    /**
     * Folds a map parameter into request parameters. Each put(Object, Object) call on the map maps
     * its key expression to its value expression, so the map's keys, not the parameter name,
     * become the names of the param calls. Example: m.put(k, v) yields param(k, new String[] {v}).
     * The map and the matched calls are marked seen.
     */
    private static ArgumentSet buildMapArgument(TestSections sections, TirExpression paramExpression) {
        ArgumentSet args = new ArgumentSet();
        addUnique(paramExpression, args.seen);
        for (TirExpression i : sections.actions) {
            if (i instanceof MethodCallExpression) {
                MethodCallExpression mc = (MethodCallExpression) i;
                if (mc.getReceiver()
                      .equals(paramExpression)) {
                    if (mc.getExecutable()
                          .getName()
                          .equals("put")
                        && mc.getExecutable()
                             .getDescriptor()
                             .equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
                        // The descriptor matched above declares two parameters, so exactly two
                        // arguments are expected.
                        assert mc.getArguments()
                                 .size() == 2;
                        args.values.put(mc.getArguments()
                                        .get(0),
                            mc.getArguments()
                              .get(1));
                        addUnique(i, args.seen);
                    }
                }
            }
        }
        return args;
    }

    /**
     * Folds a MultiValueMap parameter in three passes over the actions: find List-typed
     * references, collect the add and addAll calls made on each, then match put(String, List)
     * calls on the map whose list argument is one of them. Separate passes let a put see every add
     * to its list wherever those statements sit. Example: L.add(a), L.add(b), m.put(k, L) yields
     * values {k: [a, b]}.
     */
    private static ArgumentSet buildMultiValueMapArgument(TestSections sections, TirExpression paramExpression) {
        ArgumentSet args = new ArgumentSet();
        addUnique(paramExpression, args.seen);
        Map<TirExpression, List<TirExpression>> lists = new HashMap<>();
        // identify the lists
        for (TirExpression i : sections.actions) {
            if (i instanceof ReferenceExpression) {
                ReferenceExpression re = (ReferenceExpression) i;
                if (List.class.isAssignableFrom(re
                                                  .getType()
                                                  .toClass())) {
                    // Each list reference starts with an empty list of the calls made on it.
                    lists.put(i,
                        new ArrayList<>());
                }
            }
        }
        // now add the list inputs
        for (TirExpression i : sections.actions) {
            if (i instanceof MethodCallExpression) {
                MethodCallExpression mc = (MethodCallExpression) i;
                // Only the method name is checked here, so any add or addAll overload counts. In
                // the third pass each call contributes all of its arguments as values, so addAll
                // adds its collection expression and an indexed add adds both the index and the
                // element.
                if (lists.containsKey(mc.getReceiver())
                    && (mc.getExecutable()
                          .getName()
                          .equals("add")
                        || mc.getExecutable()
                             .getName()
                             .equals("addAll"))) {
                    lists.get(mc.getReceiver())
                         .add(mc);
                }
            }
        }
        // now add the args
        for (TirExpression i : sections.actions) {
            if (i instanceof MethodCallExpression) {
                MethodCallExpression mc = (MethodCallExpression) i;
                if (mc.getReceiver()
                      .equals(paramExpression)) {
                    if (mc.getExecutable()
                          .getName()
                          .equals("put")
                        && mc.getExecutable()
                             .getDescriptor()
                             .equals("(Ljava/lang/String;Ljava/util/List;)Ljava/util/List;")
                        && mc.getArguments()
                             .size() == 2) {
                        // A put whose list argument is not among the collected list references is
                        // skipped, and its statements stay in the output.
                        if (lists.containsKey(mc.getArguments()
                                                .get(1))) {
                            TirExpression listHolder = mc.getArguments()
                                                         .get(1);
                            for (TirExpression listEntry : lists.get(listHolder)) {
                                args.values.putAll(mc.getArguments()
                                                .get(0),
                                    ((InvocationExpression) listEntry).getArguments());
                            }
                            // The put, the list reference and every call recorded on it are marked
                            // seen, so none of them is emitted as a separate statement.
                            addUnique(i, args.seen);
                            addUnique(listHolder, args.seen);
                            addAllUnique(lists.get(listHolder),
                                         args.seen);
                        }
                    }
                }
            }
        }
        return args;
    }

    /**
     * Builds the Object[] of URI variable values from the named values in their given order and
     * adds that array to arrangeAndAct. The values themselves are not added there because they
     * already arrive through the prerequisites. addUnique drops a value object that appears twice,
     * and with no path variables the result is an empty array.
     */
    private static TirExpression buildListValue(List<Pair<String, TirExpression>> namedValues,
                                                List<TirExpression> arrangeAndAct,
                                                ExpressionBuilder builder) {
        List<TirExpression> arrayMembers = new ArrayList<>();
        for (Pair<String, TirExpression> param : namedValues) {
            addUnique(param.second,
                      arrayMembers);
        }
        ArrayExpression result = builder.newArray(builder.getContext()
                                                .resolveType("java.lang.Object"),
                                         arrayMembers);
        addUnique(result,
                  arrangeAndAct);
        return result;
    }

    /**
     * Replays the arrange and act sections of a test and appends assertions on the recorded response.
     * 
     * @param testCase
     * @param builder
     * @param singleExecutionTimeout
     */
    @SuppressWarnings("unchecked")
    @CallsUserCodeUnprotected
    public final TestCase replay(TestCase testCase,
                                 ExpressionBuilder builder,
                                 final long singleExecutionTimeout) {

        // re-run arrange + act section to retrieve the result for checking the return value
        SpringReflectiveBackend arrangeAndActBackend = new SpringReflectiveBackend(this.context,
                                                                                   true,
                                                                                   testCase.getInputs(),
                                                                                   testCase.getExecutable(),
                                                                                   false);
        // Runs the test's statements up to and including the act index through a
        // SpringReflectiveBackend built from the context, the test's inputs and its executable,
        // bounded by the single-execution timeout; the return value of the perform call is what
        // the assertions are derived from.
        TirExecutor.ExecutionResult replayExecutionStatus = TirExecutor.executeWithTimeout(testCase,
                                                                                                           testCase.getActIndex() + 1,
                                                                                                           arrangeAndActBackend,
                                                                                                           true,
                                                                                                           false,
                                                                                                           false,
                                                                                                           singleExecutionTimeout);
        // The three checks go from coarse to fine: execution did not finish, the method under test
        // was not reached, or the run ended in an exception. Each case throws FuzzException with
        // its own message, and no assertions are built.
        if (!replayExecutionStatus.isFinished()) {
            throw new FuzzException("Test replay: unable to execute the arrange + act sections");
        }
        if (!replayExecutionStatus.isSuccess()) {
            throw new FuzzException("Test replay: method under test was not called");
        }
        if (replayExecutionStatus.hasException()) {
            throw new FuzzException("Test replay: arrange + act threw exception: " + replayExecutionStatus.exception.getMessage());
        }
        assert replayExecutionStatus.isCleanSuccess();
        // The perform result is converted into ReplayResults, which carry the status, model,
        // content type and content read below.
        ReplayResults replayResults = this.context.getTestsBuilder()
                                    .getReplayResultsFromControllerResponse(replayExecutionStatus.returnValue);

        try {
            // The new statement list starts as a copy of the statements up to and including the
            // act, so the assertions follow the act and nothing after it in the original test is
            // kept.
            List<TirExpression> resultChecker = new ArrayList<>(testCase.getStatements()
                                                                        .subList(0,
                                                                                 testCase.getActIndex() + 1));
            // choose the expected status
            InvocationExpression status = builder.staticCall(this.context.getIsolatedTypes()
                                                         .MockMvcResultMatchers(),
                                                     "status",
                                                     "()Lorg/springframework/test/web/servlet/result/StatusResultMatchers;",
                                                     new TirExpression[0]);
            addUnique(status,
                      resultChecker);
            // Asks for a named status matcher method for the recorded code, such as isOk. An empty
            // name means none is available, and the code falls back to status().is(code) with the
            // number as a constant.
            String statusMatcherMethod = this.context.getTestsBuilder()
                                                     .getStatusAssertionMethod(replayResults.getStatus());
            if (!statusMatcherMethod.isEmpty()) {
                status = builder.instanceCall(this.context.getIsolatedTypes()
                                               .StatusResultMatchers(),
                                           statusMatcherMethod,
                                           "()Lorg/springframework/test/web/servlet/ResultMatcher;",
                                           status,
                                           new TirExpression[0]);
            } else {
                StringConstant statusCode = builder.intConstant(replayResults.getStatus());
                addUnique(statusCode,
                          resultChecker);
                status = builder.instanceCall(this.context.getIsolatedTypes()
                                               .StatusResultMatchers(),
                                           "is",
                                           "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
                                           status,
                                           new TirExpression[] { statusCode });
            }
            addUnique(status,
                      resultChecker);
            // use status to check result matches the one obtained during replay
            MethodCallExpression comparison = builder.instanceCall(this.context.getIsolatedTypes()
                                                             .ResultActions(),
                                                 "andExpect",
                                                 "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
                                                 testCase.getTarget(),
                                                 new TirExpression[] { status });
            // andExpect is applied to the act target, and later matchers chain onto this call, so
            // every assertion hangs off the same perform.
            addUnique(comparison,
                      resultChecker);
            // A recorded model takes precedence. The content type is checked only when there is no
            // model, and with neither only the status is asserted.
            if (replayResults.getModel() != null) {
                // choose the expected model size
                ResolvedType modelMatchersType = ResolvedType.of(this.context.getIsolatedTypes()
                                                                                   .ModelResultMatchers());
                // Object is passed as the type argument of the size call built below.
                List<ResolvedType> sizeTypeArguments = Collections.singletonList(ResolvedType.of(Object.class));
                InvocationExpression model = builder.staticCall(this.context.getIsolatedTypes()
                                                                            .MockMvcResultMatchers(),
                                                                "model",
                                                                "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;",
                                                                new TirExpression[0]);
                addUnique(model,
                          resultChecker);
                // The size counts every model entry, including those whose value is null.
                StringConstant modelSize = builder.intConstant(replayResults.getModel()
                                                                            .getModelMap()
                                                                            .size());
                addUnique(modelSize,
                          resultChecker);
                InvocationExpression sizeMatcher = builder.instanceCall(modelMatchersType,
                                                                       "size",
                                                                       "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
                                                                       sizeTypeArguments,
                                                                       model,
                                                                       new TirExpression[] { modelSize });
                addUnique(sizeMatcher,
                          resultChecker);
                MethodCallExpression sizeFunction = builder.instanceCall(this.context.getIsolatedTypes()
                                                                   .ResultActions(),
                                                       "andExpect",
                                                       "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
                                                       comparison,
                                                       new TirExpression[] { sizeMatcher });
                addUnique(sizeFunction,
                      resultChecker);
                // check the model attributes which are not null
                List<String> presentNamedArguments = replayResults.getModel()
                                                                  .getModelMap()
                                                                  .entrySet()
                                                                  .stream()
                                                                  .filter(e -> e.getValue() != null) // filter for non null objects
                                                                  .map(Map.Entry::getKey) // fetch the keys
                                                                  .sorted() // sort the keys
                                                                  .collect(Collectors.toList()); // collect into a list
                // attributeExists is asserted only for entries with non-null values, and the names
                // are sorted so the generated test comes out the same on each run. Example: a
                // model {owner: x, error: null} gives size(2) and attributeExists("owner"). With
                // no such entries this part is left out.
                if (!presentNamedArguments.isEmpty()) {
                    // A second model() call is built for this matcher rather than reusing the one
                    // behind size.
                    InvocationExpression attributeModel = builder.staticCall(this.context.getIsolatedTypes()
                                                                                         .MockMvcResultMatchers(),
                                                                             "model",
                                                                             "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;",
                                                                             new TirExpression[0]);
                    addUnique(attributeModel,
                              resultChecker);
                    List<TirExpression> modelArgumentList = presentNamedArguments.stream()
                                                                                 .<TirExpression> map(name -> {
                                                                                     StringConstant nameExpr = builder.stringConstant(name);
                                                                                     addUnique(nameExpr,
                                                                                               resultChecker);
                                                                                     return nameExpr;
                                                                                 })
                                                                                 .collect(Collectors.toList());
                    ArrayExpression attributeNames = builder.newArray(builder.getContext()
                                                                          .resolveType("java.lang.String"),
                                                                   modelArgumentList);
                    addUnique(attributeNames,
                              resultChecker);
                    InvocationExpression attributesMatcher = builder.instanceCall(this.context.getIsolatedTypes()
                                                                                           .ModelResultMatchers(),
                                                                               "attributeExists",
                                                                               "([Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                                                                               attributeModel,
                                                                               new TirExpression[] { attributeNames });
                    addUnique(attributesMatcher,
                              resultChecker);
                    // Chained onto the size expectation, so the final chain is status, size, then
                    // attributeExists.
                    MethodCallExpression expectedModel = builder.instanceCall(this.context.getIsolatedTypes()
                                                                        .ResultActions(),
                                                            "andExpect",
                                                            "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
                                                            sizeFunction,
                                                            new TirExpression[] { attributesMatcher });
                    addUnique(expectedModel,
                          resultChecker);
                }
            } else if (replayResults.getContentType() != null) {
                // choose the expected content type
                InvocationExpression content = builder.staticCall(this.context.getIsolatedTypes()
                                                                              .MockMvcResultMatchers(),
                                                                  "content",
                                                                  "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;",
                                                                  new TirExpression[0]);
                // content().contentType(type) checks the recorded content type and is chained onto
                // the status expectation.
                addUnique(content,
                          resultChecker);
                StringConstant contentType = builder.stringConstant(replayResults.getContentType());
                addUnique(contentType,
                          resultChecker);
                InvocationExpression contentTypeMatcher = builder.instanceCall(this.context.getIsolatedTypes()
                                                                                        .ContentResultMatchers(),
                                                                            "contentType",
                                                                            "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                                                                            content,
                                                                            new TirExpression[] { contentType });
                addUnique(contentTypeMatcher,
                          resultChecker);
                MethodCallExpression contentMatcher = builder.instanceCall(this.context.getIsolatedTypes()
                                                                     .ResultActions(),
                                                         "andExpect",
                                                         "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
                                                         comparison,
                                                         new TirExpression[] { contentTypeMatcher });
                addUnique(contentMatcher,
                          resultChecker);
                // check that the body contains the replayed content
                InvocationExpression bodyContent = builder.staticCall(this.context.getIsolatedTypes()
                                                                                  .MockMvcResultMatchers(),
                                                                      "content",
                                                                      "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;",
                                                                      new TirExpression[0]);
                // A fresh content() call feeds the body check, separate from the one used for the
                // content type.
                addUnique(bodyContent,
                          resultChecker);
                // The body is matched with Hamcrest containsString, so the response passes as long
                // as it includes the recorded content somewhere.
                StringConstant expectedContent = builder.stringConstant(replayResults.getContent());
                addUnique(expectedContent,
                          resultChecker);
                InvocationExpression containsString = builder.staticCall(this.context.getIsolatedTypes()
                                                                                     .Matchers(),
                                                                         "containsString",
                                                                         "(Ljava/lang/String;)Lorg/hamcrest/Matcher;",
                                                                         new TirExpression[] { expectedContent });
                addUnique(containsString,
                          resultChecker);
                InvocationExpression stringMatcher = builder.instanceCall(this.context.getIsolatedTypes()
                                                                                   .ContentResultMatchers(),
                                                                       "string",
                                                                       "(Lorg/hamcrest/Matcher;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                                                                       bodyContent,
                                                                       new TirExpression[] { containsString });
                addUnique(stringMatcher,
                          resultChecker);
                MethodCallExpression contentEquality = builder.instanceCall(this.context.getIsolatedTypes()
                                                                     .ResultActions(),
                                                         "andExpect",
                                                         "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
                                                         contentMatcher,
                                                         new TirExpression[] { stringMatcher });
                // Chained onto the content-type expectation, giving the order status, contentType,
                // then body.
                addUnique(contentEquality,
                          resultChecker);
            }
            replayResults.getView();
            // combine the resultChecker into the test case
            InvocationExpression result = testCase.getTarget();
            // The rebuilt test keeps the original target, inputs, configs and executable; only the
            // statement list changes.
            return builder.build(resultChecker,
                             result,
                             testCase.getInputs(),
                             testCase.getConfigs(),
                             testCase.getExecutable());
        } catch (LinkageError e) {
            // A LinkageError while building the assertions yields null, as in buildArrangeAndAct.
            return null;
        }
    }

    /**
     * If a given object is assignable to a generic collection type, flattens all generic types into a Set.
     */
    private static Set<ResolvedType> flattenTypes(ResolvedType parameterType) {
        // Recurses through the type arguments of collection types only. Example: List<Set<Owner>>
        // yields {Owner}; Map<K, V> is not a Collection and comes back as itself; a collection
        // with no type arguments yields an empty set.
        Set<ResolvedType> ret = new HashSet<>();
        if (Collection.class.isAssignableFrom(parameterType.toClass())) {
            for (ResolvedType x : parameterType.getTypeArguments()) {
                ret.addAll(SpringMvcTestsBuilder.flattenTypes(x));
            }
        } else {
            ret.add(parameterType);
        }
        return ret;
    }

    /**
     * Collects the raw classes of parameters that carry PathVariable. isInstance is checked
     * against the context's isolated class, so annotations loaded through that class loader are
     * recognised. Two parameters of the same class give one entry.
     */
    private Set<Class<?>> findPathVariableTypes(Method method) {
        Set<Class<?>> pathVariableTypes = new HashSet<>();
        for (int i = 0; i != method.getParameterTypes().length; i++) {
            for (Annotation annotation : method.getParameterAnnotations()[i]) {
                if (this.context.getIsolatedTypes().PathVariable().isInstance(annotation)) {
                    pathVariableTypes.add(method.getParameterTypes()[i]);
                }
            }
        }
        return pathVariableTypes;
    }

    /**
     * For each ModelAttribute method with at least one PathVariable parameter, resolves its return
     * type, flattens collections, and maps each route path variable whose class matches one of
     * those parameter types to an element of the flattened set. With one element that type is
     * taken; with several it is whichever the HashSet yields first. A later matching method
     * replaces an earlier method's entry, and getDeclaredMethods returns methods in no particular
     * order.
     */
    private Map<PathVariableInfo, ResolvedType> findModelAttributeTypes(ResolvedType clazz,
                                                                        RequestInfo requestInfo,
                                                                        GenericTypeResolver typeResolver) {
        List<PathVariableInfo> pathVariables = requestInfo.pathVariables;
        Map<PathVariableInfo, ResolvedType> ret = new HashMap<>();
        for (Method m : clazz.toClass()
                             .getDeclaredMethods()) {
            if (m.getAnnotation(this.context.getIsolatedTypes()
                                            .ModelAttribute()) != null) {
                Set<Class<?>> argumentTypes = findPathVariableTypes(m);
                if (!argumentTypes.isEmpty()) {
                    Set<ResolvedType> possibilities = flattenTypes(typeResolver.resolveType(m.getReturnType(),
                                                                                            0));
                    if (!possibilities.isEmpty()) {
                        for (PathVariableInfo pathVariable : pathVariables) {
                            if (argumentTypes.contains(pathVariable.type.toClass())) {
                                ret.put(pathVariable,
                                    possibilities.iterator()
                                                 .next());
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Takes the first value the data provider offers for each path variable's name and raw class.
     * An empty list from the provider makes get(0) throw IndexOutOfBoundsException, and path
     * variables equal by name and type share one map entry.
     */
    private Map<PathVariableInfo, Object> resolvePathVariables(List<PathVariableInfo> pathVariables) {
        Map<PathVariableInfo, Object> ret = new HashMap<>();
        for (PathVariableInfo pathVariable : pathVariables) {
            Object proto = this.context.getDataProvider()
                                       .forRequestPathVariable(pathVariable.name,
                                                               pathVariable.type.toClass())
                                       .get(0);
            ret.put(pathVariable,
                proto);
        }
        return ret;
    }

    /**
     * Mutable holder filled by analyzeRequest: route is rewritten in place as unclaimed
     * placeholders become "*", and pathVariables keeps the claimed placeholders in route order,
     * repeats included.
     */
    static final class RequestInfo {
        String httpMethod;
        String route;
        List<PathVariableInfo> pathVariables = new ArrayList<>();
    }

    /**
     * A path variable's identity is its name plus its resolved type; equals and hashCode both use
     * exactly these two, so it works as a HashMap key in the prototype and type maps.
     */
    static final class PathVariableInfo {
        public PathVariableInfo(String n, ResolvedType t) {
            assert n != null && t != null;
            this.name = n;
            this.type = t;
        }

        public final String name;
        public final ResolvedType type;

        @Override
        public final boolean equals(Object rhs) {
            if (this == rhs) {
                return true;
            }
            if (rhs == null || getClass() != rhs.getClass()) {
                return false;
            }
            final PathVariableInfo that = (PathVariableInfo) rhs;
            return this.name.equals(that.name) && this.type.equals(that.type);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(this.name,
                                this.type);
        }

    }

    /**
     * Carries analyzeRequest's output to buildArrangeAndAct, which reads only the request and the
     * sections.
     */
    public static final class BuildResult {
        public BuildResult(RequestInfo request, Map<ResolvedType, DataRepository> repositories, Map<PathVariableInfo, ResolvedType> pathVariableTypes, Map<PathVariableInfo, Object> pathVariablePrototypes, List<ControllerMethodParam> methodParams, TestSections sections) {
            this.request = request;
            this.sections = sections;
        }

        public final RequestInfo request;
        public final TestSections sections;

    }

    /**
     * One mapped field of an entity parameter. required is precomputed as validated and required,
     * and it is the only flag buildArrangeAndAct checks before sending the field.
     */
    public static final class EntityField {
        public EntityField(MappedClass mappedClass, String fieldName, ResolvedType fieldType, boolean required) {
            this.mappedClass = mappedClass;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.required = required;
        }

        public final MappedClass mappedClass;
        public final String fieldName;
        public final ResolvedType fieldType;
        public final boolean required;
    }

    /**
     * Output of buildSections. namedValues pairs each path variable's name with its value
     * expression in route order; prerequisites build those values; parameters map each ordinary
     * parameter name to its value, sorted by name; actions build the parameter values;
     * entityFields lists the fields of entity parameters.
     */
    public static final class TestSections {
        public List<Pair<String, TirExpression>> namedValues = new ArrayList<>();
        public List<TirExpression> prerequisites = new ArrayList<>();
        public Map<String, ParamValue> parameters = new TreeMap<>();
        public List<TirExpression> actions = new ArrayList<>();
        public List<EntityField> entityFields = new ArrayList<>();
    }

    /**
     * Result of folding one collection parameter: values maps each param name expression to its
     * value expressions, expressions are extra statements to emit, and seen holds statements whose
     * content now lives in param arrays.
     */
    static final class ArgumentSet {
        MultiMap<TirExpression, TirExpression> values = new MultiMap<>();
        List<TirExpression> expressions = new ArrayList<>();
        Set<TirExpression> seen = new HashSet<>();
    }

    // Adds the expression unless an equivalent one is already present; returns the one kept.
    private static TirExpression addUnique(TirExpression expression, Collection<TirExpression> values) {
        // Matches by reference identity (==), not equals, so two distinct but equal expression
        // objects are both kept. Each call scans the collection linearly and returns the first
        // match.
        Optional<TirExpression> present = values.stream()
                                                .filter(existing -> existing == expression)
                                                .findFirst();
        if (present.isPresent()) {
            return present.get();
        } else {
            values.add(expression);
            return expression;
        }
    }

    private static void addAllUnique(Collection<TirExpression> news, Collection<TirExpression> values) {
        // Adds in the iteration order of news and skips any object already present.
        news.forEach(p -> {
            addUnique(p,
                      values);
        });
    }

    /**
     * Generates the value expressions for one controller method. A first backend records the
     * statements for path-variable values, which become prerequisites; a second, fresh backend
     * records the statements for the remaining parameters, which become actions, so the two groups
     * stay apart. Both use the shared harness with a hint taken from the current backend. Throws
     * when a PathVariable parameter has no placeholder in the route.
     */
    private TestSections buildSections(ExecutableInstance method,
                                          List<ControllerMethodParam> controllerMethodParams,
                                          List<PathVariableInfo> pathVariables,
                                          Map<PathVariableInfo, Object> pathVariablePrototypes,
                                          ExpressionBuilder builder,
                                          Harness harness) {
        TestSections result = new TestSections();
        ReflectiveTIRBackend backend = new ReflectiveTIRBackend(builder.getContext(),
                                                                                Collections.emptySortedSet(),
                                                                                Collections.emptyList(),
                                                                                method,
                                                                                false,
                                                                                this.context);
        GenerationHint hint = Harness.hintFor(backend);
        for (PathVariableInfo pathVariable : pathVariables) {
            Pair<TirExpression, Boolean> instruction;
            // The prototype is used only when one exists and the type is opaque; otherwise the
            // harness generates a value, and the hint makes the backend record its statements.
            if (pathVariablePrototypes.containsKey(pathVariable) && pathVariable.type.isOpaque()) {
                // use the prototype value of the path variable
                instruction = Pair.of(ExpressionBuilder.constant(pathVariable.type,
                                                                      pathVariablePrototypes.get(pathVariable)),
                    Boolean.FALSE);
            } else {
                // The cast expects the harness to return the reflective backend's result type for
                // this hint.
                ReflectiveTIRBackend.ReflectiveResult v = (ReflectiveTIRBackend.ReflectiveResult) harness.generateValue(pathVariable.type,
                                                                                                                  hint);
                instruction = Pair.of(v.tir,
                                                                         Boolean.TRUE);
            }
            // Prototype values are added as prerequisites directly. Generated values reach the
            // prerequisites through getTirs below.
            if (!instruction.second) {
                addUnique(instruction.first,
                          result.prerequisites);
            }
            // Recorded in path-variable order, which follows the route, so the URI variable array
            // lines up with the placeholders.
            result.namedValues.add(Pair.of(pathVariable.name,
                                                                             instruction.first));
        }
        // Pulls in every statement the first backend recorded, including those that build
        // generated path-variable values.
        addAllUnique(backend.getTirs(),
                     result.prerequisites);
        // every path-variable parameter of the controller method must appear in the route
        for (int i = 0; i != method.getParameterTypes().length; i++) {
            // A non-null name marks parameter i as a path variable; unless that name matches a
            // claimed placeholder, generation stops with an unrecoverable error.
            String name = this.context.getTestsBuilder()
                                       .getPathVariableName(method.getMethod(),
                                                            i);
            if (name != null) {
                if (pathVariables.stream()
                                 .noneMatch(pathVariable -> pathVariable.name.equals(name))) {
                    throw ErrorFactory.unrecoverableRuntimeMessage("SpringTestsBuilder.constructArguments: Controller method has path-variable parameter which is not accounted for");
                }
            }
        }
        // construct the arguments
        backend = new ReflectiveTIRBackend(builder.getContext(),
                                                       Collections.emptySortedSet(),
                                                       Collections.emptyList(),
                                                       method,
                                                       false,
                                                       this.context);
        // The hint now points at the second backend, so parameter statements are recorded apart
        // from the path-variable ones.
        hint = Harness.hintFor(backend);
        // For each parameter: those Spring supplies itself and path variables are skipped, a
        // persistent entity is expanded into its mapped fields, and anything else gets a generated
        // value stored under the parameter's name.
        for (int i = 0; i != method.getParameterTypes().length; i++) {
            ResolvedType paramType = method.getParameterTypes()[i];
            Annotation[] annotations = method.getMethod()
                                             .getParameterAnnotations()[i];
            if (!this.context.getTestsBuilder()
                             .isMUTParamTypeProvidedBySpring(paramType.toClass())) {
                if (this.context.getTestsBuilder()
                                .getPathVariableName(method.getMethod(),
                                                     i) == null) {
                    Class<?> token = paramType.toClass();
                    List<EntityField> nestedEntityFields = null;
                    // A non-null result means the parameter type is a persistent entity known to
                    // the context.
                    PersistentEntity persistentEntity = this.context.getObjectConstructor()
                                                                    .getSpringEntityInfo(token);
                    if (persistentEntity != null) {
                        // Only an annotation whose canonical name is javax.validation.Valid marks
                        // the entity as validated; any other annotation leaves it unvalidated.
                        boolean isValidated = Stream.of(annotations)
                                                      .anyMatch(a -> a.annotationType()
                                                                      .getCanonicalName()
                                                                      .equals("javax.validation.Valid"));

                        // Fields of the entity's own class come first, then those of its mapped
                        // superclasses, in the order the entity info lists them.
                        List<MappedClass> classes = new ArrayList<>();
                        classes.add(persistentEntity.getInfo());
                        classes.addAll(persistentEntity.getMappedSuperClasses());
                        List<EntityField> entityFields = new ArrayList<>();
                        for (MappedClass mc : classes) {
                            for (MappedField mf : mc.getMappedFields()) {
                                EntityField entityField = new EntityField(mc, mf.getFieldName(), ResolvedType.of(mf.getType()), isValidated && mf.isRequired());
                                entityFields.add(entityField);
                            }
                        }
                        nestedEntityFields = entityFields;
                    }
                    if (nestedEntityFields == null) {
                        ReflectiveTIRBackend.ReflectiveResult v = (ReflectiveTIRBackend.ReflectiveResult) harness.generateValue(paramType,
                                                                                                          hint);
                        // Whether the parameter must be sent is decided from its class and
                        // annotations; for plain values, buildArrangeAndAct emits no param call
                        // when it is false.
                        boolean isRequired = this.context.getObjectConstructor()
                                                            .isRequiredControllerParameter(paramType.toClass(),
                                                                                           annotations);
                        // Indexing controllerMethodParams by i relies on it listing one entry per
                        // method parameter in declaration order, as asserted in analyzeRequest.
                        result.parameters.put(controllerMethodParams.get(i)
                                                           .getName(),
                                                new ParamValue(v.tir, isRequired));
                    } else {
                        result.entityFields.addAll(nestedEntityFields);
                    }
                }
            }
        }
        // The second backend's statements, including the generated parameter values, become the
        // actions that buildArrangeAndAct and the folding methods scan.
        addAllUnique(backend.getTirs(),
                     result.actions);
        return result;
    }

    /**
     * A generated parameter value plus its required flag. For plain values the flag decides
     * whether a param call is emitted; collection values are folded in regardless.
     */
    public static final class ParamValue {
        public ParamValue(TirExpression expression, boolean required) {
            this.expression = expression;
            this.required = required;
        }

        public final TirExpression expression;
        public final boolean required;
    }

}
