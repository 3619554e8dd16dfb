/*
 * Gives a SpringDataProvider that supplies no data: each of its three methods returns null, never
 * a list.
 */
package com.zalviren.fuzztest.spring.stub;

import com.zalviren.fuzztest.shared.proxy.SpringDataProvider;
import com.zalviren.fuzztest.shared.proxy.returns.DataRepository;
import com.zalviren.fuzztest.shared.proxy.returns.MappedClass;
import com.zalviren.fuzztest.shared.proxy.returns.MappedField;
import com.zalviren.fuzztest.shared.proxy.returns.PersistentEntity;

import java.lang.reflect.Executable;
import java.util.List;

/**
 * Empty implementation of the {@link SpringDataProvider}.
 */
public final class NullSpringDataProvider implements SpringDataProvider {

  @Override
  public List<Object> forRequestPathVariable(String pathVariableName, Class<?> parameterType) {
    // The result is null rather than an empty list, so callers must check for null before
    // iterating.
    return null;
  }

  public List<Object> forColumnField(
      PersistentEntity entity, MappedClass mappedClass, MappedField declaredField) {
    return null;
  }

  public List<Object> forRepositoryMethod(
      DataRepository repository, Executable executable, Class<?> parameterType) {
    return null;
  }
}
