/*
 * Supplies one rule for java.util.Date values: any matched name yields an expression that builds
 * midnight of 1970-01-01 in the system default zone and converts it to a Date. The constructor
 * resolves each needed method by reflection first, then stores a supplier that assembles the call
 * chain through the generator's ExpressionBuilder each time a candidate is requested. A single
 * instance is cached after the first getInstance call.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.cover.generation.phaser.RegexMatcher;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Date;
import java.util.function.Supplier;

/**
 * Use date rules to provide a limited number of options dependent on the context in which the date is used.
 */

final public class DateRules
	extends RuleSetBase
{
	private static DateRules instance;

	/**
	 * The first call fixes the generator; later calls return the cached set and ignore their
	 * argument.
	 */
	public static DateRules getInstance(RuleGenerator context) {
		if (instance == null) {
			instance = new DateRules(context);
		}
		return instance;
	}

	private DateRules(RuleGenerator context) {
		super(context);
		ExpressionBuilder factory = context.factory;

		// Build a rule that chains LocalDate.of, atStartOfDay(), atZone(), toInstant() and Date.from
		ExecutableInstance localDateOf;
		ExecutableInstance atStartOfDay;
		ExecutableInstance atZone;
		ExecutableInstance systemDefault;
		ExecutableInstance toInstant;
		ExecutableInstance dateFrom;
        try {
            localDateOf = ExecutableInstance.of(
                    LocalDate.class.getMethod("of", int.class, int.class, int.class));
            atStartOfDay = ExecutableInstance.of(
                    LocalDate.class.getMethod("atStartOfDay"));
            atZone = ExecutableInstance.of(
                    LocalDateTime.class.getMethod("atZone", ZoneId.class));
            systemDefault = ExecutableInstance.of(
                    ZoneId.class.getMethod("systemDefault"));
            // toInstant is declared on ChronoZonedDateTime, so it is looked up there and bound to
            // ZonedDateTime, the receiver type that atZone produces.
            toInstant = ExecutableInstance.of(
                    ResolvedType.of(ZonedDateTime.class),
                    ChronoZonedDateTime.class.getMethod("toInstant"));
            dateFrom = ExecutableInstance.of(
                    Date.class.getMethod("from", Instant.class));
        } catch (NoSuchMethodException mnf) {
            // A missing method aborts construction, so getInstance throws and leaves the cached
            // instance unset.
            throw new RuntimeException(
                    "Cannot make rule for date because of unavailable method", mnf);
        }

        // bind nests a step whose lambda returns another ExpressionArgument, while map wraps a
        // plain expression; the constants 1970, 1 and 1 feed LocalDate.of, whose result passes
        // through atStartOfDay, atZone with ZoneId.systemDefault(), toInstant and Date.from.
        Supplier<ExpressionArgument> provider = () ->
                /* construct a Date from the start of a year, month, day LocalDate in the system default zone */
                ExpressionArgument.of(factory.intConstant(1970))
                        .bind(year -> ExpressionArgument.of(factory.intConstant(1))
                                .bind(month -> ExpressionArgument.of(factory.intConstant(1))
                                        .bind(day -> ExpressionArgument.of(factory.staticCall(
                                            localDateOf, year, month, day)))))
                        .map(date -> factory.instanceCall(atStartOfDay, date))
                        .bind(dateTime -> ExpressionArgument.of(
                                factory.staticCall(systemDefault))
                                .map(zone -> factory.instanceCall(atZone, dateTime, zone)))
                        .map(zoned -> factory.instanceCall(toInstant, zoned))
                        .map(instant -> factory.staticCall(dateFrom, instant));
		// Added directly with its own supplier because the value is a call chain, not a constant;
		// the pattern matches any text containing at least two colons.
		rules.add(Pair.of(new RegexMatcher("^[^:]*:[^:]*:.*$"), provider));
	}
}
