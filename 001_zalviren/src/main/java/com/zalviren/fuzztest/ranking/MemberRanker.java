package com.zalviren.fuzztest.ranking;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.index.Candidate;
import com.zalviren.index.MethodKeys;
import com.zalviren.index.access.Callability;
import com.zalviren.index.model.MethodInfo;
import com.zalviren.tir.types.ResolvedType;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Type;
import org.slf4j.Logger;

// Ranks candidate classes, constructors and methods so that the most
// promising ones come first.
public class MemberRanker {

  private static final Logger log = LogFactory.getLogger(MemberRanker.class);

  /**
   * Matches JDK-internal classes by package prefix only.
   */
  private static final Predicate<Candidate> isJdkType = c -> {
    String name = c.name;
    return name.startsWith("com.sun.") || name.startsWith("sun.") || name
        .startsWith("jdk.");
  };

  // Object types that get a lower parameter cost.
  private static Set<String> safeTypes;
  static {
    safeTypes = new HashSet<>();
    safeTypes.add("java.lang.String");
    safeTypes.add("java.io.InputStream");
  }

  /**
   * Arrays cost one per dimension plus the element cost: String[][] costs 2 + 10 = 12, int[] costs
   * 1 + 1 = 2. Other primitives cost 1, listed types 10, any other object 1000.
   */
  private static int typeCost(Type arg) {
    if (arg.getSort() == Type.ARRAY) {
      return arg.getDimensions() + typeCost(arg.getElementType());
    }
    if (arg.getSort() != Type.OBJECT) {
      return 1;
    }
    String cls = arg.getClassName();

    if (safeTypes.contains(cls)) {
      return 10;
    }
    return 1000;
  }

  // Orders candidates: flagged classes first, then by their cheapest
  // constructor, then by name.
  private static final Comparator<Candidate> classOrder = new Comparator<Candidate>() {

    @Override public int compare(Candidate left, Candidate right) {
      // Public classes sort before non-public ones.
      if (left.info.isPublic != right.info.isPublic) {
        return left.info.isPublic ? -1 : 1;
      }
      int leftCost = minConstructorCost(left.info.methods);
      int rightCost = minConstructorCost(right.info.methods);
      if (leftCost != rightCost) {
        return Integer.compare(leftCost, rightCost);
      }
      return left.name.compareTo(right.name);
    }

  };

  private static int minConstructorCost(
      Map<MethodKeys, MethodInfo> constructors) {
    // Stays Integer.MAX_VALUE when there are no callable constructors, so such classes sort last
    // among classes of the same visibility.
    int min = Integer.MAX_VALUE;
    for (Map.Entry<MethodKeys, MethodInfo> entry : constructors.entrySet()) {
      if (Callability.of(entry.getValue().flags).equals(Callability.State.NOT_CALLABLE)) {
        continue;
      }
      MethodKeys ck = entry.getKey();
      int pathCost;
      // Entries not named <init> are not constructors and get the highest cost.
      if (!ck.name.equals("<init>")) {
        pathCost = Integer.MAX_VALUE;
      } else {
        pathCost = 0;
        for (Type arg : Type.getArgumentTypes(ck.descriptor)) {
          pathCost += typeCost(arg);
        }
      }
      min = Integer.min(pathCost, min);
    }
    return min;
  }

  public static List<String> topClassNames(String baseType,
      Collection<Candidate> classes, int rankLimit) {
    // JDK-internal classes are dropped unless every candidate is one; then all are kept. The
    // choice is made once over the whole collection before filtering.
    Iterator<String> cut = classes.stream()
        .filter(classes.stream().allMatch(isJdkType) ? c -> true :
            isJdkType.negate())
        .sorted(classOrder)
        .limit(rankLimit)
        .map(c -> c.name)
        .iterator();
    List<String> limited = new ArrayList<>();
    while (cut.hasNext()) {
      String cls = cut.next();
      limited.add(cls);
    }
    return limited;
  }

  // Constructors that take an instance of their own class are skipped,
  // unless every constructor takes one.
  private static final Predicate<Constructor<?>> takesOwnType = c -> {
      // True when any parameter type is the declaring class or a subtype of it.
      Class<?> declaringClass = c.getDeclaringClass();
      return Arrays.stream(c.getParameterTypes())
              .anyMatch(param -> declaringClass.isAssignableFrom(param));
  };

  public static List<Constructor<?>> rankConstructors(Constructor<?>[] all,
      Predicate<Constructor<?>> usable, int rankLimit) {
    // The fallback checks all constructors, not just the usable ones.
    Iterator<Constructor<?>> cut = Arrays.stream(all)
        .filter(usable)
        .filter(Arrays.stream(all).allMatch(takesOwnType) ? c -> true :
            takesOwnType.negate())
        .sorted(constructorOrder)
        .iterator();
    List<Constructor<?>> limited = new ArrayList<>(all.length);
    int rank = 1;
    while (cut.hasNext()) {
      Constructor<?> ctor = cut.next();
      // Every constructor is still sorted, but only the first rankLimit are kept; zero or less
      // gives an empty list.
      if (rank <= rankLimit) {
        limited.add(ctor);
      }
      ++rank;
    }
    return limited;
  }

