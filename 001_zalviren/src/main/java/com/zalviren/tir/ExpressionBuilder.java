/*
 * Builds the nodes of a test in the test representation and assembles them into a TestCase. Static
 * factories wrap executables, types and operands they are given as they are. Instance factories
 * first resolve owner names, descriptors and type arguments through the shared ExpressionContext.
 * The one mutable state is the inputs map: declareInput fills it, and fieldAccess with no
 * declaring type reads from it, so an input must be declared before it is read. build checks the
 * act call and makes the TestCase, and insert later splices more statements into that test's live
 * statement list.
 */
package com.zalviren.tir;

import com.zalviren.tir.ast.CastExpression;
import com.zalviren.tir.ast.ConstructorCallExpression;
import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StaticCall;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.VariableExpression;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.arrays.ArrayLength;
import com.zalviren.tir.ast.arrays.ArrayLoad;
import com.zalviren.tir.ast.arrays.ArrayStore;
import com.zalviren.tir.ast.arrays.NewEmptyArray;
import com.zalviren.tir.ast.assertions.ArrayAssertion;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.assertions.AssertInstanceOf;
import com.zalviren.tir.ast.assertions.AssertSame;
import com.zalviren.tir.ast.assertions.ExceptionAssertion;
import com.zalviren.tir.ast.assertions.InvokeAssertion;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.MatcherExpression;
import com.zalviren.tir.ast.core.mocking.MockAction;
import com.zalviren.tir.ast.fields.FieldAccess;
import com.zalviren.tir.ast.fields.FieldWrite;
import com.zalviren.tir.ast.fields.StaticFieldLoad;
import com.zalviren.tir.ast.fields.StaticFieldStore;
import com.zalviren.tir.ast.mocks.MockExpression;
import com.zalviren.tir.ast.mocks.MockSetupExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

/**
 * Makes the nodes of a test. Factories that need no names resolved are static; the others resolve
 * owners and executables through the builder's context.
 */
public class ExpressionBuilder {
    /**
     * Resolves type names and method descriptors for every instance factory, and is handed on to
     * each TestCase that build makes.
     */
    private final ExpressionContext context;
    /**
     * Declared test inputs by name; only fieldAccess reads this map, when it is given no declaring
     * type.
     */
    private final Map<String, TirInput> inputs = new HashMap<>();

    public ExpressionBuilder(final ExpressionContext context) {
        this.context = context;
    }

    public ExpressionContext getContext() {
        return context;
    }

    /** Makes a test input known by name, for {@link #fieldAccess} reads of it. */
    public void declareInput(final TirInput input) {
        // HashMap put, so declaring a second input with the same name replaces the first.
        inputs.put(input.getName(), input);
    }

    /** A constant of any type: a String, a primitive or boxed value, an enum constant, null. */
    public static StringConstant constant(final ResolvedType type, final Object value) {
        // The type is given apart from the value, so a null value still carries the type it stands
        // for.
        return new StringConstant(type, value);
    }

    public static StringConstant stringConstant(final String value) {
        return new StringConstant(ResolvedType.STRING, value);
    }

    public static StringConstant intConstant(final int value) {
        // The int is boxed to an Integer but is typed as primitive int, not Integer.
        return new StringConstant(ResolvedType.of(int.class), value);
    }

    /** A placeholder: the backend supplies some value of the type when the test runs. */
    public static StringConstant typeReference(final ResolvedType type) {
        // The value is null and the third argument marks the constant as a typed placeholder
        // rather than a literal.
        return new StringConstant(type, null, true);
    }

    /** A call of {@code executable}: a constructor call, a static call or an instance call on {@code receiver}. */
    public static InvocationExpression call(final ExecutableInstance executable, final TirExpression receiver,
                                            final List<? extends TirExpression> arguments) {
        // The checks run in order and the first match wins. A constructor always becomes a
        // ReferenceExpression, and any receiver is ignored. A static method, or any method with a
        // null receiver, becomes a StaticCall that drops the receiver. For example, an instance
        // method passed with receiver null still yields a StaticCall. Only a non-static,
        // non-constructor executable with a receiver yields a MethodCallExpression.
        if (executable.isConstructor()) {
            return new ReferenceExpression(executable, arguments);
        }
        if (executable.isStatic() || receiver == null) {
            return new StaticCall(executable, arguments);
        }
        return new MethodCallExpression(executable, receiver, arguments);
    }

    public static StaticCall staticCall(final ExecutableInstance executable, final List<? extends TirExpression> arguments) {
        return new StaticCall(executable, arguments);
    }

    public static StaticCall staticCall(final ExecutableInstance executable, final TirExpression... arguments) {
        // Arrays.asList gives a fixed-size list view over the varargs array.
        return new StaticCall(executable, Arrays.asList(arguments));
    }

