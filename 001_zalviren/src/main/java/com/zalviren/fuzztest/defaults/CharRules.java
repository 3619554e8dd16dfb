package com.zalviren.fuzztest.defaults;

/**
 * Use char rules to provide a limited number of options dependent on the context in which the char is used.
 */

final public class CharRules
	extends RuleSetBase
{
	private static CharRules instance;

	public static CharRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new CharRules(context);
		}
		return instance;
	}

	/**
	 * Every matching rule adds a candidate, in this order. A key with "letter" in both the first
	 * and last fields yields 'A' twice.
	 */
	private CharRules(RuleGenerator context) {
		super(context);
		addRule("^[^:]*:[^:]*:.*letter.*$", char.class, 'A');
		addRule("^[^:]*[Ss]pace[^:]*:[^:]*:.*$", char.class, ' ');
		addRule("^[^:]*[Ll]etter[^:]*:[^:]*:.*$", char.class, 'A');
		addRule("^[^:]*[Nn]umber[^:]*:[^:]*:.*$", char.class, '7');
	}
}
