/*
 * Compiles a small Spring Boot shop application once into a shared temporary folder and indexes
 * it. It then runs the fuzzer on single methods and checks the TIR test files the fuzzer writes.
 * Each test names a method by class, name and JVM descriptor, starts a job against the compiled
 * classes plus the test classpath's jars, waits for the outcome, and reads the JSON files left in
 * a per-test dump folder. The helpers tests and request build every job but the last, which loads
 * a second copy of the engine in its own class loader so the job runs without Spring Boot Test.
 */
package com.zalviren.fuzztest.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.SampleProject;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.runner.FuzzRequest;
import com.zalviren.fuzztest.runner.Fuzzer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job on a small Spring Boot application: a controller, a service, a repository and a plain class. */
class SpringFuzzerTest {

    /**
     * Each entry pairs a source path under the package folders with its text, joined with
     * newlines. The controller has a path variable, a request parameter and a method with no
     * mapping. PairController's superclass points back at PairController. The service and
     * repository form the dependency chain, and Prices carries no Spring annotation.
     */
    private static final String[][] SOURCES = {
        {"shop/App.java", String.join("\n",
            "package shop;",
            "@org.springframework.boot.SpringBootConfiguration",
            "@org.springframework.context.annotation.ComponentScan",
            "public class App { }")},
        {"shop/web/ItemController.java", String.join("\n",
            "package shop.web;",
            "import org.springframework.web.bind.annotation.*;",
            "import shop.service.ItemService;",
            "@RestController @RequestMapping(\"/items\")",
            "public class ItemController {",
            "    private final ItemService service;",
            "    public ItemController(ItemService service) { this.service = service; }",
            "    @GetMapping(\"/{id}\")",
            "    public String get(@PathVariable int id) { return service.describe(id); }",
            "    @PostMapping",
            "    public String add(@RequestParam String name) { return service.add(name); }",
            "    public String title(String shop) { return shop == null ? \"Items\" : \"Items of \" + shop; }",
            "}")},
        {"shop/web/PairBase.java", String.join("\n",
            "package shop.web;",
            "public class PairBase { protected PairController next; }")},
        {"shop/web/PairController.java", String.join("\n",
            "package shop.web;",
            "import org.springframework.web.bind.annotation.*;",
            "@RestController",
            "public class PairController extends PairBase {",
            "    @GetMapping(\"/pairs/{a}/{b}\")",
            "    public String pair(@PathVariable int a, @PathVariable int b) { return a + \"-\" + b; }",
            "}")},
        {"shop/service/ItemService.java", String.join("\n",
            "package shop.service;",
            "import shop.repository.ItemRepository;",
            "@org.springframework.stereotype.Service",
            "public class ItemService {",
            "    private final ItemRepository repository;",
            "    public ItemService(ItemRepository repository) { this.repository = repository; }",
            "    public String describe(int id) {",
            "        String name = repository.find(id);",
            "        return name == null ? \"no item \" + id : \"item \" + name;",
            "    }",
            "    public String add(String name) { return \"added as \" + repository.save(name); }",
            "}")},
        {"shop/repository/ItemRepository.java", String.join("\n",
            "package shop.repository;",
            "@org.springframework.stereotype.Repository",
            "public class ItemRepository {",
            "    private final java.util.Map<Integer, String> items = new java.util.HashMap<>();",
            "    public String find(int id) { return items.get(id); }",
            "    public int save(String name) { items.put(items.size() + 1, name); return items.size(); }",
            "}")},
        {"shop/util/Prices.java", String.join("\n",
            "package shop.util;",
            "public class Prices {",
            "    public String label(int cents) { return cents < 0 ? \"refund\" : \"price \" + cents; }",
            "}")},
    };

    @TempDir
    static Path project;

    /**
     * One fuzzer instance is reused by every job started through tests.
     */
    private static final Fuzzer FUZZER = new Fuzzer();

    @BeforeAll
    static void buildAppAndIndex() throws Exception {
        // -parameters keeps parameter names in the class files, and the test classpath on -cp lets
        // the Spring annotations in SOURCES resolve; the compile result's string form is what
        // index receives.
        SampleProject.index(project, SampleProject.compile(project, SOURCES,
            List.of("-parameters", "-cp", System.getProperty("java.class.path"))).toString());
    }

