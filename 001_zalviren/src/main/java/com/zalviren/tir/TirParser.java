/*
 * Rebuilds a TestCase from the JSON that TirJson writes, resolving classes and methods through an
 * ExpressionContext. parse reads the file as UTF-8 into json-simple's tree of Maps, Lists,
 * Strings, Booleans and Longs. test then reads inputs, configs and statements in that order,
 * appending each statement to a list that later statements' indices point into, so only earlier
 * positions can be named. Small typed accessors turn any missing key or wrong JSON type into an
 * InvalidTirException, and the finished pieces go to ExpressionBuilder to form the test.
 */
package com.zalviren.tir;

import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.ClassLiteral;
import com.zalviren.tir.ast.NullValue;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.assertions.ExceptionAssertion;
import com.zalviren.tir.ast.commands.JavaAgentInstanceCommand;
import com.zalviren.tir.ast.commands.JavaAgentStaticCommand;
import com.zalviren.tir.ast.commands.StrictInstanceCommand;
import com.zalviren.tir.ast.core.ExpressionKind;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.CallRealMethodAction;
import com.zalviren.tir.ast.core.mocking.DoNothingAction;
import com.zalviren.tir.ast.core.mocking.EqualsArgMatcher;
import com.zalviren.tir.ast.core.mocking.MatcherExpression;
import com.zalviren.tir.ast.core.mocking.MockAction;
import com.zalviren.tir.ast.core.mocking.ReturnAction;
import com.zalviren.tir.ast.core.mocking.ThrowAction;
import com.zalviren.tir.ast.core.mocking.TypeArgMatcher;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.ast.fields.FieldWrite;
import com.zalviren.tir.ast.mocks.CreateMockAddress;
import com.zalviren.tir.ast.mocks.InjectedField;
import com.zalviren.tir.ast.mocks.MockExpression;
import com.zalviren.tir.ast.mocks.UnabstractedInstance;
import com.zalviren.tir.ast.mocks.UnabstractedNull;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Reads a test written by {@link TirJson}. */
public final class TirParser {
    /** The classes a constant's value may have, besides an enum. */
    static final List<Class<?>> VALUE_CLASSES = List.of(String.class, Boolean.class, Character.class, Byte.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class);

    private final ExpressionContext context;
    private final ExpressionBuilder builder;
    /**
     * Grows as statements are read; each reference is checked against its size at that moment,
     * which is what rules out forward references.
     */
    private final List<TirExpression> statements = new ArrayList<>();
    /**
     * Filled before any statement is read, so a field read into an input can find it by name;
     * inputs equal under TirInput's ordering collapse into one.
     */
    private final SortedSet<TirInput> inputs = new TreeSet<>();

    private TirParser(final ExpressionContext context) {
        this.context = context;
        this.builder = new ExpressionBuilder(context);
    }

