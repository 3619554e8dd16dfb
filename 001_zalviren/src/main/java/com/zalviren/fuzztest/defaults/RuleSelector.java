/*
 * Maps a resolved type to the rule set that supplies its default values, obtaining each set
 * through its getInstance.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.tir.types.ResolvedType;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public final class RuleSelector {

    private final RuleGenerator owner;

    public RuleSelector(RuleGenerator owner) {
        this.owner = owner;
    }

    /**
     * Checks the class in a fixed order with exact class equality, treating each primitive and its
     * wrapper alike; String[] goes to the email defaults. Any type not matched falls back to
     * EmptyRules.
     */
    public final RuleSet selectRuleSet(ResolvedType type) {
        final Class< ? > reference = type.toClass();

        if (boolean.class.equals(reference) || Boolean.class.equals(reference)) {
            return BooleanRules.getInstance(owner);
        }

        if (byte.class.equals(reference) || Byte.class.equals(reference)) {
            return ByteRules.getInstance(owner);
        }

        if (char.class.equals(reference) || Character.class.equals(reference)) {
            return CharRules.getInstance(owner);
        }

        if (float.class.equals(reference) || Float.class.equals(reference)) {
            return FloatRules.getInstance(owner);
        }

        if (double.class.equals(reference) || Double.class.equals(reference)) {
            return DoubleRules.getInstance(owner);
        }

        if (int.class.equals(reference) || Integer.class.equals(reference)) {
            return IntRules.getInstance(owner);
        }

        if (long.class.equals(reference) || Long.class.equals(reference)) {
            return LongDefaults.getInstance(owner);
        }

        if (short.class.equals(reference) || Short.class.equals(reference)) {
            return ShortDefaults.getInstance(owner);
        }

        if (String.class.equals(reference)) {
            return StringDefaults.getInstance(owner);
        }

        if (String[].class.equals(reference)) {
            return EmailDefaults.getInstance(owner);
        }

        // Only a type whose class is exactly Map and which has two String type arguments gets
        // header defaults; any other Map, including an unparameterized one, skips the Date test
        // and ends at EmptyRules.
        if (Map.class.equals(reference)) {
            if (type.isParameterized() && type.getTypeArguments().length == 2) {
                boolean allStrings = Arrays.stream(type.getTypeArguments())
                        .allMatch(argument -> String.class.equals(argument.toClass()));

                if (allStrings) {
                    return HeaderDefaults.getInstance(owner);
                }
            }

        } else if (Date.class.equals(reference)) {
            return DateRules.getInstance(owner);
        }

        return EmptyRules.getInstance();
    }
}