  // Orders executables by their number of non-primitive parameters, then by
  // their parameter count, then by signature.
  private static Comparator<Executable> constructorOrder = new Comparator<Executable>() {
    /** Counts all non-primitive parameters. */
    private int nonPrimitiveCount(Executable method) {
      return (int) Arrays.stream(method.getParameterTypes())
        .filter(t -> !t.isPrimitive()) // Counts Strings in
        .count();
    }

    /**
     * Ranks executables through the number of params and their complexity.
     */
    @Override public int compare(Executable left, Executable right) {
      int leftValue = nonPrimitiveCount(left);
      int rightValue = nonPrimitiveCount(right);
      int countCompare = Integer.compare(leftValue, rightValue);
      if (countCompare != 0) {
        return countCompare;
      }
      int leftParams = left.getParameterCount();
      int rightParams = right.getParameterCount();
      int paramCompare = Integer.compare(leftParams, rightParams);
      if (paramCompare != 0) {
        return paramCompare;
      }
      return left.toString().compareTo(right.toString());
    }
  };

  // Orders setters and single-argument methods first.
  public static final Comparator<MethodKeys> setterFirst =
      new Comparator<MethodKeys>() {
        private int setterWeight(MethodKeys method) {
          int weight = 0;
          if (method.name.startsWith("set")) {
            weight += 2;
          }
          if (Type.getArgumentTypes(method.descriptor).length == 1) {
            ++weight;
          }
          return weight;
        }

        @Override
        public int compare(MethodKeys left, MethodKeys right) {
          // Arguments are swapped so the higher weight sorts first: setX(a) weighs 3, setX() 2,
          // foo(a) 1, anything else 0. Ties fall back to compareTo.
          int compare = Integer.compare(setterWeight(right), setterWeight(left));
          if (compare == 0) {
            compare = left.compareTo(right);
          }
          return compare;
        }
      };

  // Ranks methods based on the restrictiveness of parameter types.
  // In words: methods with parameter types that are hard to test should be
  // tried last. Examples: java.io.File, java.net.URI
  private static Comparator<Executable> methodOrder = new Comparator<Executable>() {
    /**
     * "Weighs" the types that are passed to the method. Weird types
     * make the method "rank" worse.
     */
    private int typeWeight(ResolvedType type) {
      if (type.isPrimitive()) {
        return 0;
      }
      if (type.isArray()) {
        // Each array level adds 10 on top of the weight of its component.
        return 10 + typeWeight(type.getComponentType());
      }
      // Classes are matched exactly, so a subclass of InputStream or File gets the default weight
      // of 1000.
      if (type.toClass().equals(Path.class)) {
        return 50;
      }
      if (type.toClass().equals(InputStream.class)) {
        return 100;
      }
      if (type.toClass().equals(File.class)) {
        return 100000;
      }
      if (type.toClass().equals(URI.class)) {
        return 10000000;
      }
      if (type.toClass().equals(URL.class)) {
        return 10000000;
      }
      return 1000;
    }

    /**
     * Ranks executables through the summed parameter "weight".
     */
    private int executableCost(Executable executable) {
      int total = 0;
      for (Class<?> param : executable.getParameterTypes()) {
        if (param.isArray()) {
          total += typeWeight(ResolvedType.arrayOf(param.getComponentType()));
        } else {
          total += typeWeight(ResolvedType.of(param));
        }
      }
      return total;
    }

    /** Counts all non-primitive parameters. */
    private int nonPrimitiveCount(Executable method) {
      return (int) Arrays.stream(method.getParameterTypes())
        .filter(t -> !t.isPrimitive()) // Counts Strings in
        .count();
    }

    /**
     * Ranks executables through the weight, number and complexity of params.
     */
    @Override public int compare(Executable left, Executable right) {
      // Weight decides first, then the non-primitive count and then the parameter count. The
      // string form is the last tie-break, so the order is fixed for a given set.
      int leftValue = executableCost(left);
      int rightValue = executableCost(right);
      int costCompare = Integer.compare(leftValue, rightValue);
      if (costCompare != 0) {
        return costCompare;
      }
      int leftParamCount = nonPrimitiveCount(left);
      int rightParamCount = nonPrimitiveCount(right);
      int countCompare = Integer.compare(leftParamCount, rightParamCount);
      if (countCompare != 0) {
        return countCompare;
      }
      int leftParams = left.getParameterCount();
      int rightParams = right.getParameterCount();
      int paramCompare = Integer.compare(leftParams, rightParams);
      if (paramCompare != 0) {
        return paramCompare;
      }
      return left.toString().compareTo(right.toString());
    }
  };

  public static List<Method> rankMethods(List<Method> all,
      Predicate<Method> usable, int rankLimit) {
    // Methods have no fallback: the return-type filter always applies, even if it removes every
    // method.
    Iterator<Method> cut = all.stream()
        .filter(usable)
        .filter(MemberRanker::hasNoReturnTypeParam)
        .sorted(methodOrder).iterator();
    List<Method> limited = new ArrayList<>();
    int rank = 1;
    while (cut.hasNext()) {
      Method m = cut.next();
      if (rank <= rankLimit) {
        limited.add(m);
      }
      ++rank;
    }
    return limited;
  }

  /**
   * Rejects methods whose return type is exactly the same as the (array
   * element) type of one of the input parameters.
   */
  private static boolean hasNoReturnTypeParam(Method m) {
    // Array dimensions are stripped before comparing, so both String f(String[]) and int f(int)
    // are rejected.
    Class<?> returnType = m.getReturnType();
    return Arrays.stream(m.getParameterTypes())
      .allMatch(parameter -> {
        Class<?> actualParam = parameter;
        while (actualParam.isArray()) {
          actualParam = actualParam.getComponentType();
        }
        if (!returnType.equals(actualParam)) {
          return true;
        }
        return false;
      });
  }
}
