/*
 * Checks that ProxyLoader defines its Mockito proxy in an isolated loader that still resolves the
 * user's classes to the same Class objects, and that the proxy can stub a user class. A Greeter
 * class is compiled at test time under a loader whose parent is the platform loader, so it does
 * not see the test's own classes.
 */
package com.zalviren.cover.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyLoaderTest {

    @TempDir
    Path dir;

    /** The user's classpath: one compiled class, under a loader that does not see the engine. */
    private ClassLoader userLoader() throws Exception {
        // The class file lands under dir next to its source, and dir becomes the loader's single
        // classpath entry.
        Path source = dir.resolve("shop/Greeter.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package shop;\n"
                + "public class Greeter { public String greet(String name) { return \"hello \" + name; } }\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        // With the platform loader as parent, the test's classpath, and with it the engine
        // classes, stay out of view.
        return new URLClassLoader(new URL[] {dir.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
    }

    @Test
    void theMockitoProxyIsDefinedInTheIsolatedLoaderAndMocksTheUsersClasses() throws Exception {
        ClassLoader user = userLoader();
        ProxyLoader loader = ProxyLoader.load(user);
        ClassLoader isolated = loader.getIsolatedClassLoader();
        MockitoProxy mockito = (MockitoProxy) loader.newProxy(ProxyLoader.ProxyType.MockitoFactory);

        assertSame(isolated, mockito.getClass().getClassLoader());
        assertNotSame(ProxyLoader.class.getClassLoader(), isolated);
        Class<?> greeter = user.loadClass("shop.Greeter");
        // Getting the same Class object shows the isolated loader hands shop.Greeter to the user
        // loader instead of defining a copy, so the mock's type matches greeter.
        assertSame(greeter, isolated.loadClass("shop.Greeter"));

        Object mock = mockito.stub(greeter);
        Method greet = greeter.getMethod("greet", String.class);
        // Invoking greet with the eq matcher inside when records which call is stubbed, in the
        // usual Mockito manner.
        mockito.when(greet.invoke(mock, mockito.eq("bob"))).thenReturn("hi bob");
        assertEquals("hi bob", greet.invoke(mock, "bob"));
        // An argument that was not stubbed returns null, the mock's default for a String result.
        assertNull(greet.invoke(mock, "ann"));
    }
}
