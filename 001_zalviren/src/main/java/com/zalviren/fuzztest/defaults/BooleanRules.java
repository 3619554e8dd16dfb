package com.zalviren.fuzztest.defaults;

/**
 * Use boolean rules to provide a limited number of options dependent on the context in which the boolean is used.
 */

final public class BooleanRules
	extends RuleSetBase
{
	private static BooleanRules instance;

	public static BooleanRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new BooleanRules(context);
		}
		return instance;
	}

	private BooleanRules(RuleGenerator context) {
		super(context);
		// Any key with at least two colons matches both rules, so every boolean gets true and then
		// false.
		addRule("^[^:]*:[^:]*:.*$", boolean.class, Boolean.TRUE);
		addRule("^[^:]*:[^:]*:.*$", boolean.class, Boolean.FALSE);
	}
}