    public StaticCall staticCall(final Class<?> owner, final String name, final String descriptor,
                                 final TirExpression... arguments) {
        // Only the class's name is used, so the owner is resolved through the context like the
        // String overload.
        return staticCall(owner.getName(), name, descriptor, arguments);
    }

    public StaticCall staticCall(final String owner, final String name, final String descriptor,
                                 final TirExpression... arguments) {
        // The owner name is resolved first, then the method in it with null type arguments, that
        // is, as a non-generic call.
        return staticCall(context.resolveMethod(context.resolveType(owner), name, descriptor, null), arguments);
    }

    public static MethodCallExpression instanceCall(final ExecutableInstance executable, final TirExpression receiver,
                                                    final List<? extends TirExpression> arguments) {
        return new MethodCallExpression(executable, receiver, arguments);
    }

    public static MethodCallExpression instanceCall(final ExecutableInstance executable, final TirExpression receiver,
                                                    final TirExpression... arguments) {
        return new MethodCallExpression(executable, receiver, Arrays.asList(arguments));
    }

    public MethodCallExpression instanceCall(final Class<?> owner, final String name, final String descriptor,
                                             final TirExpression receiver, final TirExpression... arguments) {
        // Unlike staticCall(Class, ...), the owner type comes straight from ResolvedType.of and
        // not from a context lookup by name.
        return instanceCall(ResolvedType.of(owner), name, descriptor, receiver, arguments);
    }

    public MethodCallExpression instanceCall(final ResolvedType owner, final String name, final String descriptor,
                                             final TirExpression receiver, final TirExpression... arguments) {
        // The cast pins the overload that takes a type-argument list; null there means the method
        // is called without type arguments.
        return instanceCall(owner, name, descriptor, (List<ResolvedType>) null, receiver, arguments);
    }

    /** An instance call of a generic method, with its type arguments. */
    public MethodCallExpression instanceCall(final ResolvedType owner, final String name, final String descriptor,
                                             final List<ResolvedType> typeArguments, final TirExpression receiver,
                                             final TirExpression... arguments) {
        return instanceCall(context.resolveMethod(owner, name, descriptor, typeArguments), receiver, arguments);
    }

    /** A call on a receiver of the named owner (with its type arguments). */
    public InvocationExpression methodCall(final String owner, final List<ResolvedType> ownerTypeArguments,
                                           final String name, final String descriptor,
                                           final List<ResolvedType> methodTypeArguments, final TirExpression receiver,
                                           final TirExpression... arguments) {
        // A null receiver makes describeMethod mark a symbolic fallback as static. call then turns
        // a null receiver into a StaticCall in every case, including for a resolved instance
        // method.
        return call(describeMethod(owner, ownerTypeArguments, name, descriptor, methodTypeArguments, receiver == null),
                receiver, Arrays.asList(arguments));
    }

    /**
     * A call without a receiver. The method need not exist: an unknown one is called through a
     * symbolic executable made from the descriptor.
     */
    public InvocationExpression methodCall(final String owner, final List<ResolvedType> ownerTypeArguments,
                                           final String name, final String descriptor,
                                           final List<ResolvedType> methodTypeArguments, final TirExpression[] arguments) {
        // call is given no receiver, so the result is a StaticCall unless the executable is a
        // constructor.
        return call(describeMethod(owner, ownerTypeArguments, name, descriptor, methodTypeArguments, true),
                null, Arrays.asList(arguments));
    }

    /**
     * Tries the context first. Only when resolveMethod throws TirException does it build a
     * symbolic executable from the descriptor, so a method the context knows always wins over the
     * fallback. isStatic is used only by the fallback.
     */
    private ExecutableInstance describeMethod(final String owner, final List<ResolvedType> ownerTypeArguments,
                                              final String name, final String descriptor,
                                              final List<ResolvedType> methodTypeArguments, final boolean isStatic) {
        final ResolvedType ownerType = ownerType(owner, ownerTypeArguments);
        try {
            return context.resolveMethod(ownerType, name, descriptor, methodTypeArguments);
        } catch (TirException e) {
            // The descriptor is parsed with ASM. For "(ILjava/lang/String;)V" the parameter names
            // are "int" and "java.lang.String" and the return name is "void", each resolved
            // through the context. These calls sit in the catch block, so an exception they throw
            // reaches the caller.
            final ResolvedType[] parameters = Arrays.stream(org.objectweb.asm.Type.getArgumentTypes(descriptor))
                    .map(t -> context.resolveType(t.getClassName())).toArray(ResolvedType[]::new);
            final ResolvedType returnType = context.resolveType(
                    org.objectweb.asm.Type.getReturnType(descriptor).getClassName());
            return ExecutableInstance.symbolic(ownerType, name, descriptor, parameters, returnType,
                    methodTypeArguments == null ? null : methodTypeArguments.toArray(new ResolvedType[0]), isStatic);
        }
    }

