/*
 * Turns a TestCase into a JSON tree whose statements refer to one another by their position in the
 * "statements" array. toJson walks the statements in order and gives each written one the next
 * index in an identity map, so an operand must already be in that map when the statement using it
 * is written; index then turns each operand into that number, or fails. statement chooses the
 * fields for each expression kind and hands constants, assertions and mock setups to helpers,
 * while executable, types and configs render calls, type arguments and annotations as text. Every
 * object is a Sorted, so each level prints its keys in order.
 */
package com.zalviren.tir;

import com.zalviren.cover.common.ClassLiteral;
import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.VariableExpression;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.arrays.ArrayLength;
import com.zalviren.tir.ast.arrays.ArrayLoad;
import com.zalviren.tir.ast.arrays.ArrayStore;
import com.zalviren.tir.ast.arrays.NewEmptyArray;
import com.zalviren.tir.ast.assertions.AssertInstanceOf;
import com.zalviren.tir.ast.assertions.Assertion;
import com.zalviren.tir.ast.assertions.ExceptionAssertion;
import com.zalviren.tir.ast.core.BinaryExpression;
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
import com.zalviren.tir.ast.fields.StaticFieldLoad;
import com.zalviren.tir.ast.fields.StaticFieldStore;
import com.zalviren.tir.ast.mocks.MockSetupExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes a test as JSON (read back by {@link TirParser}): operands as statement indices, types in
 * {@link ResolvedType}'s syntax, keys in sorted order, equal constants once (as
 * {@link com.zalviren.tir.utils.ExpressionLists#prepare} merges them), so the same test always
 * gives the same text.
 * Steps, rendering flags, comments and ordering-only dependencies are left out: a replay does not
 * reproduce them.
 */
public final class TirJson {
    static final int VERSION = 1;

    private TirJson() {
    }

    /** A {@link JSONObject} written with its keys in sorted order. */
    @SuppressWarnings("unchecked")
    static final class Sorted extends JSONObject {
        /**
         * Returns this so fields can be chained; a second call with the same key replaces the
         * earlier value.
         */
        Sorted with(final String key, final Object value) {
            put(key, value);
            return this;
        }

        @Override
        public String toJSONString() {
            // Copies the entries into a TreeMap so the String keys print in order; nested objects
            // are Sorted too and sort themselves the same way when they are written.
            return JSONObject.toJSONString(new TreeMap<>(this));
        }

        @Override
        public void writeJSONString(final Writer out) throws IOException {
            // Same copy as toJSONString, so streaming to a Writer gives the same key order as
            // building a String.
            JSONObject.writeJSONString(new TreeMap<>(this), out);
        }

        @Override
        public String toString() {
            return toJSONString();
        }
    }

    /** @throws TirException when an operand is not a statement of the test or a constant cannot be written */
    public static JSONObject toJson(final TestCase test) {
        // Keyed by identity rather than equals, so two distinct statements that compare equal
        // still get their own indices.
        final Map<TirExpression, Integer> indices = new IdentityHashMap<>();
        // Maps a constant's key to the index of its first written occurrence; placeholders never
        // enter it, so each placeholder is written as its own statement.
        final Map<Object, Integer> constants = new HashMap<>();
        final JSONArray statements = new JSONArray();
        for (final TirExpression e : test.getStatements()) {
            // A constant equal to an earlier one is written as that one, as a recording merges them.
            if (e instanceof StringConstant && !((StringConstant) e).isPlaceholder()
                    && constants.putIfAbsent(e.getKey(), statements.size()) != null) {
                // On the first occurrence, putIfAbsent stored statements.size() before the add,
                // which is exactly the index that occurrence then received. For example, a
                // constant written at index 2 and an equal one later both map to 2, and the later
                // one adds nothing to the array.
                indices.put(e, constants.get(e.getKey()));
                continue;
            }
            // The statement is converted before it enters indices, so it can only name statements
            // written before it; naming itself or a later one makes index throw.
            statements.add(statement(e, indices));
            indices.put(e, statements.size() - 1);
        }
        final JSONArray inputs = new JSONArray();
        // Each input keeps its name, its type's text and its own annotations, in the order
        // getInputs yields them.
        for (final TirInput input : test.getInputs()) {
            inputs.add(new Sorted().with("name", input.getName()).with("type", input.getType().toString())
                    .with("configs", configs(input.getConfigs())));
        }
        // Executable and target are written as explicit nulls when absent, so every key is always
        // present; the target is a statement index, not a copy of the statement.
        return new Sorted().with("version", VERSION)
                .with("executable", test.getExecutable() == null ? null : executable(test.getExecutable()))
                .with("inputs", inputs)
                .with("configs", configs(test.getConfigs()))
                .with("statements", statements)
                .with("target", test.getTarget() == null ? null : index(test.getTarget(), indices));
    }

    /** Each annotation as its kind and its attributes, every class literal by both its names. */
    @SuppressWarnings("unchecked")
    private static JSONArray configs(final List<TirConfig> configs) {
        final JSONArray array = new JSONArray();
        for (final TirConfig config : configs) {
            final Sorted attributes = new Sorted();
            // Attribute names become keys of a Sorted, so their output order does not depend on
            // the order getAttributes yields them.
            config.getAttributes().forEach((name, literals) -> {
                final JSONArray values = new JSONArray();
                for (final ClassLiteral literal : literals) {
                    values.add(new Sorted().with("name", literal.fqName).with("simpleName", literal.simpleName));
                }
                attributes.with(name, values);
            });
            // The annotation is stored by its enum constant name, which the reader turns back with
            // valueOf.
            array.add(new Sorted().with("kind", config.getAnnotation().name()).with("attributes", attributes));
        }
        return array;
    }

    /**
     * The owner and type arguments are written as ResolvedType text and the descriptor as given,
     * so a reader can look the method up by owner, name and descriptor. With no type arguments the
     * array is empty, never null.
     */
    private static Sorted executable(final ExecutableInstance executable) {
        final JSONArray typeArguments = new JSONArray();
        typeArguments.addAll(types(executable.getTypeArguments()));
        return new Sorted().with("owner", executable.getDeclaringType().toString())
                .with("name", executable.getName()).with("descriptor", executable.getDescriptor())
                .with("typeArguments", typeArguments);
    }

    private static List<String> types(final ResolvedType[] types) {
        return Arrays.stream(types).map(ResolvedType::toString).collect(Collectors.toList());
    }

    private static Integer index(final TirExpression e, final Map<TirExpression, Integer> indices) {
        // A null operand stays null, which the reader treats as an absent operand.
        if (e == null) {
            return null;
        }
        final Integer index = indices.get(e);
        // A non-null operand with no index was not written before this point, for example a
        // statement appearing later in the list or one outside the test. It is reported by its
        // step.
        if (index == null) {
            throw new TirException("Operand " + e.getStep() + " is not an earlier statement of the test");
        }
        return index;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray indices(final List<TirExpression> operands, final Map<TirExpression, Integer> indices) {
        final JSONArray array = new JSONArray();
        operands.forEach(e -> array.add(index(e, indices)));
        return array;
    }

    private static Sorted statement(final TirExpression e, final Map<TirExpression, Integer> indices) {
        // Every statement gets its kind's enum name and its type's text; the switch then adds only
        // the fields that kind needs, with each operand as an index.
        final Sorted o = new Sorted().with("kind", e.getKind().name()).with("type", e.getType().toString());
        switch (e.getKind()) {
            case cast:
                return o.with("operand", index(((CastExpression) e).getOperand(), indices));
            case staticCall: case methodCall: case construction: case reflectiveConstruction:
            case agentStaticCommand: case agentInstanceCommand: case strictInstanceCommand: case invokeAssertion:
                // All these invocation kinds share one shape: the callee, the receiver's index or
                // null, and the argument indices in order.
                final InvocationExpression call = (InvocationExpression) e;
                return o.with("executable", executable(call.getExecutable()))
                        .with("receiver", index(call.getReceiver(), indices))
                        .with("arguments", indices(call.getArguments(), indices));
            case constant:
                return constant(o, (StringConstant) e);
            case staticFieldGet:
                final StaticFieldLoad load = (StaticFieldLoad) e;
                return o.with("declaringType", load.getDeclaringType().toString()).with("field", load.getFieldName());
            case fieldSet:
                final FieldWrite write = (FieldWrite) e;
                return o.with("declaringType", write.getDeclaringType().toString()).with("field", write.getFieldName())
                        .with("owner", index(write.getOwner(), indices))
                        .with("value", index(write.getValue(), indices));
            case staticFieldSet:
                final StaticFieldStore store = (StaticFieldStore) e;
                return o.with("declaringType", store.getDeclaringType().toString()).with("field", store.getFieldName())
                        .with("value", index(store.getValue(), indices));
            case fieldGet:
                final FieldAccess access = (FieldAccess) e;
                // The owner is written before the branch, so both shapes of a field read carry it.
                o.with("owner", index(access.getOwner(), indices));
                // A read into a test input is marked by the "input" key, which names the input in
                // place of a declaring type and field; the reader chooses its form by that key.
                if (e instanceof VariableExpression) {
                    return o.with("input", ((VariableExpression) e).getVariable().getName());
                }
                return o.with("declaringType", access.getDeclaringType().toString())
                        .with("field", access.getFieldName());
            case arrayLength:
                return o.with("source", index(((ArrayLength) e).getSource(), indices));
            case newArray:
                return o.with("elements", indices(((ArrayExpression) e).getElements(), indices));
            case arrayGet:
                final ArrayLoad get = (ArrayLoad) e;
                return o.with("array", index(get.getArray(), indices)).with("index", index(get.getIndex(), indices));
            case arraySet:
                final ArrayStore set = (ArrayStore) e;
                return o.with("array", index(set.getArray(), indices)).with("index", index(set.getIndex(), indices))
                        .with("value", index(set.getValue(), indices));
            case newEmptyArray:
                return o.with("size", index(((NewEmptyArray) e).getSize(), indices));
            case mockSetup:
                return mockSetup(o, (MockSetupExpression) e, indices);
            case assertEquals: case assertSame: case assertArrayEquals:
                final BinaryExpression binary = (BinaryExpression) e;
                return checked(o, (Assertion) e).with("expected", index(binary.getExpected(), indices))
                        .with("actual", index(binary.getActual(), indices));
            case assertInstanceOf:
                final AssertInstanceOf instanceOf = (AssertInstanceOf) e;
                // The expected type is written as text rather than as an index, because it is a
                // type and not a statement.
                return checked(o, instanceOf).with("expectedType", instanceOf.getExpectedType().toString())
                        .with("actual", index(instanceOf.getActual(), indices));
            case assertException:
                final ExceptionAssertion thrown = (ExceptionAssertion) e;
                // Unlike the other assertions, an exception assertion carries no message or
                // negation flag, only the expected type and its target index.
                return o.with("expectedType", thrown.getExpectedType().toString())
                        .with("target", index(thrown.getTarget(), indices));
            default:
                // nullValue, mock, unabstractedNull/Instance, createMockAddress, injectedField: the type is all
                return o;
        }
    }

    private static Sorted checked(final Sorted o, final Assertion assertion) {
        // Adds the two fields that the message-bearing assertions share; a null message is written
        // as an explicit null.
        return o.with("message", assertion.getMessage()).with("negated", assertion.isNegated());
    }

    /** The value as text with its class; an enum constant by name. */
    private static Sorted constant(final Sorted o, final StringConstant constant) {
        // The placeholder flag is written for every constant, null or not, because the reader
        // requires the key.
        o.with("placeholder", constant.isPlaceholder());
        final Object value = constant.getValue();
        // A null value has no class, so valueClass is left out; the reader checks value before it
        // looks for valueClass.
        if (value == null) {
            return o.with("value", null);
        }
        if (value instanceof Enum) {
            // getDeclaringClass rather than getClass: a constant with its own body is an instance
            // of an anonymous subclass, whose name would not resolve back to the enum.
            return o.with("valueClass", ((Enum<?>) value).getDeclaringClass().getName())
                    .with("value", ((Enum<?>) value).name());
        }
        // Only classes the reader can rebuild from text pass this check. For example, Integer 42
        // gives valueClass "java.lang.Integer" and value "42", while any other class fails here
        // instead of producing text that cannot be read back.
        if (!TirParser.VALUE_CLASSES.contains(value.getClass())) {
            throw new TirException("Cannot write a constant of " + value.getClass().getName());
        }
        return o.with("valueClass", value.getClass().getName()).with("value", value.toString());
    }

    @SuppressWarnings("unchecked")
    private static Sorted mockSetup(final Sorted o, final MockSetupExpression setup,
                                    final Map<TirExpression, Integer> indices) {
        final JSONArray matchers = new JSONArray();
        // Matchers keep their order. An equals matcher names the statement that holds the compared
        // value; any other matcher is cast to a type matcher and written by its type's text.
        for (final MatcherExpression matcher : setup.getArgumentMatchers()) {
            matchers.add(matcher instanceof EqualsArgMatcher
                    ? new Sorted().with("kind", "equals")
                            .with("value", index(((EqualsArgMatcher) matcher).argument, indices))
                    : new Sorted().with("kind", "type").with("type", ((TypeArgMatcher) matcher).type.toString()));
        }
        final JSONArray actions = new JSONArray();
        // Return and throw actions name the statement that holds their value, while doNothing and
        // callRealMethod carry only a kind.
        for (final MockAction action : setup.getActions()) {
            if (action instanceof ReturnAction) {
                actions.add(new Sorted().with("kind", "return")
                        .with("value", index(((ReturnAction) action).value, indices)));
            } else if (action instanceof ThrowAction) {
                actions.add(new Sorted().with("kind", "throw")
                        .with("value", index(((ThrowAction) action).value, indices)));
            } else if (action instanceof DoNothingAction) {
                actions.add(new Sorted().with("kind", "doNothing"));
            } else if (action instanceof CallRealMethodAction) {
                actions.add(new Sorted().with("kind", "callRealMethod"));
            }
        }
        // The mocked method is written like a call's executable, and mock is the index of the
        // mocked object's statement, or null.
        return o.with("executable", executable(setup.getMockedMethod())).with("mock", index(setup.getMock(), indices))
                .with("matchers", matchers).with("actions", actions);
    }
}
