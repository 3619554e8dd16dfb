/*
 * Starts a small Spring Boot MVC application from sources compiled at test time. A class loader
 * holds the application and the Spring jars, and the test checks what SpringContext offers through
 * it. That covers the controller and its mapping, the parameter and dependency queries, and the
 * test-building helpers. It also sends a mock HTTP request through MockMvc and checks that mocking
 * the service bean takes effect only between activateMocks and resetMocks.
 */
package com.zalviren.fuzztest.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.fuzztest.SampleProject;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder;
import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.returns.ReplayResults;
import com.zalviren.index.ClassIndex;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

/** The isolated Spring helpers over a small Spring Boot MVC application of the user's. */
class SpringContextTest {

    /**
     * GreetingController takes GreetingService through its constructor and serves GET
     * /greetings/{name}. It returns the salutation, a space and the name, and salutation defaults
     * to Hello.
     */
    private static final Map<String, String> SOURCES = Map.of(
        "shop/App.java", "package shop;\n"
            + "@org.springframework.boot.SpringBootConfiguration\n"
            + "@org.springframework.context.annotation.ComponentScan\n"
            + "public class App { }\n",
        "shop/web/GreetingService.java", "package shop.web;\n"
            + "@org.springframework.stereotype.Service\n"
            + "public class GreetingService { public String greet(String s, String n) { return s + \" \" + n; } }\n",
        "shop/web/GreetingController.java", "package shop.web;\n"
            + "import org.springframework.web.bind.annotation.*;\n"
            + "@RestController @RequestMapping(\"/greetings\")\n"
            + "public class GreetingController {\n"
            + "  private final GreetingService service;\n"
            + "  public GreetingController(GreetingService service) { this.service = service; }\n"
            + "  @GetMapping(\"/{name}\")\n"
            + "  public String greet(@PathVariable String name, @RequestParam(defaultValue = \"Hello\") String salutation) {\n"
            + "    return service.greet(salutation, name); }\n"
            + "}\n");

    @TempDir
    Path dir;

    @Test
    void loadFindsTheControllerItsMappingAndServesItsRequestsWithTheUsersSpring() throws Exception {
        // -parameters keeps the parameter names name and salutation in the class files. The test's
        // own classpath lets javac resolve the Spring annotations. Map.of gives no order, which
        // does not matter when all sources compile together.
        Path classes = SampleProject.compile(dir, SOURCES.entrySet().stream()
            .map(source -> new String[] {source.getKey(), source.getValue()}).toArray(String[][]::new),
            List.of("-parameters", "-cp", System.getProperty("java.class.path")));
        Path index = dir.resolve("index.json");
        // A hand-written index lists App as the startup class and the controller as application
        // code. GreetingService is left out of it.
        Files.writeString(index, "[{\"name\":\"shop.App\",\"interfaces\":[],\"app\":true,\"startup\":true},"
            + "{\"name\":\"shop.web.GreetingController\",\"interfaces\":[],\"app\":true}]");
        // The user's classpath: the application's classes and the Spring jars.
        List<URL> urls = new ArrayList<>(List.of(classes.toUri().toURL()));
        // Only .jar entries are added, so directory entries on the test classpath stay out of the
        // user's loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        TransientClassLoader loader = TransientClassLoader.create(urls);

        SpringContext context = SpringContext.load(loader, new ClassIndex(index.toFile()), "shop");

        assertTrue(context.isUsable());
        SpringObjectConstructor spring = context.getObjectConstructor();
        Class<?> controller = loader.loadClass("shop.web.GreetingController");
        Class<?> service = loader.loadClass("shop.web.GreetingService");
        // The helpers link to the user's Spring, not to the engine's copy of it.
        assertSame(loader.loadClass("org.springframework.test.web.servlet.MockMvc"), context.getIsolatedTypes().MockMvc());
        assertNotSame(org.springframework.test.web.servlet.MockMvc.class, context.getIsolatedTypes().MockMvc());
        // isSpringBootController holds for the @RestController class and not for the @Service
        // class.
        assertTrue(spring.isSpringBootController(controller));
        assertFalse(spring.isSpringBootController(service));
        Method greet = controller.getMethod("greet", String.class, String.class);
        assertTrue(spring.isSpringBootWebMethod(controller, greet));
        ControllerRequestMapping mapping = spring.getSpringBootControllerRequestMapping(greet);
        // The class-level /greetings and the method-level /{name} are joined into one route.
        assertEquals("/greetings/{name}", mapping.getRoute());
        assertEquals(List.of("get"), mapping.getHTTPMappings());
        assertEquals(List.of("name", "salutation"), spring.getControllerMethodParameterNamesAndDefaultValues(greet)
            .stream().map(p -> p.getName()).toList());
        // salutation is not required, because its @RequestParam has a default value.
        assertFalse(spring.isRequiredControllerParameter(String.class, greet.getParameterAnnotations()[1]));
        // Beans and their dependencies come from the started context; a plain class is no bean.
        assertEquals(List.of(service), spring.getBeanDependencies(controller));
        // A non-bean gets null, not an empty list; the controller's one dependency above is its
        // constructor's GreetingService.
        assertNull(spring.getBeanDependencies(String.class));
        SpringTestsBuilder tests = context.getTestsBuilder();
        // Parameter 0 is the path variable, while parameter 1 is a request parameter and so has no
        // path variable name.
        assertEquals("name", tests.getPathVariableName(greet, 0));
        assertNull(tests.getPathVariableName(greet, 1));
        assertEquals(String.class, tests.getPathVariableType("name", greet));
        assertEquals("isNotFound", tests.getStatusAssertionMethod(404));
        // A long path variable named id is given the single value 1.
        assertEquals(List.of(1L), context.getDataProvider().forRequestPathVariable("id", long.class));

        // Arguments follow greet's order, name then salutation. The response is therefore "Hi" + "
        // " + "bob" = "Hi bob", with status 200 and no model.
        ReplayResults replay = tests.getReplayResultsFromControllerResponse(
            spring.executeMockHttpResponse(controller, greet, new Object[] {"bob", "Hi"}));
        assertEquals(200, replay.getStatus());
        assertEquals("Hi bob", replay.getContent());
        assertNull(replay.getModel());
        // A mocked bean reaches the controller until the mocks are reset, test after test.
        for (int test = 0; test < 2; test++) {
            // After activateMocks, constructUsingSpring hands out a Mockito mock of the service.
            spring.activateMocks(service);
            assertTrue(Mockito.mockingDetails(spring.constructUsingSpring(service)).isMock());
            // The mocked greet returns Mockito's default null, so the response body is empty.
            assertEquals("", tests.getReplayResultsFromControllerResponse(
                spring.executeMockHttpResponse(controller, greet, new Object[] {"bob", "Hi"})).getContent());
            spring.resetMocks();
        }
        // After the last reset the real service answers again.
        assertEquals("Hi bob", tests.getReplayResultsFromControllerResponse(
            spring.executeMockHttpResponse(controller, greet, new Object[] {"bob", "Hi"})).getContent());
    }
}
