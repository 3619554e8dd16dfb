package com.zalviren.fuzztest.defaults;

import com.zalviren.cover.util.ListUtils;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class HeaderDefaults extends RuleSetBase {

  private static HeaderDefaults instance;

  public static HeaderDefaults getInstance(RuleGenerator ruleGenerator) {
    if (instance == null) {
      instance = new HeaderDefaults(ruleGenerator);
    }
    return instance;
  }

  private HeaderDefaults(RuleGenerator ruleGenerator) {
    super(ruleGenerator);

    // Map of header name to header value.
    // Gets translated into the following expressions (with headers = { k1: v1, k2: v2 }):
    //   HashMap map = new HashMap();
    //   map.put("k1", "v1");
    //   map.put("k2", "v2")

    Map<String, String> headers = new HashMap<>();
    headers.put("Delivered-To", "alice.liddell@example.org");
    // Built from a supplier because the value needs a constructor call and put calls, not one
    // literal.
    addRule(
            "^[^:]*:[^:]*:.*[Hh]eaders.*$",
            () -> {
              // The factory is read each time the supplier runs, not when the rule is created.
              ExpressionBuilder factory = ruleGenerator.factory;
              Map<String, String> entries = headers;
              List<TirExpression> arguments = new ArrayList<>();
              List<ResolvedType> entryTypes =
                  Arrays.asList(
                      ResolvedType.of(String.class), ResolvedType.of(String.class));
              // Add constructor to arguments, and remember expression for later use
              ReferenceExpression expr =
                  factory.newInstance(HashMap.class.getName(), entryTypes, "()V", null, new TirExpression[0]);
              // The constructor comes first so the map exists before any put call that uses it
              // later in the list.
              arguments.add(expr);
              // Add keys and values to arguments and separate lists
              List<TirExpression> keys = entries.keySet().stream().map(ExpressionBuilder::stringConstant).collect(Collectors.toList());
              // keySet and values walk the same unchanged map in the same order, so zip pairs each
              // key with its own value.
              arguments.addAll(keys);
              List<TirExpression> values = entries.values().stream().map(ExpressionBuilder::stringConstant).collect(Collectors.toList());
              arguments.addAll(values);
              // Add put call(s) to arguments
              ListUtils.zip(keys, values).stream().map(pair -> factory.methodCall(HashMap.class.getName(),
                  entryTypes, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", null, expr, pair.first, pair.second)).forEach(arguments::add);
              // The map expression is the value, and the list holds every expression it depends
              // on, in order.
              return new ExpressionArgument(arguments, expr);
            });
  }
}
