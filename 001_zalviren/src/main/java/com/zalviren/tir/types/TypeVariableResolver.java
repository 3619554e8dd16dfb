/*
 * Extends the base type-variable resolution by picking a concrete class when a variable's bound is
 * its own declaring class or is recursive, as in E extends Enum<E>. For such variables it builds a
 * candidate list: RoundingMode when the bound is Enum, otherwise subclasses of the bound found in
 * the class index under the package prefix. It loads each candidate with the class loader and
 * resolves the first one that loads and differs from the declaring type. In every other case it
 * defers to the superclass.
 */
package com.zalviren.tir.types;

import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.TypeUtils;

public final class TypeVariableResolver extends TypeResolver {
  private final String packagePrefix;
  private final ClassLoader classLoader;
  private final ClassIndex index;

  public TypeVariableResolver(String packagePrefix, ClassLoader classLoader, ClassIndex index) {
    this.packagePrefix = packagePrefix;
    this.classLoader = classLoader;
    this.index = index;
  }

  @Override
  public final ResolvedType resolveTypeVariable(TypeVariable<?> var, Set<Type> seen) {
    // Only the first bound is used; reflection reports Object when no bound is declared, so the
    // array is never empty.
    Type bound = var.getBounds()[0];
    GenericDeclaration varDeclarationSite = var.getGenericDeclaration();
    Class<?> boundClass = TypeUtils.getRawType(bound, null);
    // For class Node<T extends Node<T>>, the declaration site and the bound's raw class are both
    // Node, so the recursion check is skipped. When the variable is declared on a method, the two
    // are never equal.
    if (!Objects.equals(varDeclarationSite, boundClass)) {
      boolean boundIsRecursive = false;
      // Look for a recursive bound such as E extends Enum<E>
      if (bound instanceof ParameterizedType) {
        ParameterizedType parameterizedType = (ParameterizedType) bound;

        for (Type type : parameterizedType.getActualTypeArguments()) {
          if (type instanceof TypeVariable) {
            TypeVariable<?> typeArgument = (TypeVariable<?>) type;
            // For E extends Enum<E>, the argument E has first bound Enum<E>, whose raw type Enum
            // matches the bound's raw type Enum, so the bound is recursive.
            if (TypeUtils.getRawType(typeArgument.getBounds()[0], null).equals(parameterizedType.getRawType())) {
              boundIsRecursive = true;
              break;
            }
          }
        }
      }

      if (!boundIsRecursive) {
        return super.resolveTypeVariable(var, seen);
      }
    }

    Collection<String> subclassNames = boundClass.getCanonicalName().equals("java.lang.Enum") ? Collections.singletonList("java.math.RoundingMode") : this.index.findSubclasses(boundClass.getName(), this.packagePrefix).stream().map((entry) -> entry.className).collect(Collectors.toList());
    Iterator subclassIterator = subclassNames.iterator();

    while(subclassIterator.hasNext()) {
      String subclassName = (String)subclassIterator.next();

      try {
        Class<?> subclass = Class.forName(subclassName, true, this.classLoader);
        // Skipping the declaring class keeps the variable from resolving back to its own generic
        // type.
        if (!subclass.equals(varDeclarationSite)) {
          // A generic candidate such as Foo<X> is parameterized with its own variables, and
          // resolveType then resolves those in turn using the same seen set.
          Type subclassType = subclass.getTypeParameters().length == 0 ? subclass : TypeUtils.parameterize(subclass, subclass.getTypeParameters());
          return this.resolveType(subclassType, seen);
        }
      } catch (ClassNotFoundException | ExceptionInInitializerError | TypeNotPresentException e) {
        // unusable candidate, try the next one
      }
    }

    // Reached when no candidate could be loaded or used.
    return super.resolveTypeVariable(var, seen);
  }
}
