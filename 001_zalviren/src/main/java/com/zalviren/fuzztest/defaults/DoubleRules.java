/*
 * Supplies double constants chosen by the text after the second colon of the matched name: words
 * such as amount, confidence, delta, eps or prob pick a typical value, and the exact names x, y,
 * x0, y0, x1 and y1 pick fixed coordinates. Every matching rule contributes a candidate, in the
 * order added.
 */
package com.zalviren.fuzztest.defaults;

/**
 * Use double rules to provide a limited number of options dependent on the context in which the double is used.
 */

final public class DoubleRules
	extends RuleSetBase
{
	private static DoubleRules instance;

	public static DoubleRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new DoubleRules(context);
		}
		return instance;
	}

	private DoubleRules(RuleGenerator context) {
		super(context);
		addRule("^[^:]*:[^:]*:.*amount.*$", double.class, 10.0);
		addRule("^[^:]*:[^:]*:.*confidence.*$", double.class, 0.95);
		addRule("^[^:]*:[^:]*:.*cost.*$", double.class, 10.0);
		addRule("^[^:]*:[^:]*:.*[Dd]elta.*$", double.class, 0.5);
		addRule("^[^:]*:[^:]*:.*[Ee]ps.*$", double.class, 1.0/64.0);
		addRule("^[^:]*:[^:]*:.*[Pp]rob.*$", double.class, 1.0/4.0);
		addRule("^[^:]*:[^:]*:x$", double.class, 2.0);
		addRule("^[^:]*:[^:]*:y$", double.class, 3.0);
		addRule("^[^:]*:[^:]*:x0$", double.class, 4.0);
		addRule("^[^:]*:[^:]*:y0$", double.class, 2.0);
		addRule("^[^:]*:[^:]*:x1$", double.class, 1.0);
		addRule("^[^:]*:[^:]*:y1$", double.class, 3.0);
	}
}
