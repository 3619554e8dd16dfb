/*
 * Holds one shared instance with a single rule that gives the short 0x123 when the part before the
 * first colon contains Write or write.
 */
package com.zalviren.fuzztest.defaults;

public final class ShortDefaults extends RuleSetBase {

  private static ShortDefaults instance;

  public static ShortDefaults getInstance(RuleGenerator ruleGenerator) {
    if (instance == null) {
      instance = new ShortDefaults(ruleGenerator);
    }
    return instance;
  }

  private ShortDefaults(RuleGenerator ruleGenerator) {
    super(ruleGenerator);

    addRule("^[^:]*[Ww]rite[^:]*:[^:]*:.*$", short.class, (short) 0x123);
  }
}
