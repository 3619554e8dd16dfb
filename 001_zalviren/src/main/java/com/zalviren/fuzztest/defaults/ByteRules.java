package com.zalviren.fuzztest.defaults;

/**
 * Use byte rules to provide a limited number of options dependent on the context in which the byte is used.
 */

final public class ByteRules
	extends RuleSetBase
{
	private static ByteRules instance;

	public static ByteRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new ByteRules(context);
		}
		return instance;
	}

	private ByteRules(RuleGenerator context) {
		super(context);
		// The single rule matches any key with two colons and offers (byte) 'A', which is 65.
		addRule("^[^:]*:[^:]*:.*$", byte.class, (byte) 'A');
	}
}
