/*
 * Gives an IsolatedTypes that supplies no types: each accessor that returns a class returns null,
 * and the four that return Optional give Optional.empty(). Callers must treat null or empty as the
 * type being unavailable.
 */
package com.zalviren.fuzztest.spring.stub;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * Empty implementation of the {@link IsolatedTypes}.
 */
public final class NullIsolatedTypes implements IsolatedTypes {

  @Override
  public Class<?> MockMvc() {
    // This returns null rather than throwing, so code asking for MockMvc must check the result
    // before loading or comparing against it.
    return null;
  }

  public Class<?> HttpStatus() {
    return null;
  }

  public Class<?> MockHttpServletResponse() {
    return null;
  }

  public Class<?> MvcResult() {
    return null;
  }

  @Override
  public Class<?> ResultActions() {
    return null;
  }

  @Override
  public Class<?> MockHttpServletRequestBuilder() {
    return null;
  }

  @Override
  public Class<?> MockMvcRequestBuilders() {
    return null;
  }

  @Override
  public Class<?> ContentResultMatchers() {
    return null;
  }

  @Override
  public Class<?> MockMvcResultMatchers() {
    return null;
  }

  @Override
  public Class<?> ModelResultMatchers() {
    return null;
  }

  @Override
  public Class<?> StatusResultMatchers() {
    return null;
  }

  public Class<?> Model() {
    return null;
  }

  public Class<?> ModelMap() {
    return null;
  }

  @Override
  public Class<?> Matchers() {
    return null;
  }

  public Class<?> BindingResult() {
    return null;
  }

  /**
   * Annotation accessors follow the same rule and give null instead of an annotation class.
   */
  public Class<? extends Annotation> PathVariable() {
    return null;
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return null;
  }

  @Override
  public Class<?> Repository() {
    return null;
  }

  public Class<? extends Annotation> Transactional() {
    return null;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return null;
  }

  public Class<? extends Annotation> Query() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    // Optional accessors report absence with an empty Optional rather than null, so an isPresent
    // check is enough for them.
    return Optional.empty();
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() {
    return Optional.empty();
  }

  public Optional<Class<? extends Annotation>> GeneratedValue() {
    return Optional.empty();
  }

  public Optional<Class<? extends Annotation>> MappedSuperclass() {
    return Optional.empty();
  }

  @Override
  public Class<?> MultiValueMap() {
    return null;
  }

  @Override
  public Class<?> RequestBuilder() {
    return null;
  }

  public Class<? extends Annotation> SpringBootConfiguration() {
    return null;
  }

  public Class<? extends Annotation> SpringBootApplication() {
    return null;
  }
}
