package com.zalviren.cover.agent.readwrite;

import java.util.Objects;

/**
 * A field read or written: the object holding it (the Class for a static field) and the field's
 * name. Objects compare by identity, so user equals methods never run here.
 */
public final class Access {

    public final Object obj;
    public final String field;

    public Access(Object objOrClass, String field) {
        this.obj = objOrClass;
        this.field = field;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Access && obj == ((Access) o).obj && field.equals(((Access) o).field);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(obj) + field.hashCode();
    }

    @Override
    public String toString() {
        return (obj instanceof Class ? ((Class<?>) obj).getName()
                : obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj)))
                + "." + field;
    }
}
