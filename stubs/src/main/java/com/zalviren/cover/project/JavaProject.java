package com.zalviren.cover.project;

/**
 * Stand-in for the plug-in host's project model: the classpaths of the project the index is built
 * for, each a list of entries joined by the path separator.
 */
public class JavaProject {
    private final String classpath;
    private final String appClasspath;

    public JavaProject(final String classpath, final String appClasspath) {
        this.classpath = classpath;
        this.appClasspath = appClasspath;
    }

    /** The whole classpath: the application's own classes and its libraries. */
    public String getClasspath() {
        return classpath;
    }

    /** The application's own class folders and jars. */
    public String getAppClasspath() {
        return appClasspath;
    }
}
