package com.zalviren.fuzztest.defaults;

/**
 * Use float rules to provide a limited number of options dependent on the context in which the float is used.
 */

final public class FloatRules
	extends RuleSetBase
{
	private static FloatRules instance;

	public static FloatRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new FloatRules(context);
		}
		return instance;
	}

	/**
	 * These are the same substring rules as DoubleRules, but as float and without the x/y rules.
	 * 1/64 = 0.015625 and 1/4 = 0.25 are exact in float.
	 */
	private FloatRules(RuleGenerator context) {
		super(context);
		addRule("^[^:]*:[^:]*:.*amount.*$", float.class, 10.0f);
		addRule("^[^:]*:[^:]*:.*confidence.*$", float.class, 0.95f);
		addRule("^[^:]*:[^:]*:.*cost.*$", float.class, 10.0f);
		addRule("^[^:]*:[^:]*:.*[Dd]elta.*$", float.class, 0.5f);
		addRule("^[^:]*:[^:]*:.*[Ee]ps.*$", float.class, 1.0f/64.0f);
		addRule("^[^:]*:[^:]*:.*[Pp]rob.*$", float.class, 1.0f/4.0f);
	}
}
