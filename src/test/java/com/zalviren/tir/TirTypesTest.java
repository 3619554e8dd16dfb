/*
 * Checks that a type resolver binds generic type arguments the same way whether a type is parsed
 * from a string, read from a field of a plain class or read from a field of a generic class given
 * an argument. It also checks method return types, subtype and supertype views, and what happens
 * on unknown names.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TirTypesTest {
    /**
     * Its field spells out the type arguments directly.
     */
    static class Holder {
        Map<String, List<Integer>> map;
    }

    /**
     * Its field reaches the same type only once T is bound to Integer.
     */
    static class Box<T> {
        Map<String, List<T>> map;
    }

    private final ExpressionContext context = new ExpressionContext(getClass().getClassLoader());

    @Test
    void bindsTheTypeArgumentsOfAGenericField() {
        ResolvedType expected = context.resolveType("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>");
        assertEquals(expected, ResolvedType.of(Holder.class).typeOfFieldNamed("map"));
        assertEquals(expected, ResolvedType.of(Box.class, ResolvedType.of(Integer.class)).typeOfFieldNamed("map"));
        // Printing the type and parsing the text again must give an equal type.
        assertEquals(expected, context.resolveType(expected.toString()));

        // Index 1 is the value type, List<Integer>.
        ResolvedType listOfInteger = expected.getTypeArguments()[1];
        // The descriptor is the erased one, so the return type V must be replaced by the bound
        // value type.
        ExecutableInstance get = context.resolveMethod(expected, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", null);
        assertEquals(listOfInteger, get.getReturnType());
        assertEquals(ResolvedType.of(HashMap.class, ResolvedType.STRING, listOfInteger), expected.findSubtype(HashMap.class));
        assertEquals(ResolvedType.of(Iterable.class, ResolvedType.of(Integer.class)), listOfInteger.asSuperType(Iterable.class));
        // With T left unbound the field type still holds a type variable.
        assertFalse(ResolvedType.of(Box.class).typeOfFieldNamed("map").isConcrete());
    }

    @Test
    void unknownClassNamesRaiseTirException() {
        assertThrows(TirException.class, () -> context.resolveType("com.example.Missing"));
        // A missing class nested inside a type argument fails as well as one at the top level.
        assertThrows(TirException.class, () -> context.resolveType("java.util.List<com.example.Missing>"));
        assertThrows(TirException.class,
                () -> context.resolveMethod(ResolvedType.STRING, "missing", "()V", null));
        // A dotted nested name resolves to the member class Map.Entry.
        assertEquals(ResolvedType.of(Map.Entry.class), context.resolveType("java.util.Map.Entry"));
        // An unknown field gives null rather than an exception.
        assertNull(ResolvedType.of(Holder.class).typeOfFieldNamed("missing"));
    }
}
