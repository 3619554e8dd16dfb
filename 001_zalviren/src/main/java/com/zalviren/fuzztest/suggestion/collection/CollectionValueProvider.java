/*
 * Offers values stored in the class index for the class named by the target's scope. suggest looks
 * up that class, checks that it accepts the requested type, and wraps at most limit of its values
 * into candidates of the unboxed type at the configured depth.
 */
package com.zalviren.fuzztest.suggestion.collection;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.suggestion.TargetCandidate;
import com.zalviren.fuzztest.suggestion.TargetInfo;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.InvocationFactory;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.IndexedClass;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.types.ResolvedType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Suggests values that the class index holds for the class of the target's scope.
 */
public class CollectionValueProvider implements TargetSuggester {
	private Logger log = LogFactory.getLogger(CollectionValueProvider.class);
	/**
	 * Upper bound on how many indexed values become candidates per call; values past it, in the
	 * order getValues returns them, are dropped.
	 */
	private final int limit;
	private final int depth;
	private final ClassIndex lookup;

	public CollectionValueProvider(ClassIndex index, int depth, int limit) {
		this.depth = depth;
		this.lookup = Objects.requireNonNull(index);
		this.limit = limit;
	}

	@Override
	public final List<TargetCandidate> suggest(ResolvedType type, TargetInfo target) {
		Mutant scope = target.getScope();
		// Without a scope there is no class to look up.
		if (scope == null) {
			return Collections.emptyList();
		}

		try {
			IndexedClass clazz = this.lookup.findClass(scope.className);
			if (clazz != null && clazz.accepts(type.toClass())) {
				// Use the unboxed type as the target type.
				Class< ? > targetType = IndexedClass.of(type.toClass()).unboxedType;
				return InvocationFactory.wrapArray(
						ResolvedType.of(targetType),
						clazz.getValues(type.toClass()).stream().limit(this.limit).toArray(), this.depth, this);
			}

		} catch (Exception e) {
			// Any failure here yields no suggestions.
		}

		// Reached when the class is not found, rejects the type, or any step threw.
		return Collections.emptyList();
	}
}
