package com.zalviren.cover.classpath;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The entries of a classpath string, in order. */
public final class ClasspathUrls {

    private final List<File> entries;

    private ClasspathUrls(List<File> entries) {
        this.entries = entries;
    }

    /**
     * Splits on the platform path separator and drops empty entries. An entry "dir/*" stands for
     * the jars in dir, in name order.
     */
    public static ClasspathUrls parse(String classpath) {
        List<File> entries = new ArrayList<>();
        for (String entry : classpath.split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            if (entry.equals("*") || entry.endsWith(File.separator + "*") || entry.endsWith("/*")) {
                File dir = new File(entry.equals("*") ? "." : entry.substring(0, entry.length() - 1));
                File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar") || name.endsWith(".JAR"));
                if (jars != null) {
                    Arrays.sort(jars);
                    entries.addAll(Arrays.asList(jars));
                }
            } else {
                entries.add(new File(entry));
            }
        }
        return new ClasspathUrls(entries);
    }

    /** A new mutable list on every call. */
    public List<URL> toUrls() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (File entry : entries) {
            urls.add(entry.toURI().toURL());
        }
        return urls;
    }
}