    /**
     * @throws ParseException for text that is not JSON
     * @throws InvalidTirException for JSON that is not a test: a missing field, an unknown kind, an
     *                             operand that is not an earlier statement, an act call that is not a call
     * @throws NoClassDefFoundError for a class the context's class loader does not know
     * @throws TirException for a method or field its class does not have
     */
    public static TestCase parse(final String path, final ExpressionContext context)
            throws IOException, ParseException {
        final Object document;
        // The file is fully parsed and closed before any name in it is resolved, so a
        // ParseException leaves before the context is consulted.
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            document = new JSONParser().parse(reader);
        }
        // A fresh parser per call keeps statements and inputs from one file out of another; the
        // root must be a JSON object.
        return new TirParser(context).test(cast(document, Map.class, "the document"));
    }

    private TestCase test(final Map<?, ?> document) {
        // Inputs come first because fieldGet looks them up by name while statements are read.
        for (final Object input : list(document, "inputs")) {
            final Map<?, ?> fields = cast(input, Map.class, "an input");
            inputs.add(new TirInput(type(string(fields, "type")), string(fields, "name"), configs(fields)));
        }
        // The test's own annotations, read with the same routine used for each input's.
        final List<TirConfig> configs = configs(document);
        // Only the key's presence is checked here; the executable is resolved after every
        // statement, when the test is built, and an explicit null means the test has none.
        final Object executable = field(document, "executable");
        for (final Object statement : list(document, "statements")) {
            statements.add(statement(cast(statement, Map.class, "a statement")));
        }
        // The target is checked against the full count, so it may name any statement; with five
        // statements, only 0 to 4 are accepted. An explicit null leaves the test without a target.
        final TirExpression target = reference(field(document, "target"), "target", statements.size());
        // Any statement kind other than an invocation is rejected as a target.
        if (target != null && !(target instanceof InvocationExpression)) {
            throw new InvalidTirException("The target is not a call: " + target.getKind());
        }
        return builder.build(statements, target, inputs, configs,
                executable == null ? null : executable(cast(executable, Map.class, "executable")));
    }

    private List<TirConfig> configs(final Map<?, ?> fields) {
        final List<TirConfig> configs = new ArrayList<>();
        for (final Object config : list(fields, "configs")) {
            final Map<?, ?> o = cast(config, Map.class, "a config");
            final AnnotationKind kind;
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, which becomes a
                // schema error naming the raw value.
                kind = AnnotationKind.valueOf(string(o, "kind"));
            } catch (IllegalArgumentException e) {
                throw new InvalidTirException("Unknown annotation: " + o.get("kind"));
            }
            // A TreeMap keeps the attributes in name order, whatever order the JSON object gave
            // them.
            final Map<String, ClassLiteral[]> attributes = new TreeMap<>();
            for (final Map.Entry<?, ?> attribute : map(o, "attributes").entrySet()) {
                final List<ClassLiteral> literals = new ArrayList<>();
                // Each attribute's value must be a list of objects with both name and simpleName,
                // mirroring how TirJson writes class literals.
                for (final Object literal : cast(attribute.getValue(), List.class, "an attribute")) {
                    final Map<?, ?> names = cast(literal, Map.class, "a class literal");
                    literals.add(new ClassLiteral(string(names, "name"), string(names, "simpleName")));
                }
                attributes.put((String) attribute.getKey(), literals.toArray(new ClassLiteral[0]));
            }
            configs.add(new TirConfig(kind, attributes));
        }
        return configs;
    }

    private TirExpression statement(final Map<?, ?> o) {
        final ExpressionKind kind;
        try {
            // Same conversion as for annotations: an unknown kind name is a schema error, not an
            // IllegalArgumentException.
            kind = ExpressionKind.valueOf(string(o, "kind"));
        } catch (IllegalArgumentException e) {
            throw new InvalidTirException("Unknown kind: " + o.get("kind"));
        }
        // Each case reads only the keys TirJson writes for that kind. operand demands a statement
        // index, while reference, used here for an invocation assertion's receiver, also accepts
        // null.
        switch (kind) {
            case cast:
                return ExpressionBuilder.cast(type(string(o, "type")), operand(o, "operand"));
            case staticCall:
                return ExpressionBuilder.staticCall(callee(o), operands(o, "arguments"));
            case methodCall:
                return ExpressionBuilder.instanceCall(callee(o), operand(o, "receiver"), operands(o, "arguments"));
            case construction:
                return ExpressionBuilder.newInstance(callee(o), operands(o, "arguments"));
            case reflectiveConstruction:
                return ExpressionBuilder.reflectiveConstruction(callee(o), operands(o, "arguments"));
            case agentStaticCommand:
                return new JavaAgentStaticCommand(callee(o), operands(o, "arguments"));
            case agentInstanceCommand:
                return new JavaAgentInstanceCommand(callee(o), operand(o, "receiver"), operands(o, "arguments"));
            case strictInstanceCommand:
                return new StrictInstanceCommand(callee(o), operand(o, "receiver"), operands(o, "arguments"));
            case invokeAssertion:
                return ExpressionBuilder.observerCall(callee(o), reference(o, "receiver"), operands(o, "arguments"));
            case constant:
                return constant(o);
            case nullValue:
                return new NullValue();
            case staticFieldGet:
                return ExpressionBuilder.staticFieldLoad(type(string(o, "declaringType")), string(o, "field"));
            case fieldSet:
                return new FieldWrite(type(string(o, "declaringType")), string(o, "field"), operand(o, "owner"),
                        operand(o, "value"));
            case staticFieldSet:
                return ExpressionBuilder.staticFieldStore(type(string(o, "declaringType")), string(o, "field"),
                        operand(o, "value"));
            case fieldGet:
                return fieldGet(o);
            case arrayLength:
                return ExpressionBuilder.arrayLength(operand(o, "source"));
            case newArray:
                // The stored type is the array type, so its component type is what the builder
                // takes; for example, int[] gives int.
                return ExpressionBuilder.newArray(type(string(o, "type")).getComponentType(), operands(o, "elements"));
            case arrayGet:
                return ExpressionBuilder.arrayLoad(operand(o, "array"), operand(o, "index"));
            case arraySet:
                return ExpressionBuilder.arrayStore(operand(o, "array"), operand(o, "index"), operand(o, "value"));
            case newEmptyArray:
                return ExpressionBuilder.arrayOfLength(type(string(o, "type")).getComponentType(), operand(o, "size"));
            // These kinds are rebuilt from their type alone, since nothing else is written for
            // them.
            case mock:
                return new MockExpression(type(string(o, "type")));
            case unabstractedNull:
                return new UnabstractedNull(type(string(o, "type")));
            case unabstractedInstance:
                return new UnabstractedInstance(type(string(o, "type")));
            case createMockAddress:
                return new CreateMockAddress(type(string(o, "type")));
            case injectedField:
                return new InjectedField(type(string(o, "type")));
            case mockSetup:
                return mockSetup(o);
            case assertEquals:
                return ExpressionBuilder.assertEquals(operand(o, "expected"), operand(o, "actual"),
                        message(o), bool(o, "negated"));
            case assertSame:
                return ExpressionBuilder.assertSame(operand(o, "expected"), operand(o, "actual"),
                        message(o), bool(o, "negated"));
            case assertArrayEquals:
                return ExpressionBuilder.assertArrayEquals(operand(o, "expected"), operand(o, "actual"),
                        message(o), bool(o, "negated"));
            case assertInstanceOf:
                return ExpressionBuilder.assertInstanceOf(type(string(o, "expectedType")), operand(o, "actual"),
                        message(o), bool(o, "negated"));
            case assertException:
                return new ExceptionAssertion(type(string(o, "expectedType")),
                        operand(o, "target"));
            default:
                // Reached by any ExpressionKind constant without a case above.
                throw new InvalidTirException("Unknown kind: " + kind);
        }
    }

    private TirExpression fieldGet(final Map<?, ?> o) {
        // The presence of "input" selects the form, matching how TirJson writes a read into a test
        // input; the named input must have been declared under "inputs".
        if (o.containsKey("input")) {
            final String name = string(o, "input");
            final TirInput input = inputs.stream().filter(i -> i.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new InvalidTirException("No input named " + name));
            return ExpressionBuilder.assign(input, operand(o, "owner"));
        }
        final ResolvedType declaringType = type(string(o, "declaringType"));
        final String name = string(o, "field");
        // The field's type comes from the declaring type, not from the statement's "type" key. An
        // unknown field is a TirException rather than a schema error, since the JSON is well
        // formed but the class lacks the field.
        final ResolvedType type = declaringType.typeOfFieldNamed(name);
        if (type == null) {
            throw new TirException("No field " + name + " in " + declaringType);
        }
        return new FieldAccess(declaringType, operand(o, "owner"), name, type);
    }

    private TirExpression constant(final Map<?, ?> o) {
        final ResolvedType type = type(string(o, "type"));
        final boolean placeholder = bool(o, "placeholder");
        final Object text = field(o, "value");
        // A null value skips valueClass entirely, matching TirJson, which leaves the key out in
        // that case.
        if (text == null) {
            return new StringConstant(type, null, placeholder);
        }
        final String value = cast(text, String.class, "a constant's value");
        // The class name resolves through the context; for example, "java.lang.Integer" with value
        // "42" gives Integer 42.
        final Class<?> valueClass = type(string(o, "valueClass")).toClass();
        return new StringConstant(type, value(valueClass, value), placeholder);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(final Class<?> valueClass, final String value) {
        try {
            // Enums are read by constant name; an unknown name throws IllegalArgumentException,
            // which is caught below.
            if (valueClass.isEnum()) {
                return Enum.valueOf((Class) valueClass, value);
            }
            // Boolean.valueOf never fails: any text other than "true", ignoring case, reads as
            // false.
            final Function<String, Object> read = Map.<Class<?>, Function<String, Object>>of(
                    String.class, s -> s, Boolean.class, Boolean::valueOf, Byte.class, Byte::valueOf,
                    Short.class, Short::valueOf, Integer.class, Integer::valueOf, Long.class, Long::valueOf,
                    Float.class, Float::valueOf, Double.class, Double::valueOf,
                    Character.class, s -> {
                        // Exactly one char, so "" and "ab" are rejected rather than cut short.
                        if (s.length() != 1) {
                            throw new IllegalArgumentException("not one character: " + s);
                        }
                        return s.charAt(0);
                    }).get(valueClass);
            // A class that is neither an enum nor in this table has no reader.
            if (read == null) {
                throw new InvalidTirException("A constant cannot be of " + valueClass.getName());
            }
            return read.apply(value);
        } catch (IllegalArgumentException e) {
            throw new InvalidTirException("Bad constant of " + valueClass.getName() + ": " + e.getMessage());
        }
    }

    private TirExpression mockSetup(final Map<?, ?> o) {
        final List<MatcherExpression> matchers = new ArrayList<>();
        for (final Object item : list(o, "matchers")) {
            final Map<?, ?> matcher = cast(item, Map.class, "a matcher");
            final String kind = string(matcher, "kind");
            if ("equals".equals(kind)) {
                // Matcher kinds are the literal strings TirJson writes, kept in the order read.
                matchers.add(new EqualsArgMatcher(operand(matcher, "value")));
            } else if ("type".equals(kind)) {
                matchers.add(new TypeArgMatcher(type(string(matcher, "type"))));
            } else {
                throw new InvalidTirException("Unknown matcher kind: " + kind);
            }
        }
        final List<MockAction> actions = new ArrayList<>();
        for (final Object item : list(o, "actions")) {
            final Map<?, ?> action = cast(item, Map.class, "an action");
            final String kind = string(action, "kind");
            if ("return".equals(kind)) {
                // A return value may be null, while a throw must name a statement.
                actions.add(new ReturnAction(reference(action, "value")));
            } else if ("throw".equals(kind)) {
                actions.add(new ThrowAction(operand(action, "value")));
            } else if ("doNothing".equals(kind)) {
                actions.add(new DoNothingAction());
            } else if ("callRealMethod".equals(kind)) {
                actions.add(new CallRealMethodAction());
            } else {
                throw new InvalidTirException("Unknown action kind: " + kind);
            }
        }
        // The mock is read with reference, so an explicit null is accepted.
        return ExpressionBuilder.mockedCall(callee(o), reference(o, "mock"), matchers, actions);
    }

    private ExecutableInstance callee(final Map<?, ?> o) {
        return executable(map(o, "executable"));
    }

    private ExecutableInstance executable(final Map<?, ?> fields) {
        final List<ResolvedType> typeArguments = new ArrayList<>();
        // Type arguments are resolved in order before the method; the method is then found by
        // owner, name and descriptor, and any failure there comes from the context.
        for (final Object argument : list(fields, "typeArguments")) {
            typeArguments.add(type(cast(argument, String.class, "a type argument")));
        }
        return context.resolveMethod(type(string(fields, "owner")), string(fields, "name"),
                string(fields, "descriptor"), typeArguments);
    }

    /** A class the class loader lacks is a classpath error; a malformed name a schema error. */
    private ResolvedType type(final String name) {
        try {
            return context.resolveType(name);
        } catch (TirException e) {
            if (e.getCause() instanceof ClassNotFoundException) {
                // initCause keeps the original exception as the cause; the cast is needed because
                // initCause returns Throwable.
                throw (NoClassDefFoundError) new NoClassDefFoundError(e.getMessage()).initCause(e);
            }
            throw new InvalidTirException("Bad type " + name + ": " + e.getMessage());
        }
    }

    private String message(final Map<?, ?> o) {
        // The key must be present, but its value may be null for an assertion without a message.
        final Object message = field(o, "message");
        return message == null ? null : cast(message, String.class, "a message");
    }

    private TirExpression operand(final Map<?, ?> o, final String key) {
        final TirExpression e = reference(o, key);
        // For fields that must name a statement, so an explicit null is refused here.
        if (e == null) {
            throw new InvalidTirException("Field " + key + " is null");
        }
        return e;
    }

    private TirExpression reference(final Map<?, ?> o, final String key) {
        return reference(field(o, key), key, statements.size());
    }

    /** The statement an index names (null for null); it must come before {@code limit}. */
    private TirExpression reference(final Object index, final String key, final int limit) {
        if (index == null) {
            return null;
        }
        // json-simple reads whole numbers as Long, so a fractional or textual index fails this
        // cast.
        final long i = cast(index, Long.class, "a statement index");
        // With three statements read, 0 to 2 pass while 3 and any negative fail; the int cast
        // cannot overflow because i is below the limit.
        if (i < 0 || i >= limit) {
            throw new InvalidTirException("Index " + i + " of " + key + " does not name an earlier statement");
        }
        return statements.get((int) i);
    }

    private List<TirExpression> operands(final Map<?, ?> o, final String key) {
        final List<TirExpression> operands = new ArrayList<>();
        // Order is kept, and unlike a single reference, a list may hold no nulls.
        for (final Object index : list(o, key)) {
            final TirExpression e = reference(index, key, statements.size());
            if (e == null) {
                throw new InvalidTirException("Null in " + key);
            }
            operands.add(e);
        }
        return operands;
    }

    private static Object field(final Map<?, ?> o, final String key) {
        // Separates a missing key, which is an error, from an explicit null, which is returned for
        // the caller to judge.
        if (!o.containsKey(key)) {
            throw new InvalidTirException("Missing field: " + key);
        }
        return o.get(key);
    }

    private static String string(final Map<?, ?> o, final String key) {
        return cast(field(o, key), String.class, key);
    }

    private static boolean bool(final Map<?, ?> o, final String key) {
        return cast(field(o, key), Boolean.class, key);
    }

    private static Map<?, ?> map(final Map<?, ?> o, final String key) {
        return cast(field(o, key), Map.class, key);
    }

    private static List<?> list(final Map<?, ?> o, final String key) {
        return cast(field(o, key), List.class, key);
    }

    private static <T> T cast(final Object value, final Class<T> type, final String what) {
        // isInstance is false for null, so every typed accessor also rejects a null value; what
        // names the field in the message.
        if (!type.isInstance(value)) {
            throw new InvalidTirException("Expected " + type.getSimpleName() + " for " + what + ", found " + value);
        }
        return type.cast(value);
    }
}
