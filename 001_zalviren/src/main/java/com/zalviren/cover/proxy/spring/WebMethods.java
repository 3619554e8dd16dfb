package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.returns.ControllerRequestMapping;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/** How Spring MVC binds a controller method to requests, read through the user's Spring. */
final class WebMethods {
    private static final ParameterNameDiscoverer NAMES = new DefaultParameterNameDiscoverer();

    private WebMethods() {
    }

    private record Mapping(String route, List<String> httpMappings) implements ControllerRequestMapping {
        @Override
        public String getRoute() {
            return route;
        }

        @Override
        public List<String> getHTTPMappings() {
            return httpMappings;
        }
    }

    /**
     * The method's mapping (@RequestMapping or a composed one such as @GetMapping) with its class's
     * path in front, e.g. "/owners" and "/{id}" give "/owners/{id}"; null when the method has none.
     */
    static ControllerRequestMapping mapping(final Method method) {
        final RequestMapping onMethod = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (onMethod == null) {
            return null;
        }
        final RequestMapping onClass =
                AnnotatedElementUtils.findMergedAnnotation(method.getDeclaringClass(), RequestMapping.class);
        final String route = new AntPathMatcher().combine(firstPath(onClass), firstPath(onMethod));
        final RequestMethod[] methods = onMethod.method().length == 0 && onClass != null ? onClass.method()
                : onMethod.method();
        return new Mapping(route.startsWith("/") ? route : "/" + route,
                Arrays.stream(methods).map(m -> m.name().toLowerCase(Locale.ROOT)).toList());
    }

    private static String firstPath(final RequestMapping mapping) {
        return mapping == null || mapping.path().length == 0 ? "" : mapping.path()[0];
    }

    /** The path variable parameter i is bound to; null when it has no @PathVariable. */
    static String pathVariableName(final Executable executable, final int i) {
        for (final var annotation : executable.getParameterAnnotations()[i]) {
            if (annotation instanceof PathVariable variable) {
                return named(variable.value(), variable.name(), executable, i);
            }
        }
        return null;
    }

    /** The request parameter (or path variable) name parameter i is bound to. */
    static String requestName(final Executable executable, final int i) {
        for (final var annotation : executable.getParameterAnnotations()[i]) {
            if (annotation instanceof RequestParam param) {
                return named(param.value(), param.name(), executable, i);
            }
        }
        final String variable = pathVariableName(executable, i);
        return variable != null ? variable : parameterName(executable, i);
    }

    private static String named(final String value, final String name, final Executable executable, final int i) {
        return !value.isEmpty() ? value : !name.isEmpty() ? name : parameterName(executable, i);
    }

    /** The name Spring sees for the parameter: the compiled name, or "argN" without -parameters. */
    private static String parameterName(final Executable executable, final int i) {
        final String[] names = executable instanceof Method method ? NAMES.getParameterNames(method) : null;
        return names != null ? names[i] : executable.getParameters()[i].getName();
    }
}
