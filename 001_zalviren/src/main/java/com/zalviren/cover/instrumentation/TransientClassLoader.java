package com.zalviren.cover.instrumentation;

import com.zalviren.cover.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.List;

import org.slf4j.Logger;

/**
 * The loader of the user classpath. User classes are loaded child-first; those read from a
 * classpath directory (the project's own classes, not its jars) get block-coverage, field-access
 * and value probes as they are defined. JDK classes and the engine's own classes come from the
 * parent, so probes and engine share one runtime.
 */
public final class TransientClassLoader extends URLClassLoader {

    private static final Logger LOG = LogFactory.getLogger(TransientClassLoader.class);

    /** Always loaded by the parent. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "com.zalviren.", "org.slf4j.",
        "ch.qos.logback.", "org.mockito.", "net.bytebuddy.", "org.objectweb.asm.",
    };

    private TransientClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** A loader over the given classpath whose parent loaded the engine. */
    public static TransientClassLoader create(List<URL> urls) {
        return new TransientClassLoader(urls.toArray(new URL[0]),
                TransientClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if ("file".equals(url.getProtocol())) {
            try {
                bytes = ClassInstrumenter.instrument(bytes);
            } catch (RuntimeException e) {
                // e.g. a method grown past the 64k limit: the class runs without probes
                LOG.warn("Cannot instrument {}, loading it without coverage", name, e);
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        // Like URLClassLoader, the code source is the classpath entry: the directory or the jar.
        String entry = url.toString().substring(0, url.toString().length() - path.length());
        try {
            URL location = new URL(entry.startsWith("jar:") ? entry.substring(4, entry.length() - 2) : entry);
            return defineClass(name, bytes, 0, bytes.length, new CodeSource(location, (CodeSigner[]) null));
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
