/*
 * Hands callers the Class objects of Spring's MockMvc, request-builder, result-matcher and web
 * annotation types through the IsolatedTypes methods. Class literals are resolved by the loader
 * that defined this class. Hamcrest's Matchers, Spring Data's Repository and the persistence
 * annotations go through find instead, so a missing library yields null or an empty Optional
 * rather than a linkage error. The persistence annotations try the jakarta package before the
 * javax one.
 */
package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.ContentResultMatchers;
import org.springframework.test.web.servlet.result.ModelResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.result.StatusResultMatchers;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Spring's classes as the user's classpath has them: this class is defined in the isolated loader,
 * so its class literals resolve through the user's class loader. Libraries the user's project may
 * lack (Hamcrest, Spring Data, JPA) are looked up by name.
 */
public final class IsolatedSpringTypes implements IsolatedTypes {

    /** The class of that name as the user's classpath has it; null when absent. */
    static Class<?> find(final String... names) {
        // Names are tried in order and the first that loads wins; for example,
        // persistence("Entity") yields the jakarta class when both packages are present.
        for (final String name : names) {
            try {
                // Passing false loads the class without running its static initializer.
                // LinkageError is caught as well, so a class that is present but fails to link
                // counts as absent and the next name is tried.
                return Class.forName(name, false, IsolatedSpringTypes.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError absent) {
                // try the next name
            }
        }
        // Reached when no names were given or none of them loaded.
        return null;
    }

    /**
     * The two namespaces share simple names, so one simple name builds both candidates; finding
     * neither gives Optional.empty.
     */
    @SuppressWarnings("unchecked")
    static Optional<Class<? extends Annotation>> persistence(final String simpleName) {
        return Optional.ofNullable((Class<? extends Annotation>) find("jakarta.persistence." + simpleName,
                "javax.persistence." + simpleName));
    }

    @Override
    public Class<?> MockMvc() {
        // A class literal is resolved when this line first runs; if the class is not visible it
        // fails with NoClassDefFoundError rather than returning null.
        return MockMvc.class;
    }

    @Override
    public Class<?> ResultActions() {
        return ResultActions.class;
    }

    @Override
    public Class<?> MockHttpServletRequestBuilder() {
        return MockHttpServletRequestBuilder.class;
    }

    @Override
    public Class<?> MockMvcRequestBuilders() {
        return MockMvcRequestBuilders.class;
    }

    @Override
    public Class<?> ContentResultMatchers() {
        return ContentResultMatchers.class;
    }

    @Override
    public Class<?> MockMvcResultMatchers() {
        return MockMvcResultMatchers.class;
    }

    @Override
    public Class<?> ModelResultMatchers() {
        return ModelResultMatchers.class;
    }

    @Override
    public Class<?> StatusResultMatchers() {
        return StatusResultMatchers.class;
    }

    @Override
    public Class<?> Matchers() {
        // Looked up by name, so this returns null when Hamcrest is not on the classpath.
        return find("org.hamcrest.Matchers");
    }

    @Override
    public Class<?> MultiValueMap() {
        return MultiValueMap.class;
    }

    @Override
    public Class<?> RequestBuilder() {
        return RequestBuilder.class;
    }

    @Override
    public Class<?> Repository() {
        // Returns null when Spring Data is not on the classpath.
        return find("org.springframework.data.repository.Repository");
    }

    @Override
    public Class<? extends Annotation> PathVariable() {
        return PathVariable.class;
    }

    @Override
    public Class<? extends Annotation> ModelAttribute() {
        return ModelAttribute.class;
    }

    @Override
    public Class<? extends Annotation> Configuration() {
        return Configuration.class;
    }

    @Override
    public Optional<Class<? extends Annotation>> Entity() {
        return persistence("Entity");
    }

    @Override
    public Optional<Class<? extends Annotation>> Embeddable() {
        return persistence("Embeddable");
    }
}
