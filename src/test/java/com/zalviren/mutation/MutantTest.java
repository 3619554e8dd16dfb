/*
 * Checks that Mutant.parse followed by resolve finds the exact Executable a signature names. That
 * means the overload whose descriptor matches, a constructor for <init>, and a public method
 * inherited from a superclass. A descriptor that no member has ends in IllegalArgumentException,
 * and an unknown class in TypeNotPresentException.
 */
package com.zalviren.mutation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class MutantTest {

    /**
     * Base's public pick(Object) is reached through Sample only by inheritance; Sample's own
     * overloads and constructors are package-private, so the lookup must cover non-public members.
     */
    static class Base {
        public Object pick(Object value) {
            return value;
        }
    }

    static class Sample extends Base {
        Sample(int size) {
        }

        Sample(String name) {
        }

        int pick(int value) {
            return value;
        }

        String pick(String value) {
            return value;
        }
    }

    /**
     * Resolves with this class's loader, which can load the nested Sample.
     */
    private static Executable resolve(String signature) {
        return Mutant.parse(signature).resolve(MutantTest.class.getClassLoader());
    }

    @Test
    void resolvesEachOverloadByItsDescriptorIncludingConstructorsAndInheritedOnes() {
        String owner = Sample.class.getName();
        Method ofInt = (Method) resolve(owner + ".pick(I)I");
        Method ofString = (Method) resolve(owner + ".pick(Ljava/lang/String;)Ljava/lang/String;");
        // Sample declares no pick(Object), so the result must be Base's method.
        Method inherited = (Method) resolve(owner + ".pick(Ljava/lang/Object;)Ljava/lang/Object;");
        assertArrayEquals(new Class<?>[] {int.class}, ofInt.getParameterTypes());
        assertArrayEquals(new Class<?>[] {String.class}, ofString.getParameterTypes());
        assertEquals(Base.class, inherited.getDeclaringClass());

        Constructor<?> byName = (Constructor<?>) resolve(owner + ".<init>(Ljava/lang/String;)V");
        assertArrayEquals(new Class<?>[] {String.class}, byName.getParameterTypes());
        // The owner may also be written with slashes.
        Constructor<?> bySize = (Constructor<?>) resolve(owner.replace('.', '/') + ".<init>(I)V");
        assertArrayEquals(new Class<?>[] {int.class}, bySize.getParameterTypes());
    }

    @Test
    void failsOnADescriptorNoOverloadHasAndOnAMissingClass() {
        String owner = Sample.class.getName();
        assertThrows(IllegalArgumentException.class, () -> resolve(owner + ".pick(J)J"));
        // pick(I) exists but returns int, so a V return type must not match: the return type takes
        // part in the lookup.
        assertThrows(IllegalArgumentException.class, () -> resolve(owner + ".pick(I)V"));
        assertThrows(TypeNotPresentException.class, () -> resolve("no.such.Type.pick(I)I"));
    }
}
