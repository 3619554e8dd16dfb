/*
 * Identifies a method by class, name and descriptor so coverage can be keyed by it in maps;
 * equality and hash use all three parts, and the class name is stored dotted whatever separator it
 * arrived with.
 */
package com.zalviren.cover.instrumentation.coverage;

import java.util.Objects;

/** A method by its class (dotted name), name and JVM descriptor. */
public final class AgentMethodIdentifier {

    public final String className;
    public final String methodName;
    public final String descriptor;

    public AgentMethodIdentifier(String className, String methodName, String descriptor) {
        // Slash-separated internal names such as "a/B" become "a.B", so both spellings of one
        // class compare equal.
        this.className = className.replace('/', '.');
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentMethodIdentifier)) {
            return false;
        }
        AgentMethodIdentifier other = (AgentMethodIdentifier) o;
        return className.equals(other.className)
                && methodName.equals(other.methodName)
                && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, descriptor);
    }

    /** For example "a.B.m(I)V". */
    @Override
    public String toString() {
        return className + "." + methodName + descriptor;
    }
}
