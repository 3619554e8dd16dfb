/*
 * Fluent builder that gathers what a harness run needs: a class index, a fuzz configuration, a
 * transient class loader over the user classpath with its expression context, and a Spring
 * context. The self-typed parameter T lets every setter return the concrete subclass, so chains
 * can mix base and subclass methods. withUserClasspath must run before execute, because execute
 * loads the Spring context through the class loader it creates. runWithDefaults then runs whatever
 * runner createRunner returns, which subclasses override.
 */
package com.zalviren.fuzztest.harness;

import com.zalviren.cover.classpath.ClasspathUrls;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.sandboxing.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.generator.FuzzConfig;
import com.zalviren.fuzztest.main.Outcome;
import com.zalviren.fuzztest.main.Runner;
import com.zalviren.fuzztest.spring.SpringContext;
import com.zalviren.fuzztest.spring.SpringProxyFactory;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ExpressionContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;

import picocli.CommandLine;

@Deprecated
public class BaseHarnessBuilder<T extends BaseHarnessBuilder<T>> {

	private static final Logger logger = LogFactory.getLogger(BaseHarnessBuilder.class);

	private ClassIndex index;

	@SuppressWarnings("unchecked")
	public final T withIndex(File indexFile) {
		// A failed index read of any kind is only logged; index keeps its previous value, which is
		// null on a fresh builder.
		try {
			this.index = new ClassIndex(indexFile);
		} catch (Throwable t) {
			logger.error("Unable to read the index.", t);
		}
		return (T) this;
	}

	/**
	 * Picocli invokes this setter for -L/--loglevel; an unknown level name is rethrown as
	 * IllegalArgumentException naming the rejected value.
	 */
	@CommandLine.Option(names = { "-L", "--loglevel" }, description = "Logging level: 'off', 'info', 'debug', or 'trace'. "
			+ "The log levels are sorted in order of verbosity. "
			+ "This setting overrides the default set via logback. ")
	public final T setLogLevel(String level) {
		try {
			LogFactory.setLevel(LogLevel.ofName(level));
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Unknown log level `" + level + "'", ex);
		}
		return (T) this;
	}

    private FuzzConfig config = null;

	@SuppressWarnings("unchecked")
	public final T loadConfig(String harnessConfig) {
		// A null path yields a configuration from empty properties rather than leaving config
		// null.
		if (harnessConfig == null) {
			this.config = new FuzzConfig(new Properties());
			return (T) this;
		}
		try (FileReader reader = new FileReader(harnessConfig)) {
			// The extension check ignores case, so a.JSON is parsed as JSON; any other name is
			// read as a properties file.
			if (harnessConfig.toLowerCase().endsWith(".json")) {
				this.config = new FuzzConfig(new JSONObject(new JSONTokener(reader)));
			} else {
				final Properties props = new Properties();
				props.load(reader);
				this.config = new FuzzConfig(props);
			}
		} catch (FileNotFoundException ex) {
			// On every failure, including a missing file, config keeps its previous value (null on
			// a fresh builder), so getConfig can return null.
			logger.error("Cannot find {}. Ignoring harness configuration.", harnessConfig);
		} catch (IOException ex) {
			logger.error("Cannot load {}. Ignoring harness configuration.", harnessConfig, ex);
		} catch (Throwable t) {
			logger.error("Cannot load {}. Ignoring harness configuration.", harnessConfig, t);
		}
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	@CommandLine.Option(names="--user-cp",
			description="The classpath that describes the user code under analysis")
	public final T withUserClasspath(String cp) {
		final ClasspathUrls urls = ClasspathUrls.parse(cp);
		// Loader and expression context are replaced together, so the context always belongs to
		// the current loader.
		this.classLoader = TransientClassLoader.create(classpathUrls(urls));
		this.tirContext = new ExpressionContext(classLoader);
        return (T) this;
	}

    @SneakyThrows
    public final T execute(String harnessClassName) {
        // Allow starting Spring code even under sandboxing
        try (var ignored = new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
            // prepareHarness opens its own relaxed-permission scope as well, nested inside this
            // one.
            return prepareHarness(classLoader, harnessClassName);
        }
    }

    @SuppressWarnings("unchecked")
    @SneakyThrows
	private T prepareHarness(TransientClassLoader classLoader, String fqFuzzerMethodName) {
        // Allow starting Spring code even under sandboxing
        try (var ignored = new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
			this.springContext = SpringContext.load(classLoader, this.index, fqFuzzerMethodName);
			return (T) this;
		}
	}

	private SpringContext springContext;

	private TransientClassLoader classLoader;

	private ExpressionContext tirContext;

	private static List<URL> classpathUrls(ClasspathUrls urls) {
		try {
			List<URL> classpathUrls = urls.toUrls();
			// When Spring core is present, every URL whose file path contains spring-boot-devtools
			// is dropped; without Spring the list is returned unchanged.
			if (SpringProxyFactory.containsSpringCore(classpathUrls)) {
				// Leave spring-boot-devtools out of the user classpath when Spring is present
				List<URL> devtoolsUrls = urls.toUrls().stream()
						.filter(url -> url.getFile().contains("spring-boot-devtools"))
						.collect(Collectors.toList());
				classpathUrls.removeAll(devtoolsUrls);
			}
			return classpathUrls;
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Unable to parse classpath to URLs", e);
		}
	}

	public static final class DefaultRunner extends Runner {
		@Override
		public final Outcome run() {
			// Reports success without doing any work.
			return new Outcome(true);
		}
	}

	/**
	 * Creates the runner used by {@link #runWithDefaults()}. By default, this is a
	 * {@link DefaultRunner}.
	 */
	public Runner createRunner() {
		return new DefaultRunner();
	}

	public final FuzzConfig getConfig() {
		return config;
	}

	public final ClassIndex getIndex() {
		return index;
	}

	public final SpringContext getSpringContext() {
		return springContext;
	}

	public final TransientClassLoader getClassLoader() {
		return classLoader;
	}

	public final ExpressionContext getTirContext() {
		return tirContext;
	}

	/**
	 * These package-private setters let HarnessBuilderFactory copy a cached builder's loader, TIR
	 * context and Spring context instead of rebuilding them.
	 */
	@SuppressWarnings("unchecked")
	final T setSpringContext(SpringContext springContext) {
		this.springContext = springContext;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	final T setClassLoader(TransientClassLoader classLoader) {
		this.classLoader = classLoader;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	final T setTirContext(ExpressionContext context) {
        this.tirContext = context;
        return (T) this;
	}

	public final Outcome runWithDefaults() {
		// Any Exception, from creating or from running the runner, becomes Outcome.failure(). Errors
		// still propagate.
		try {
			return createRunner().run();
		} catch (Exception e) {
			return Outcome.failure();
		}
	}

	public static BaseHarnessBuilder<?> create() {
		// Raw construction; the wildcard return type hides the self type, so chained calls return
		// BaseHarnessBuilder<?>.
		return new BaseHarnessBuilder();
	}
}
