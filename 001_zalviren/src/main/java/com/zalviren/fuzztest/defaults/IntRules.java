/*
 * Supplies int constants chosen by words in the matched name, such as size, count, index or
 * timeout. Every rule whose pattern matches contributes a candidate, in the order added, so one
 * name can yield several values; for example a name ending in maxLength matches the max rule and
 * the Len(gth) rule and yields 3 twice. The set is built once and cached on the first getInstance
 * call.
 */
package com.zalviren.fuzztest.defaults;

/**
 * Use integer rules to provide a limited number of options dependent on the context in which the integer is used.
 */

final public class IntRules
	extends RuleSetBase
{
	private static IntRules instance;

	public static IntRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new IntRules(context);
		}
		return instance;
	}

	private IntRules(RuleGenerator context) {
		super(context);
		addRule("^[^:]*:[^:]*:.*amount.*$", int.class, 10);
		addRule("^[^:]*:[^:]*:.*(ID|id|[Ii]dentifier).*$", int.class, 1);
		addRule("^[^:]*:[^:]*:.*begin.*$", int.class, 1);
		addRule("^[^:]*:[^:]*:.*PerElement$", int.class, 2);
		addRule("^[^:]*:[^:]*:.*capacity.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*[Cc]ount.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*[Dd]elta.*$", int.class, 2);
		addRule("^[^:]*:[^:]*:.*[Dd]epth.*$", int.class, 2);
		addRule("^[^:]*:[^:]*:.*end.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*[Ff]actor.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*[Ee]rror.*$", int.class, -1);
		addRule("^[^:]*:[^:]*:.*[Hh]ash.*$", int.class, 0x1234567);
		addRule("^[^:]*:[^:]*:(id)|(.*Id)(entifier)?", int.class, 123);
		addRule("^[^:]*:[^:]*:.*item.*$", int.class, 42);
		addRule("^[^:]*:[^:]*:.*[Ll]en(gth)?.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*[Ll]ine.*$", int.class, 2);
		addRule("^[^:]*:[^:]*:.*[Ii]ndex.*$", int.class, 1);
		addRule("^[^:]*:[^:]*:.*max.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*min.*$", int.class, 1);
		// Exact names only: ms and milliseconds both map to 1000.
		addRule("^[^:]*:[^:]*:ms$", int.class, 1000);
		addRule("^[^:]*:[^:]*:milliseconds$", int.class, 1000);
		addRule("^[^:]*:[^:]*:.*[Nn]um(ber)?.*$", int.class, 10);
		addRule("^[^:]*:[^:]*:.*offset.*$", int.class, 2);
		addRule("^[^:]*:[^:]*:.*[Pp]ort$", int.class, 8080);
		addRule("^[^:]*:[^:]*:.*position.*$", int.class, 1);
		addRule("^[^:]*:[^:]*:.*[Ss]core.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*seed.*$", int.class, 42);
		addRule("^[^:]*:[^:]*:.*[Ss]ize.*$", int.class, 3);
		addRule("^[^:]*:[^:]*:.*start.*$", int.class, 1);
		addRule("^[^:]*:[^:]*:.*[Tt]imeout.*$", int.class, 10);
		addRule("^[^:]*:[^:]*:.*weight.*$", int.class, 3);
		// Val matches broadly, for instance interval or value, giving 42.
		addRule("^[^:]*:[^:]*:.*[Vv]al.*$", int.class, 42);
		addRule("^[^:]*:[^:]*:x$", int.class, 2);
		addRule("^[^:]*:[^:]*:y$", int.class, 3);
		addRule("^[^:]*:[^:]*:x0$", int.class, 4);
		addRule("^[^:]*:[^:]*:y0$", int.class, 2);
		addRule("^[^:]*:[^:]*:x1$", int.class, 1);
		addRule("^[^:]*:[^:]*:y1$", int.class, 3);
		// Both values are added for the same pattern, so a name containing enabled yields
		// candidates 0 and 1.
		addRule("^[^:]*:[^:]*:.*enabled.*$", int.class, 0);
		addRule("^[^:]*:[^:]*:.*enabled.*$", int.class, 1);
		// From here on the patterns test the text before the first colon; [^:\\.]* after the word
		// forbids a dot between the word and that colon, so the word must sit in the last
		// dot-separated segment of that part.
		addRule("^[^:]*[Cc]ount[^:\\.]*:[^:]*:.*$", int.class, 3);
		addRule("^[^:]*[Ww]rite[^:\\.]*:[^:]*:.*$", int.class, 0x1234567);
		addRule("^[^:]*[Hh]ash[^:\\.]*:[^:]*:.*$", int.class, 0x1234567);
		addRule("^[^:]*[Ss]core[^:\\.]*:[^:]*:.*$", int.class, 3);
		addRule("^[^:]*peek[^:\\.]*:[^:]*:.*$", int.class, 2);
		addRule("^[^:]*cardinality[^:]*:[^:]*:.*$", int.class, 3);
		addRule("^[^:]*add[^:]*:[^:]*:.*$", int.class, 2);
		addRule("^[^:]*[Ww]eight[^:.]*:[^:]*:.*$", int.class, 3);
	}
}