    /**
     * The application's classes and the jars of the test classpath but those whose name holds
     * leftOut; among them Hamcrest, which spring-boot-starter-test brings to an application and
     * MockMvc's content matchers need.
     */
    private static String classpath(String leftOut) {
        // The compiled classes come first. From the test classpath only entries ending in .jar are
        // kept, so its class folders are dropped, and a jar is left out when its file name, not
        // its full path, contains leftOut.
        return Stream.concat(Stream.of(project.resolve("classes").toString()),
                Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                    .filter(entry -> entry.endsWith(".jar") && !new File(entry).getName().contains(leftOut)))
            .collect(Collectors.joining(File.pathSeparator));
    }

    private static FuzzRequest request(String functionName, String classpath, Path dump) {
        // Every job here shares the project and the fixed last argument; only the method,
        // classpath and dump folder vary.
        return SampleProject.request(project, functionName, classpath, dump, 10);
    }

    /** The tests written for the method, one TIR file each, after a job that reported no error. */
    private static String tests(String functionName, Path dump) throws Exception {
        // The NUL character passed as leftOut appears in no jar name, so every jar of the test
        // classpath is kept.
        Outcome outcome = request(functionName, classpath("\0"), dump).start(FUZZER).awaitOutcome();
        // On failure the message is the error report the job wrote, so a broken run shows its
        // cause.
        assertTrue(outcome.isSuccess(), () -> read(dump.resolve("report.json")));
        StringBuilder tests = new StringBuilder();
        // Every .json file in the dump except report.json is a written test. They are appended in
        // listFiles order, so the assertions below only search for substrings and never rely on
        // order.
        for (File tir : dump.toFile().listFiles((d, name) -> name.endsWith(".json") && !name.equals("report.json"))) {
            tests.append(Files.readString(tir.toPath()));
        }
        // Fails when the job succeeded but wrote no test file.
        assertFalse(tests.isEmpty());
        return tests.toString();
    }

    /**
     * Returns the exception text instead of throwing, because it builds an assertion message and
     * must yield something when report.json is missing.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    @Test
    void aWebMethodIsTestedThroughMockMvcWithAssertionsOnTheReplayedResponse(@TempDir Path dump) throws Exception {
        // ItemController.get is mapped to GET /items/{id}, so its test is expected to be a MockMvc
        // one.
        String tests = tests("shop.web.ItemController.get(I)Ljava/lang/String;", dump);
        assertTrue(tests.contains("\"kind\":\"WEB_MVC_TEST\""), tests);
        // The JSON writer escapes each slash, so the mapping /items/{id} appears with a backslash
        // before every slash.
        assertTrue(tests.contains("\"value\":\"\\/items\\/{id}\""), tests);
        assertTrue(tests.contains("\"name\":\"perform\""), tests);
        assertTrue(tests.contains("\"name\":\"isOk\""), tests);
        // The expected text for id 1 is what the real service yields when the repository holds no
        // item, "no item " followed by the id, because the repository's map starts empty.
        assertTrue(tests.contains("\"value\":\"no item 1\""), tests);
    }

    /** The controller's superclass holds a field of the controller's type, so the repository walk comes back to both. */
    @Test
    void aControllerReachedAgainFromItsSuperclassIsTestedWithEveryPathVariable(@TempDir Path dump) throws Exception {
        // PairController extends PairBase, whose field next has PairController's type, so the
        // controller is reached twice; the assertions show that each of its two path variables
        // still gets a value.
        String tests = tests("shop.web.PairController.pair(II)Ljava/lang/String;", dump);
        // With a = 1 and b = 1 the controller returns a + "-" + b, that is "1-1".
        assertTrue(tests.contains("\"elements\":[1,1]"), tests);
        assertTrue(tests.contains("\"value\":\"1-1\""), tests);
    }

