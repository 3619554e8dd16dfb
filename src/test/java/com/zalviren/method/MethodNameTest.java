/*
 * Checks how MethodName.parse splits a method name into class name, method name and descriptor
 * across the accepted forms, and that names lacking a class or a complete descriptor are rejected.
 */
package com.zalviren.method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MethodNameTest {

    private static void assertParts(String name, String className, String methodName, String descriptor) {
        MethodName parsed = MethodName.parse(name);
        assertEquals(className, parsed.className, name);
        assertEquals(methodName, parsed.methodName, name);
        assertEquals(descriptor, parsed.descriptor, name);
    }

    @Test
    void readsThePlugInsFunctionAndGoalNamesAndTheSignatureForm() {
        // With the java:: prefix, a colon comes before the descriptor.
        assertParts("java::com.acme.Shop.total:(ILjava/lang/String;)J",
                "com.acme.Shop", "total", "(ILjava/lang/String;)J");
        // Anything after the descriptor, here :12,14-16, is dropped, and a nested class keeps its
        // $.
        assertParts("java::com.acme.Shop$Cart.add:(Lcom/acme/Item;)V:12,14-16",
                "com.acme.Shop$Cart", "add", "(Lcom/acme/Item;)V");
        // Slashes in the class name become dots, and constructors keep the name <init>.
        assertParts("com/acme/Shop.<init>()V", "com.acme.Shop", "<init>", "()V");
        // A class without a package is accepted.
        assertParts("Shop.run()V", "Shop", "run", "()V");
    }

    @Test
    void rejectsANameWithoutClassOrDescriptor() {
        // The first name has no class, the second no descriptor, and the third a descriptor
        // missing its return type.
        assertThrows(IllegalArgumentException.class, () -> MethodName.parse("java::total:(I)J"));
        assertThrows(IllegalArgumentException.class, () -> MethodName.parse("com.acme.Shop.total"));
        assertThrows(IllegalArgumentException.class, () -> MethodName.parse("com.acme.Shop.total(I)"));
    }
}
