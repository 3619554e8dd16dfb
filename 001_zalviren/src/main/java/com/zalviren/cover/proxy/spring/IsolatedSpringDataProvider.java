package com.zalviren.cover.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.SpringDataProvider;

import java.util.List;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;

/** Sample values as the user's Spring would bind them from a request. */
public final class IsolatedSpringDataProvider implements SpringDataProvider {

    /** The first enum constant, or "1" converted by Spring's conversion service; null when neither works. */
    @Override
    public List<Object> forRequestPathVariable(final String pathVariableName, final Class<?> parameterType) {
        final Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(parameterType);
        if (type.isEnum()) {
            return type.getEnumConstants().length == 0 ? null : List.of(type.getEnumConstants()[0]);
        }
        try {
            final Object value = DefaultConversionService.getSharedInstance().convert("1", type);
            return value == null ? null : List.of(value);
        } catch (ConversionException | IllegalArgumentException e) {
            return null;
        }
    }
}