    private ResolvedType ownerType(final String owner, final List<ResolvedType> typeArguments) {
        final ResolvedType raw = context.resolveType(owner);
        // A null or empty list gives the raw resolved type. Otherwise the type is rebuilt from its
        // class with the arguments; for example, "java.util.List" with [String] gives
        // List<String>.
        return typeArguments == null || typeArguments.isEmpty() ? raw
                : ResolvedType.of(raw.toClass(), typeArguments.toArray(new ResolvedType[0]));
    }

    public static ReferenceExpression newInstance(final ExecutableInstance constructor,
                                                  final List<? extends TirExpression> arguments) {
        return new ReferenceExpression(constructor, arguments);
    }

    public ReferenceExpression newInstance(final Class<?> owner, final String descriptor, final TirExpression... arguments) {
        // Passes null for both the owner's type arguments and the constructor's own type
        // arguments.
        return newInstance(owner.getName(), null, descriptor, null, arguments);
    }

    public ReferenceExpression newInstance(final String owner, final List<ResolvedType> ownerTypeArguments,
                                           final String descriptor, final List<ResolvedType> typeArguments,
                                           final TirExpression... arguments) {
        // Constructors resolve under the name "<init>". Unlike methodCall, there is no symbolic
        // fallback here, so whatever resolveMethod throws for an unknown constructor reaches the
        // caller.
        return newInstance(context.resolveMethod(ownerType(owner, ownerTypeArguments), "<init>", descriptor,
                typeArguments), Arrays.asList(arguments));
    }

    public static ConstructorCallExpression reflectiveConstruction(final ExecutableInstance constructor,
                                                                   final List<? extends TirExpression> arguments) {
        // Builds a ConstructorCallExpression, a node kind distinct from newInstance's
        // ReferenceExpression, from the same constructor and arguments.
        return new ConstructorCallExpression(constructor, arguments);
    }

    public static CastExpression cast(final ResolvedType type, final TirExpression operand) {
        return new CastExpression(type, operand);
    }

    /**
     * {@code owner.name}, a field of {@code declaringType} or of one of its superclasses. With no
     * declaring type, {@code name} is a declared test input, read through the placeholder {@code owner}.
     */
    public FieldAccess fieldAccess(final ResolvedType declaringType, final TirExpression owner, final String name) {
        // With no declaring type, owner is not a receiver but the placeholder bound to the input,
        // and assign's VariableExpression is returned as the FieldAccess. The name must have been
        // passed to declareInput earlier; otherwise a TirException is thrown.
        if (declaringType == null) {
            final TirInput input = inputs.get(name);
            if (input == null) {
                throw new TirException("No input named " + name);
            }
            return assign(input, owner);
        }
        // A null result means no field of that name is found, which becomes a TirException below.
        final ResolvedType type = declaringType.typeOfFieldNamed(name);
        if (type == null) {
            throw new TirException("No field " + name + " in " + declaringType);
        }
        return new FieldAccess(declaringType, owner, name, type);
    }

    public static FieldWrite fieldWrite(final Field field, final TirExpression owner, final TirExpression value) {
        // The declaring type comes from the reflective Field, not from owner, so an inherited
        // field is written under the superclass that declares it.
        return new FieldWrite(ResolvedType.of(field.getDeclaringClass()), field.getName(), owner, value);
    }

    public static StaticFieldLoad staticFieldLoad(final ResolvedType declaringType, final String name) {
        return new StaticFieldLoad(declaringType, name);
    }

    public StaticFieldLoad staticFieldLoad(final String className, final String name) {
        // Resolves the class name through the context; the static overload takes an already
        // resolved type.
        return new StaticFieldLoad(context.resolveType(className), name);
    }

    public static StaticFieldStore staticFieldStore(final ResolvedType declaringType, final String name,
                                                    final TirExpression value) {
        return new StaticFieldStore(declaringType, name, value);
    }

    /** Binds a test input to a placeholder value. */
    public static VariableExpression assign(final TirInput input, final TirExpression placeholder) {
        return new VariableExpression(input, placeholder);
    }

    public static ArrayLoad arrayLoad(final TirExpression array, final TirExpression index) {
        return new ArrayLoad(array, index);
    }

    public static ArrayStore arrayStore(final TirExpression array, final TirExpression index, final TirExpression value) {
        return new ArrayStore(array, index, value);
    }

