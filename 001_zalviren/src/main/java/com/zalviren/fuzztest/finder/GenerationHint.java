package com.zalviren.fuzztest.finder;

import com.zalviren.fuzztest.reflective.ValueOps;
import com.zalviren.tir.types.ExecutableInstance;

/**
 * Object describing why the object is being generated. Passed to {@link Generator} instances
 * when a new object is being generated.
 *
 * @param <T> the type of the returned objects 
 */
public final class GenerationHint<T> {
  
  /**
   * The depth at which the object is generated, incremented for each nested generation.
   */
  public final int depth;
  
  /**
   * The name of the generated object, to be used by the generator if possible.
   */
  public final String name;
  
  /**
   * The reflective or TIR kind of the object being generated.
   */
  public final ExecutableInstance kind;
  
  /**
   * An empty constructor or equivalent might exist for the type of the object being requested.
   */
  private boolean hasDefault;
  
  /**
   * The type of the object being generated.
   */
  public final ValueOps<T> type;
  
  /**
   * Constructor creating the generator hint for a value of a specific type.
   *
   * @param valueTypeOps type handled in request to the value generator
   */
  public GenerationHint(ValueOps<T> valueTypeOps) {
    // A fresh hint starts at depth 0 with no name, no kind and no default.
    this(0, null, null, false, valueTypeOps);
  }
  
  /**
   * Fields are set only here. Every derived hint is a new copy and leaves this one unchanged.
   */
  private GenerationHint(
      int depth, 
      String name, 
      ExecutableInstance kind, 
      boolean hasDefault, 
      ValueOps<T> type) {
    this.depth = depth;
    this.name = name;
    this.kind = kind;
    this.hasDefault = hasDefault;
    this.type = type;
  }

  /**
   * Make hint deeper.
   *
   * @return A deeper hint.
   */
  public final GenerationHint<T> deeper() {
    // Name and kind are cleared for nested requests, while hasDefault and type carry over. For
    // example, depth 2 becomes 3.
    return new GenerationHint<T>(depth + 1,  null, null, hasDefault, type);
  }

  /**
   * With kind.
   *
   * @param kind the kind of method.
   * @return A hint for generating this kind of object.
   */
  public final GenerationHint<T> withKind(ExecutableInstance kind) {
    // Returns a copy that differs only in kind.
    return new GenerationHint<T>(depth, name, kind, hasDefault, type);
  }

  /**
   * With name.
   *
   * @param name the name.
   * @return A hint for generating this kind of name.
   */
  public final GenerationHint<T> withName(String name) {
    // Returns a copy that differs only in name.
    return new GenerationHint<T>(depth, name, kind, hasDefault, type);
  }

  /**
   * Without default.
   *
   * @param hasDefault ignored, the returned hint never has a default.
   * @return A hint for generating this kind of default.
   */
  public final GenerationHint<T> withoutDefault(boolean hasDefault) {
    return new GenerationHint<T>(depth, name, kind, false, type);
  }
}
