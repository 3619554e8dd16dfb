package com.zalviren.fuzztest.harness;

import com.zalviren.cover.logging.LogFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A factory to abstract away the complexity and long run-time of building up a {@code HarnessBuilder}.
 *
 * To avoid spending the same amount of time on every run, it is recommended to create an (ideally global) instance of
 * {@code HarnessBuilderFactory} then use its {@link #build(String, File, String)} method to construct a {@code HarnessBuilder}
 * for the given parameters.
 *
 */
public class HarnessBuilderFactory {
	private static final Logger LOG = LogFactory.getLogger(HarnessBuilderFactory.class);
	private boolean useCache = true;
	/**
	 * Keyed by the exact classpath string, so the same entries in a different order or spelling
	 * form separate cache entries.
	 */
	private Map<String, BaseHarnessBuilder<?>> cache = new HashMap<>();

	/**
	 * Create a {@code HarnessBuilder}
	 *
	 * <p>This method has the side effect of caching initialized Spring harness (if the caching is enabled).
	 *
	 * @param classpath classpath to original code
	 * @param indexFile File of the index file for the original code
	 * @param harnessConfig path of the harness configuration (JSON or java properties)
	 * @return initialized {@code HarnessBuilder}
	 */
	public final HarnessBuilder build(String classpath, File indexFile, String harnessConfig) {
		HarnessBuilder builder = HarnessBuilder.createHarnessBuilder();

		if (useCache) {
			BaseHarnessBuilder<?> prototype = cache.getOrDefault(classpath, null);

			if (prototype == null) {
				// If the classpath is malformed this throws before put, so nothing is cached for
				// it.
				prototype = BaseHarnessBuilder.create()
						.withUserClasspath(classpath);
				cache.put(classpath, prototype);
			}
			// Builders for the same classpath share one class loader, TIR context and Spring
			// context.
			builder.setClassLoader(prototype.getClassLoader())
				.setTirContext(prototype.getTirContext())
				.setSpringContext(prototype.getSpringContext());
		} else {
			builder.withUserClasspath(classpath);
		}

		// The index and configuration are loaded for every call and are never taken from the
		// cache.
		return builder.withIndex(indexFile).loadConfig(harnessConfig);
	}

}
