/*
 * Answers the test generator's questions about Spring MVC with the user's own Spring classes.
 * These are which controller parameter types Spring fills itself, the names and types of path
 * variables, which StatusResultMatchers method asserts a status, and what a MockMvc exchange
 * produced. Path variable names come from WebMethods, the same source the object constructor uses
 * when it sends requests. The replay method reads the ResultActions that such a request returns,
 * or an MvcResult, into a Replay record.
 */
package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.SpringTestsBuilder;
import com.zalviren.fuzztest.shared.proxy.returns.ReplayResults;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Executable;
import java.security.Principal;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.result.StatusResultMatchers;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

/** What Spring MVC supplies to, and answers from, a controller, as the user's Spring does it. */
public final class IsolatedSpringTestsBuilder implements SpringTestsBuilder {
    /** The argument types Spring MVC resolves from the request itself rather than from its parameters. */
    private static final List<Class<?>> PROVIDED = Stream.of(Model.class, Errors.class, SessionStatus.class,
            WebRequest.class, UriComponentsBuilder.class, HttpMethod.class, Principal.class, Locale.class,
            TimeZone.class, ZoneId.class, InputStream.class, Reader.class, OutputStream.class, Writer.class,
            IsolatedSpringTypes.find("jakarta.servlet.ServletRequest", "javax.servlet.ServletRequest"),
            IsolatedSpringTypes.find("jakarta.servlet.ServletResponse", "javax.servlet.ServletResponse"),
            IsolatedSpringTypes.find("jakarta.servlet.http.HttpSession", "javax.servlet.http.HttpSession"))
            .filter(Objects::nonNull).collect(Collectors.toList());

    /**
     * Holds the values read from a finished MockMvc exchange.
     */
    private record Replay(int status, ReplayResults.Model model, String contentType, String content, Object view)
            implements ReplayResults {
        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public ReplayResults.Model getModel() {
            return model;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public Object getView() {
            return view;
        }
    }

    @Override
    public boolean isMUTParamTypeProvidedBySpring(final Class<?> paramType) {
        // Uses isAssignableFrom, so subtypes count too, e.g. an HttpServletRequest is a
        // ServletRequest.
        return PROVIDED.stream().anyMatch(provided -> provided.isAssignableFrom(paramType));
    }

    @Override
    public Class<?> getPathVariableType(final String name, final Executable executable) {
        // Returns the type of the first parameter bound to the name; null when no parameter is
        // bound to it.
        for (int i = 0; i < executable.getParameterCount(); i++) {
            if (name.equals(WebMethods.pathVariableName(executable, i))) {
                return executable.getParameterTypes()[i];
            }
        }
        return null;
    }

    @Override
    public String getPathVariableName(final Executable executable, final int parameterIndex) {
        return WebMethods.pathVariableName(executable, parameterIndex);
    }

    /** E.g. 404 gives "isNotFound"; "" when StatusResultMatchers has no method for the status. */
    @Override
    public String getStatusAssertionMethod(final int statusCode) {
        final HttpStatus status = HttpStatus.resolve(statusCode);
        // resolve gives null for codes outside the HttpStatus enum, e.g. 299.
        if (status == null) {
            return "";
        }
        // Title-cases each underscore-separated word, e.g. INTERNAL_SERVER_ERROR gives
        // "isInternalServerError" and OK gives "isOk".
        final String name = "is" + Arrays.stream(status.name().split("_"))
                .map(word -> word.charAt(0) + word.substring(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.joining());
        try {
            // Resolves this one method only: listing them all would load Hamcrest, which may be absent.
            MethodHandles.publicLookup().findVirtual(StatusResultMatchers.class, name,
                    MethodType.methodType(ResultMatcher.class));
            // Only the method's existence matters; the handle found is not kept.
            return name;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return "";
        }
    }

    /** The status, model, content type, body and view of a ResultActions (or MvcResult); else null. */
    @Override
    @SneakyThrows
    public ReplayResults getReplayResultsFromControllerResponse(final Object returnValue) {
        // For a ResultActions, andReturn gives its MvcResult; any other object is not a response,
        // and the method returns null.
        final MvcResult result = returnValue instanceof ResultActions actions ? actions.andReturn()
                : returnValue instanceof MvcResult mvcResult ? mvcResult : null;
        if (result == null) {
            return null;
        }
        final MockHttpServletResponse response = result.getResponse();
        final ModelAndView modelAndView = result.getModelAndView();
        // Without a ModelAndView, for example for a response body, both model and view are null.
        // Otherwise the View object is preferred and the view name is the fallback.
        return new Replay(response.getStatus(), modelAndView == null ? null : modelAndView::getModel,
                response.getContentType(), response.getContentAsString(),
                modelAndView == null ? null : modelAndView.getView() != null ? modelAndView.getView()
                        : modelAndView.getViewName());
    }
}