    @Test
    void beansAreAutowiredWithTheirDependenciesMockedAndPlainClassesAreBuilt(@TempDir Path dump) throws Exception {
        // A controller's method that is no web method (BatchedTestGenerator).
        String controller = tests("shop.web.ItemController.title(Ljava/lang/String;)Ljava/lang/String;",
            Files.createDirectories(dump.resolve("controller")));
        // title has no mapping annotation, yet because it sits on a controller its test still uses
        // the MockMvc setup.
        assertTrue(controller.contains("\"kind\":\"WEB_MVC_TEST\""), controller);
        // The controller's constructor dependency ItemService appears as an input named
        // itemService marked MOCK_BEAN.
        assertTrue(controller.contains("{\"configs\":[{\"attributes\":{},\"kind\":\"MOCK_BEAN\"}],"
            + "\"name\":\"itemService\""), controller);
        // A service's method (ChunkedTestGenerator).
        String service = tests("shop.service.ItemService.describe(I)Ljava/lang/String;",
            Files.createDirectories(dump.resolve("service")));
        // A service method gets a context-configuration test in which the bean under test is
        // autowired and its repository is a MOCK_BEAN, as the next two assertions check.
        assertTrue(service.contains("\"kind\":\"CONTEXT_CONFIGURATION\""), service);
        assertTrue(service.contains("{\"configs\":[{\"attributes\":{},\"kind\":\"AUTOWIRED\"}],"
            + "\"name\":\"itemService\""), service);
        assertTrue(service.contains("{\"configs\":[{\"attributes\":{},\"kind\":\"MOCK_BEAN\"}],"
            + "\"name\":\"itemRepository\""), service);
        // A class that is no bean (SimpleTestGenerator): constructed, no Spring annotations.
        String plain = tests("shop.util.Prices.label(I)Ljava/lang/String;",
            Files.createDirectories(dump.resolve("plain")));
        // A plain class yields a test with no configuration at all, so its JSON opens with an
        // empty configs array.
        assertTrue(plain.startsWith("{\"configs\":[],"), plain);
        assertTrue(plain.contains("\"kind\":\"construction\""), plain);
    }

    /**
     * Without spring-boot-test the job reports R014. The job runs in a copy of the engine loaded
     * without Spring Boot Test, as the engine comes without Spring, so the check sees only the
     * user's classpath.
     */
    @Test
    void aBootApplicationWithoutSpringBootTestReportsTheMissingDependency(@TempDir Path dump) throws Exception {
        // The application classpath for this job is every jar except those named spring-boot-test.
        String without = classpath("spring-boot-test");
        // The engine's own class path is the whole test classpath, class folders included, minus
        // the spring-boot-test jars.
        List<URL> engineUrls = new ArrayList<>();
        for (String entry : (System.getProperty("java.class.path")).split(File.pathSeparator)) {
            if (!new File(entry).getName().contains("spring-boot-test")) {
                engineUrls.add(new File(entry).toURI().toURL());
            }
        }
        // The request is built with this loader's FuzzRequest and serves only as a template for
        // the copy's fields.
        FuzzRequest template = request("shop.service.ItemService.describe(I)Ljava/lang/String;", without, dump);
        // The copy installs its own sandbox; this engine's is put back for the tests that follow.
        @SuppressWarnings("removal")
        SecurityManager sandbox = System.getSecurityManager();
        // With the platform class loader as parent, classes from the test classpath are not found
        // through delegation. The engine's classes therefore load anew from engineUrls, where
        // Spring Boot Test is absent.
        try (URLClassLoader engine = new URLClassLoader(engineUrls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            Class<?> requestType = engine.loadClass(FuzzRequest.class.getName());
            Class<?> fuzzerType = engine.loadClass(Fuzzer.class.getName());
            Object request = requestType.getConstructor().newInstance();
            // The two FuzzRequest classes are distinct types, so each public field of the template
            // is copied by name onto the copy's instance.
            for (Field field : FuzzRequest.class.getFields()) {
                requestType.getField(field.getName()).set(request, field.get(template));
            }
            // start and awaitOutcome are reached by reflection because their types belong to the
            // other loader; the outcome is not inspected, and the report file is read instead.
            Object handle = requestType.getMethod("start", fuzzerType)
                .invoke(request, fuzzerType.getConstructor().newInstance());
            handle.getClass().getMethod("awaitOutcome").invoke(handle);
        } finally {
            // Runs even if the job throws, so later tests never keep the copy's security manager.
            System.setSecurityManager(sandbox);
        }
        ErrorReport report;
        try (Reader in = Files.newBufferedReader(dump.resolve("report.json"))) {
            report = ErrorReport.readJson(in);
        }
        // Exactly one error is expected: R014, whose message names Spring Boot Test.
        assertEquals(1, report.getEntries().size());
        assertEquals("R014", report.getEntries().get(0).error.code);
        assertTrue(report.getEntries().get(0).error.message.contains("Spring Boot Test"),
            report.getEntries().get(0).error.message);
    }
}
