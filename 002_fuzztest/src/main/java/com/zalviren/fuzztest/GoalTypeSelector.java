/*
 * Decides whether a function is in scope from two optional goal sets. Both sets are first checked
 * against a goal pattern, and any malformed entry throws. The function is then excluded if any
 * ignore goal starts with its name, and otherwise included if the cover set is null or empty or
 * any cover goal starts with its name.
 */
package com.zalviren.fuzztest;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

@Deprecated
public class GoalTypeSelector {

  static boolean isFunctionSelected(
      String functionName, Set<String> goalsToCover, Set<String> goalsToIgnore) {
    if (!allGoalsWellFormed(goalsToCover) || !allGoalsWellFormed(goalsToIgnore)) {
      throw new RuntimeException("The goals to cover/ignore do not have the expected format.");
    }

    // Check if method is ignored
    if (Optional.ofNullable(goalsToIgnore).orElse(Collections.emptySet()).stream()
        .anyMatch(s -> s.startsWith(functionName))) {
      return false;
    }
    // Check if method is selected
    Set<String> goalsToCoverDefaulted =
        Optional.ofNullable(goalsToCover).orElse(Collections.emptySet());

    // Matching is by prefix, so a.B.m also matches a goal for a.B.mx.
    return goalsToCoverDefaulted.isEmpty()
        || goalsToCoverDefaulted.stream().anyMatch(s -> s.startsWith(functionName));
  }

  private static boolean allGoalsWellFormed(Set<String> goals) {
    if (goals == null || goals.isEmpty()) {
      return true;
    } // no goals to cover/ignore is fine and matches all goals
    final Pattern GOAL_PATTERN =
        Pattern.compile("(java::)?[^:]*:\\([^:]*\\)[^:]*:\\-?\\d+[\\d\\,\\-]*");
    return goals.stream().allMatch(g -> GOAL_PATTERN.matcher(g).matches());
  }
}
