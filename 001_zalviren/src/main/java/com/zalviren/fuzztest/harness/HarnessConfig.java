package com.zalviren.fuzztest.harness;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

@Deprecated
public class HarnessConfig {
	// Base directory; also the folder of the output file
	public String basePath;
	// Log level to apply, if set
	public String logLevel;
	// Path of the index file
	public String indexPath;
	// Path of the harness configuration file (JSON or java properties)
	public String configPath;
	// Name of the output file inside basePath
	public String fileName;
	// The method under test, as a.b.C.m(I)V
	public String fuzzedMethod;
	// Timeout in milliseconds
	public long timeoutMillis;
	// Classpath of the user code
	public String classpath;
	// Maximum number of tests; only applied when positive
	public int maxTests;
	// Extra classpath entries
	public List<String> extraClasspath;

	public final HarnessBuilder toBuilder(HarnessBuilderFactory builderFactory) {
		// Without a shared factory a new one is made per call, so nothing is reused from earlier
		// builds.
		HarnessBuilderFactory factory = builderFactory != null ? builderFactory : new HarnessBuilderFactory();

		HarnessBuilder builder = factory.build(this.classpath, new File(this.indexPath), this.configPath);
		File outputFile = null;
		// The output file is set only when both basePath and fileName are non-null. Otherwise it
		// is null.
		if (this.basePath != null && this.fileName != null) {
			outputFile = Paths.get(this.basePath, this.fileName).toFile();
		}
		builder.setTimeoutMillis(this.timeoutMillis)
				.setBasePath(this.basePath)
				.setOutputFile(outputFile)
				.setFuzzedMethod(this.fuzzedMethod)
				.setMaxTests(this.maxTests)
				.setExtraClasspath(this.extraClasspath);
		// Applied only when non-empty; an unknown level name throws IllegalArgumentException.
		if (this.logLevel != null && !this.logLevel.isEmpty()) {
			builder.setLogLevel(this.logLevel);
		}

		return builder;
	}
}
