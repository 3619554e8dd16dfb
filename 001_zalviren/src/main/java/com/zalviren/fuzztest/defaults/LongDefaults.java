/*
 * Holds one shared instance that registers fixed long values keyed by regular expressions. Most
 * rules test the part after the second colon for a word such as amount or Size, and the last three
 * test the part before the first colon.
 */
package com.zalviren.fuzztest.defaults;

public final class LongDefaults extends RuleSetBase {

  private static LongDefaults instance;

  public static LongDefaults getInstance(RuleGenerator ruleGenerator) {
    if (instance == null) {
      instance = new LongDefaults(ruleGenerator);
    }
    return instance;
  }

  private LongDefaults(RuleGenerator ruleGenerator) {
    super(ruleGenerator);

    addRule("^[^:]*:[^:]*:.*amount.*$", long.class, 10L);
    addRule("^[^:]*:[^:]*:.*[Bb]alance.*$", long.class, 42L);
    addRule("^[^:]*:[^:]*:.*account.*$", long.class, 1234567890L);
    addRule("^[^:]*:[^:]*:.*cardinality.*$", long.class, 4L);
    // Lowercase count also occurs inside account, so a third part such as accountId fits both this
    // pattern and the account rule above.
    addRule("^[^:]*:[^:]*:.*[Cc]ount.*$", long.class, 3L);
    addRule("^[^:]*:[^:]*:.*[Dd]elta.*$", long.class, 2L);
    addRule("^[^:]*:[^:]*:.*[Ee]rror.*$", long.class, -1L);
    addRule("^[^:]*:[^:]*:.*[Hh]ash.*$", long.class, 0x123456789abcdefL);
    addRule("^[^:]*:[^:]*:(id)|(.*Id)(entifier)?", long.class, 123L);
    addRule("^[^:]*:[^:]*:.*[Ll]en(gth)?.*$", long.class, 3L);
    addRule("^[^:]*:[^:]*:.*[Ss]core.*$", long.class, 3L);
    addRule("^[^:]*:[^:]*:.*seed.*$", long.class, 42L);
    addRule("^[^:]*:[^:]*:.*[Ss]ize.*$", long.class, 3L);
    addRule("^[^:]*:[^:]*:.*time.*$", long.class, 10L);
    addRule("^[^:]*:[^:]*:.*[Vv]al.*$", long.class, 42L);

    addRule("^[^:]*:[^:]*:.*item.*$", long.class, 42L);

    // Rules that match on the part before the first colon.

    addRule("^[^:]*[Cc]ount[^:\\.]*:[^:]*:.*$", long.class, 3L);

    // No dot may follow Write before the colon, so com.app.FileWriter matches but com.Write.Util
    // does not.
    addRule("^[^:]*[Ww]rite[^:\\.]*:[^:]*:.*$", long.class, 0x123456789abcdefL);
    addRule("^[^:]*[Hh]ash[^:\\.]*:[^:]*:.*$", long.class, 0x123456789abcdefL);
  }
}
