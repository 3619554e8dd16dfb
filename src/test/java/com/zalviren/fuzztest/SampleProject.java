/*
 * Provides the sample project the job tests run on: Java sources held as strings, compiled with
 * the system javac into a temporary folder, then indexed. compile writes each {path, text} pair
 * under dir/src and puts the class files in dir/classes. index builds the class index into
 * project/index and writes an empty config.json. request fills a FuzzRequest that points at both,
 * so callers compile first, then index, then request.
 */
package com.zalviren.fuzztest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.project.JavaProject;
import com.zalviren.fuzztest.runner.FuzzRequest;
import com.zalviren.index.IndexBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;

/** The small project the job tests run on, compiled at test time. */
public final class SampleProject {

    /**
     * Each Bank method targets one case. sign has two branches and never has an unreachable one.
     * deposit throws on a negative amount, and spin never leaves its loop because x >= 0 || x < 0
     * holds for every int. refuse dereferences the unassigned owner field, pair returns a list
     * holding null, and named and size take Optional, List and AbstractQueue arguments.
     */
    private static final String[][] SOURCES = {
        {"sample/Account.java", String.join("\n",
            "package sample;",
            "public class Account {",
            "    private int balance;",
            "    public int getBalance() { return balance; }",
            "    public void setBalance(int balance) { this.balance = balance; }",
            "}")},
        {"sample/Bank.java", String.join("\n",
            "package sample;",
            "public class Bank {",
            "    public String sign(int x) {",
            "        if (x > 0) {",
            "            return \"positive\";",
            "        }",
            "        return \"not positive\";",
            "    }",
            "    public String never(int x) {",
            "        if (x > 0 && x < 0) {",
            "            return \"both\";",
            "        }",
            "        return \"one\";",
            "    }",
            "    public int deposit(Account account, int amount) {",
            "        if (amount < 0) {",
            "            throw new IllegalArgumentException(\"negative amount\");",
            "        }",
            "        account.setBalance(account.getBalance() + amount);",
            "        return account.getBalance();",
            "    }",
            "    public int clamp(int x) {",
            "        if (x > 0) {",
            "            return x;",
            "        }",
            "        return 0;",
            "    }",
            "    public int spin(int x) {",
            "        while (x >= 0 || x < 0) { x++; }",
            "        return x;",
            "    }",
            "    private Account owner;",
            "    public int refuse(int x) {",
            "        return owner.getBalance() + x;",
            "    }",
            "    public java.util.List<Integer> pair(int x) {",
            "        java.util.List<Integer> pair = new java.util.ArrayList<>(java.util.List.of(x));",
            "        pair.add(null);",
            "        return pair;",
            "    }",
            "    public String named(java.util.Optional<Account> account) {",
            "        return account.isPresent() ? \"some\" : \"none\";",
            "    }",
            "    public int size(java.util.List<String> names, java.util.AbstractQueue queue) {",
            "        return names.size() + queue.size();",
            "    }",
            "}")},
    };

    private SampleProject() {
    }

    /** Compiles the sample's sources under dir/src into dir/classes and returns that folder. */
    public static Path compile(Path dir) throws Exception {
        return compile(dir, SOURCES, List.of());
    }

    /** Compiles sources ({path, text} pairs) under dir/src into dir/classes, with extra javac options. */
    public static Path compile(Path dir, String[][] sources, List<String> options) throws Exception {
        Path classes = dir.resolve("classes");
        // The caller's options go first and are copied into a new list, because a List.of list
        // would reject add. The -d option then sends every class file to dir/classes.
        List<String> args = new ArrayList<>(options);
        args.addAll(List.of("-d", classes.toString()));
        for (String[] file : sources) {
            Path path = dir.resolve("src").resolve(file[0]);
            // Files.writeString does not create parent folders, so the package folders such as
            // src/sample are made first.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file[1]);
            args.add(path.toString());
        }
        // With null streams javac writes its diagnostics to System.err and returns 0 only on
        // success, so a source that fails to compile fails the calling test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            args.toArray(new String[0])));
        return classes;
    }

    /** Builds the class index of the classes into project/index and writes an empty config.json beside it. */
    public static void index(Path project, String classes) throws Exception {
        // The compiled folder serves as both paths of the JavaProject. try-with-resources closes
        // the builder after flush, and also when build throws.
        try (IndexBuilder index = new IndexBuilder(new JavaProject(classes, classes),
                project.resolve("index").toFile())) {
            index.build();
            index.flush();
        }
        // The config goes next to the index folder, not inside it, and request points configPath
        // at it.
        Files.writeString(project.resolve("config.json"), "{}");
    }

    /** A request for the method over the project's index and config, written into dump. */
    public static FuzzRequest request(Path project, String functionName, String classpath, Path dump,
            int fuzzCount) {
        FuzzRequest request = new FuzzRequest();
        request.functionName = functionName;
        request.indexPath = project.resolve("index").toString();
        request.configPath = project.resolve("config.json").toString();
        // This is a bare file name, and the tests read report.json back from the dump folder.
        request.reportFile = "report.json";
        request.dumpPath = dump.toString();
        // Five seconds by default; FuzzerTest lowers it to 500 to reach a timeout sooner.
        request.timeout = 5000;
        request.classpath = classpath;
        request.fuzzCount = fuzzCount;
        // A mutable empty list, so a caller can add prefixes to the returned request.
        request.mockPrefixes = new ArrayList<>();
        return request;
    }
}
