package com.zalviren.index;

import com.zalviren.fuzztest.errors.ErrorFactory;
import com.zalviren.index.model.MethodInfo;
import com.zalviren.mutation.Mutant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The class index read back from what {@link IndexBuilder#flush()} wrote. Class names passed in
 * are dotted; {@code /} is taken as a dot. A package prefix that is null or empty admits every
 * class.
 */
public class ClassIndex {
    static final String FILE_NAME = "index.json";

    /** Method keys are stored as their text, so they can be map keys in the JSON. */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(MethodKeys.class, new TypeAdapter<MethodKeys>() {
                @Override
                public void write(final JsonWriter out, final MethodKeys keys) throws IOException {
                    out.value(keys.toString());
                }

                @Override
                public MethodKeys read(final JsonReader in) throws IOException {
                    return MethodKeys.fromSignature(in.nextString());
                }
            })
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .serializeSpecialFloatingPointValues()
            .create();

    private static final int HIDDEN = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE;
    private static final int PUBLIC_STATIC = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;

    private final Map<String, IndexedClass> classes = new LinkedHashMap<>();
    /** Direct subclasses and implementors by class name. */
    private final Map<String, List<String>> subtypes = new LinkedHashMap<>();

    /** Reads the index from its folder, or from the index file itself. */
    public ClassIndex(final File index) {
        final File file = index.isDirectory() ? new File(index, FILE_NAME) : index;
        final List<IndexedClass> records;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            records = GSON.fromJson(reader, new TypeToken<List<IndexedClass>>() { }.getType());
        } catch (IOException e) {
            throw ErrorFactory.unrecoverableRuntime("Cannot read the class index " + file, e);
        }
        for (final IndexedClass record : records) {
            classes.put(record.name, record);
            if (record.superName != null) {
                subtypes.computeIfAbsent(record.superName, k -> new ArrayList<>()).add(record.name);
            }
            for (final String parent : record.interfaces) {
                subtypes.computeIfAbsent(parent, k -> new ArrayList<>()).add(record.name);
            }
        }
    }

    /** Concrete transitive subclasses and implementors of cls under the package prefix. */
    public List<Candidate> findSubclasses(final String cls, final String pkgPrefix) {
        return findSubtypes(cls, pkgPrefix).stream()
                .filter(c -> (c.info.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) == 0)
                .collect(Collectors.toList());
    }

    /** All transitive subtypes of cls under the package prefix, abstract ones included. */
    public Set<Candidate> findSubtypes(final String cls, final String pkgPrefix) {
        final Set<String> seen = new LinkedHashSet<>();
        final Deque<String> pending = new ArrayDeque<>(List.of(normalize(cls)));
        while (!pending.isEmpty()) {
            for (final String sub : subtypes.getOrDefault(pending.poll(), List.of())) {
                if (seen.add(sub)) {
                    pending.add(sub);
                }
            }
        }
        return seen.stream()
                .filter(name -> inScope(name, pkgPrefix))
                .map(name -> new Candidate(classes.get(name)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Concrete implementations of cls in any package. */
    public List<Candidate> lookup(final String cls) {
        return findSubclasses(cls, null);
    }

    /** The methods and constructors of cls and of its indexed supertypes. */
    public Collection<MethodKeys> getMethods(final String cls) {
        final Set<MethodKeys> keys = new LinkedHashSet<>();
        for (final IndexedClass record : hierarchy(cls)) {
            keys.addAll(record.methods.keySet());
        }
        return keys;
    }

    /** The methods and constructors that owner itself declares. */
    public Collection<MethodKeys> keysFor(final String owner) {
        final IndexedClass record = findClass(owner);
        return record == null ? List.of() : record.methods.keySet();
    }

    /** Public one-argument instance methods named set&lt;Property&gt;, to their property. */
    public Map<MethodKeys, String> getSetters(final String cls) {
        final Map<MethodKeys, String> setters = new LinkedHashMap<>();
        for (final IndexedClass record : hierarchy(cls)) {
            for (final Map.Entry<MethodKeys, MethodInfo> entry : record.methods.entrySet()) {
                final MethodKeys keys = entry.getKey();
                final int flags = entry.getValue().flags;
                if ((flags & Opcodes.ACC_PUBLIC) != 0
                        && (flags & (Opcodes.ACC_STATIC | HIDDEN)) == 0
                        && keys.name.length() > 3 && keys.name.startsWith("set")
                        && Type.getArgumentTypes(keys.descriptor).length == 1) {
                    setters.putIfAbsent(keys, property(keys.name.substring(3)));
                }
            }
        }
        return setters;
    }

    /** As {@link #getSetters}, keyed by the text {@link MethodKeys#keyOf} gives the method. */
    public Map<String, String> settersOf(final String cls) {
        final Map<String, String> setters = new LinkedHashMap<>();
        getSetters(cls).forEach((keys, property) -> setters.put(keys.toString(), property));
        return setters;
    }

    /** The getters of {@link #getAccessorMap}. */
    public Collection<MethodKeys> getAccessors(final String cls) {
        return getAccessorMap(cls).keySet();
    }

    /**
     * Non-private zero-argument instance methods returning a value that are named get&lt;P&gt; or
     * is&lt;P&gt; (boolean), or only return a field: to that field, else to the property P.
     */
    public Map<MethodKeys, String> getAccessorMap(final String cls) {
        final Map<MethodKeys, String> accessors = new LinkedHashMap<>();
        for (final IndexedClass record : hierarchy(cls)) {
            for (final Map.Entry<MethodKeys, MethodInfo> entry : record.methods.entrySet()) {
                final MethodKeys keys = entry.getKey();
                final MethodInfo info = entry.getValue();
                if ((info.flags & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | HIDDEN)) != 0
                        || !keys.descriptor.startsWith("()") || keys.descriptor.endsWith(")V")
                        || keys.name.startsWith("<")) {
                    continue;
                }
                String property = info.field;
                if (property == null && keys.name.length() > 3 && keys.name.startsWith("get")) {
                    property = property(keys.name.substring(3));
                } else if (property == null && keys.name.length() > 2 && keys.name.startsWith("is")
                        && keys.descriptor.equals("()Z")) {
                    property = property(keys.name.substring(2));
                }
                if (property != null) {
                    accessors.putIfAbsent(keys, property);
                }
            }
        }
        return accessors;
    }

    /** Fields of cls and its indexed superclasses that assertions skip: "owner.field" to field. */
    public Map<String, String> getExcludedFields(final String cls) {
        final Map<String, String> excluded = new LinkedHashMap<>();
        for (final IndexedClass record : hierarchy(cls)) {
            for (final String field : record.excludedFields) {
                excluded.put(record.name + "." + field, field);
            }
        }
        return excluded;
    }

    /** The record of cls, or null if it is not indexed. */
    public IndexedClass findClass(final String cls) {
        return classes.get(normalize(cls));
    }

    /** The classes of the application classpath that a Spring context can be started from. */
    public Collection<String> getClassNames() {
        return classes.values().stream().filter(c -> c.startup).map(c -> c.name)
                .collect(Collectors.toList());
    }

    /**
     * True when code in the package may name the type: it is public, or not private and in that
     * package; an array or nested type also needs its element or enclosing types to be.
     */
    public boolean isAccessible(final Class<?> type, final String basePackage) {
        if (type.isArray()) {
            return isAccessible(type.getComponentType(), basePackage);
        }
        if (type.isPrimitive()) {
            return true;
        }
        final int modifiers = type.getModifiers();
        final boolean visible = Modifier.isPublic(modifiers)
                || !Modifier.isPrivate(modifiers) && type.getPackageName().equals(basePackage);
        return visible && (type.getEnclosingClass() == null
                || isAccessible(type.getEnclosingClass(), basePackage));
    }

    /** True when code in the package may call the member of its declaring class. */
    public boolean isAccessibleFrom(final Executable member, final String pkg) {
        final int modifiers = member.getModifiers();
        final Class<?> owner = member.getDeclaringClass();
        if (Modifier.isPrivate(modifiers)) {
            return false;
        }
        return isAccessible(owner, pkg)
                && (Modifier.isPublic(modifiers) || owner.getPackageName().equals(pkg));
    }

    /**
     * True when the member is not private and its declaring class is indexed under the prefix, or
     * when it is a JDK class's member that any package may call (the host's classpath holds the
     * JDK; this index does not).
     */
    public boolean isInScope(final Executable member, final String pkgPrefix) {
        final Class<?> owner = member.getDeclaringClass();
        final ClassLoader loader = owner.getClassLoader();
        if (loader == null || loader == ClassLoader.getPlatformClassLoader()) {
            return isAccessibleFrom(member, pkgPrefix);
        }
        return !Modifier.isPrivate(member.getModifiers()) && classes.containsKey(owner.getName())
                && inScope(owner.getName(), pkgPrefix);
    }

    /** The public static methods of public indexed classes that return cls. */
    public List<Mutant> findMethodsByReturnType(final String cls) {
        final String returned = normalize(cls);
        final List<Mutant> found = new ArrayList<>();
        for (final IndexedClass record : classes.values()) {
            if (!record.isPublic) {
                continue;
            }
            record.methods.forEach((keys, info) -> {
                if ((info.flags & (PUBLIC_STATIC | HIDDEN)) == PUBLIC_STATIC && !keys.name.startsWith("<")
                        && Type.getReturnType(keys.descriptor).getClassName().equals(returned)) {
                    found.add(keys.forOwner(record.name));
                }
            });
        }
        return found;
    }

    /** cls first, then its indexed superclasses and interfaces, each once. */
    private List<IndexedClass> hierarchy(final String cls) {
        final Map<String, IndexedClass> found = new LinkedHashMap<>();
        final Deque<String> pending = new ArrayDeque<>(List.of(normalize(cls)));
        while (!pending.isEmpty()) {
            final IndexedClass record = classes.get(pending.poll());
            if (record != null && found.putIfAbsent(record.name, record) == null) {
                if (record.superName != null) {
                    pending.add(record.superName);
                }
                pending.addAll(record.interfaces);
            }
        }
        return new ArrayList<>(found.values());
    }

    private static boolean inScope(final String name, final String pkgPrefix) {
        return pkgPrefix == null || pkgPrefix.isEmpty() || name.startsWith(pkgPrefix);
    }

    private static String normalize(final String cls) {
        return cls.replace('/', '.');
    }

    /** "Name" gives "name"; "URL" stays "URL", as with JavaBeans. */
    private static String property(final String suffix) {
        if (suffix.length() > 1 && Character.isUpperCase(suffix.charAt(1))
                && Character.isUpperCase(suffix.charAt(0))) {
            return suffix;
        }
        return Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
    }
}
