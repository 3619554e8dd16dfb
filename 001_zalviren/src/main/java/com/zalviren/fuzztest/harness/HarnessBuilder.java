/*
 * Adds the settings for a statistics run to the base harness builder: base path, fuzzed method,
 * timeout, output file, test limit and extra classpath. Setters return this for chaining, and
 * createRunner hands the whole builder to a StatisticsRunner, which reads these values back
 * through the getters.
 */
package com.zalviren.fuzztest.harness;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.main.Runner;
import com.zalviren.fuzztest.main.StatisticsRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Deprecated
public class HarnessBuilder extends BaseHarnessBuilder<HarnessBuilder> {

	private static final Logger LOG = LogFactory.getLogger(HarnessBuilder.class);

	private boolean verbose = false;
	private List<String> extraClasspath = new ArrayList<>();
	private String basePath = ".";
	private String fuzzedMethod;
	private long timeoutMillis = 5000;
	private File outputFile = null;
	private int maxTests = 0;

	public final HarnessBuilder setMaxTests(int maxTests) {
		// Zero or negative values are ignored, so maxTests keeps its previous value, 0 by default.
		if (maxTests > 0) {
			this.maxTests = maxTests;
		}
		return this;
	}

	public final String getBasePath() {
		return basePath;
	}

	public final String getFuzzedMethod() {
		return fuzzedMethod;
	}

	public final long getTimeoutMillis() {
		return timeoutMillis;
	}

	public final File getOutputFile() {
		return outputFile;
	}

	public final int getMaxTests() {
		return maxTests;
	}

	public final HarnessBuilder setBasePath(String basePath) {
		this.basePath = basePath;
		return this;
	}

	public final HarnessBuilder setFuzzedMethod(String fuzzedMethod) {
		this.fuzzedMethod = fuzzedMethod;
		return this;
	}

	public final HarnessBuilder setTimeoutMillis(long millis) {
		this.timeoutMillis = millis;
		return this;
	}

	public final HarnessBuilder setOutputFile(File outputFile) {
		this.outputFile = outputFile;
		return this;
	}

	public final List<String> getExtraClasspath() {
		return extraClasspath;
	}

	/**
	 * The list is stored as given, so later changes by the caller show through getExtraClasspath.
	 */
	public final HarnessBuilder setExtraClasspath(List<String> extraClasspath) {
		this.extraClasspath = extraClasspath;
		return this;
	}

	@Override
	public final Runner createRunner() {
		return new StatisticsRunner(this);
	}

	public static HarnessBuilder createHarnessBuilder() {
		return new HarnessBuilder();
	}
}
