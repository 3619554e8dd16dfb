/*
 * Holds one shared instance that registers four rules for From, To, Cc and Bcc, each matched on
 * the part after the second colon of a colon-separated key. Every rule's supplier calls
 * createAddresses with a one-address list and reads ruleGenerator.factory when the supplier runs.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.arrays.ArrayExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class EmailDefaults extends RuleSetBase {

  private static EmailDefaults instance;

  /**
   * The first call creates the instance; later calls return that same instance and ignore their
   * ruleGenerator argument.
   */
  public static EmailDefaults getInstance(RuleGenerator ruleGenerator) {
    if (instance == null) {
      instance = new EmailDefaults(ruleGenerator);
    }
    return instance;
  }

  private EmailDefaults(RuleGenerator ruleGenerator) {
    super(ruleGenerator);

    // Each rule supplies a String array of addresses.

    addRule("^[^:]*:[^:]*:[Ff]rom$", () -> createAddresses(
        new String[] {
            "jane.doe@example.org",
        },
        ruleGenerator.factory));
    addRule("^[^:]*:[^:]*:[Tt][Oo]$", () -> createAddresses(
        new String[] {
            "alice.liddell@example.org",
        },
        ruleGenerator.factory));
    // Exactly two letters must follow the second colon, so neither bcc nor ccList matches here.
    addRule("^[^:]*:[^:]*:[Cc][Cc]$", () -> createAddresses(
        new String[] {
            "ada.lovelace@example.org",
        },
        ruleGenerator.factory));
    addRule("^[^:]*:[^:]*:.*[Bb][Cc][Cc].*$", () -> createAddresses(
        new String[] {
            "mary.somerville@example.org",
        },
        ruleGenerator.factory));
  }

  /**
   * Returns the string constants followed by the array built from them, so each constant comes
   * before the array that refers to it; the array is also the result expression.
   */
  private static ExpressionArgument createAddresses(final String[] addresses, ExpressionBuilder factory) {
    List<TirExpression> expressions = Arrays.stream(addresses).map(ExpressionBuilder::stringConstant).collect(Collectors.toList());
    ArrayExpression array = factory.newArray(ResolvedType.of(String.class), expressions);
    // Concat variable declarations and array initialization into one list for return
    return new ExpressionArgument(Stream.concat(expressions.stream(), Stream.of(array)).collect(Collectors.toList()), array);
  }
}