    /** An array of {@code elementType} holding {@code elements}. */
    public static ArrayExpression newArray(final ResolvedType elementType, final List<? extends TirExpression> elements) {
        // The node's type is the array type, so an elementType of String gives String[]. The
        // elements are not checked against that type here.
        return new ArrayExpression(ResolvedType.arrayOf(elementType), elements);
    }

    public static ArrayExpression newArray(final ResolvedType elementType, final TirExpression... elements) {
        return newArray(elementType, Arrays.asList(elements));
    }

    public static NewEmptyArray arrayOfLength(final ResolvedType elementType, final TirExpression size) {
        // The length is itself an expression, so it can be computed by an earlier statement rather
        // than being a fixed number.
        return new NewEmptyArray(ResolvedType.arrayOf(elementType), size);
    }

    public static ArrayLength arrayLength(final TirExpression array) {
        return new ArrayLength(array);
    }

    /** A Mockito mock of the type. */
    public static MockExpression newValue(final ResolvedType type) {
        return new MockExpression(type);
    }

    /**
     * A setup of a mocked call; {@code mock} is null for a static method. The lists hold
     * {@link MatcherExpression}s and {@link MockAction}s.
     */
    public static MockSetupExpression mockedCall(final ExecutableInstance method, final TirExpression mock,
                                                 final List<?> matchers, final List<?> actions) {
        // Each element is cast into new lists. An element of another class makes the cast throw
        // ClassCastException while building, before the node exists.
        return new MockSetupExpression(method, mock,
                matchers.stream().map(MatcherExpression.class::cast).collect(Collectors.toList()),
                actions.stream().map(MockAction.class::cast).collect(Collectors.toList()));
    }

    public static AssertEquals assertEquals(final TirExpression expected, final TirExpression actual,
                                            final String message, final boolean negated) {
        // When negated is true, the node asks for the opposite check, that the values are not
        // equal.
        return new AssertEquals(expected, actual, message, negated);
    }

    public static AssertSame assertSame(final TirExpression expected, final TirExpression actual,
                                        final String message, final boolean negated) {
        return new AssertSame(expected, actual, message, negated);
    }

    public static ArrayAssertion assertArrayEquals(final TirExpression expected, final TirExpression actual,
                                                   final String message, final boolean negated) {
        return new ArrayAssertion(expected, actual, message, negated);
    }

    public static AssertInstanceOf assertInstanceOf(final ResolvedType type, final TirExpression actual,
                                                    final String message, final boolean negated) {
        return new AssertInstanceOf(type, actual, message, negated);
    }

    public AssertInstanceOf assertInstanceOf(final String className, final TirExpression actual,
                                             final String message, final boolean negated) {
        return new AssertInstanceOf(context.resolveType(className), actual, message, negated);
    }

    /** {@code target} throws exactly {@code type}. */
    public static ExceptionAssertion expectedException(final Class<? extends Throwable> type, final TirExpression target) {
        // The exception type comes from ResolvedType.of on the class, with no context lookup.
        return new ExceptionAssertion(ResolvedType.of(type), target);
    }

    public static InvokeAssertion observerCall(final ExecutableInstance method, final TirExpression receiver,
                                               final List<? extends TirExpression> arguments) {
        return new InvokeAssertion(method, receiver, arguments);
    }

    /**
     * A test of these statements, in order. {@code target} is the act call, one of the statements.
     */
    public TestCase build(final List<? extends TirExpression> statements, final TirExpression target,
                          final SortedSet<TirInput> inputs, final List<TirConfig> configs,
                          final ExecutableInstance executable) {
        // A null target is allowed. Any target that is not an InvocationExpression is rejected
        // here, before the cast below. The TestCase makes its own ExpressionBuilder over the same
        // context, so inputs declared on this builder do not carry over to it.
        if (target != null && !(target instanceof InvocationExpression)) {
            throw new TirException("The act call is not a call: " + target);
        }
        return new TestCase(statements, (InvocationExpression) target, inputs, configs, executable, context);
    }

    /** Inserts the argument's statements at {@code position}, skipping those already in the test. */
    public void insert(final TestCase test, final int position, final ExpressionArgument argument) {
        // This is the test's live list, so the addAll below changes the test itself.
        final List<TirExpression> statements = test.getStatements();
        final List<TirExpression> added = new ArrayList<>();
        for (final TirExpression e : argument.getStatements()) {
            // Compares by identity, not equals, and also skips repeats within the argument. For
            // example, test [a, b] with argument [b, c, c] at position 1 adds only [c], giving [a,
            // c, b]. A node equal to but distinct from a statement is still added.
            if (statements.stream().noneMatch(s -> s == e) && added.stream().noneMatch(s -> s == e)) {
                added.add(e);
            }
        }
        // The order of the argument is kept. addAll throws IndexOutOfBoundsException when position
        // is below 0 or above the list's size.
        statements.addAll(position, added);
    }
}
