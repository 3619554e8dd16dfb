/*
 * Reads the fuzzing settings from a JSON config node into final fields, applying defaults for
 * absent keys. indexPath is the only required key, and its absence throws
 * IllegalArgumentException. forkJvm defaults to true, dFuzzCount to 0, logLevel to the empty
 * string and mockPrefixes to an empty list. The timeout comes from the separate seconds argument
 * rather than from the node.
 */
package com.zalviren.fuzztest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class PhaserConfig {
  public final String logLevel;
  public final File indexDir;
  public final long timeoutMillis;
  public final int fuzzCount;
  public final boolean forkJvm;
  public List<String> mockPrefixes = new ArrayList<>();

  PhaserConfig(ObjectNode configNode, Long timeoutSec) {
    JsonNode node = configNode.get("logLevel");
    // A JSON null value also falls back to the empty string.
    logLevel = node == null ? "" : node.asText("");
    if (!configNode.has("indexPath")) {
      throw new IllegalArgumentException("indexPath must be specified in config file");
    }
    indexDir = new File(configNode.get("indexPath").asText());

    if (configNode.has("forkJvm")) {
      forkJvm = configNode.get("forkJvm").asBoolean();
    } else {
      forkJvm = true;
    }

    // A null, zero or negative timeout means no limit; e.g. 30 seconds becomes 30000 ms.
    if (timeoutSec != null && timeoutSec > 0) {
      timeoutMillis = timeoutSec * 1000;
    } else {
      timeoutMillis = Long.MAX_VALUE;
    }

    if (configNode.has("dFuzzCount")) {
      fuzzCount = configNode.get("dFuzzCount").asInt();
    } else {
      fuzzCount = 0;
    }

    if (configNode.has("springSupport")) {
      boolean springSupport = configNode.get("springSupport").asBoolean();
    }
    if (configNode.has("javaExecutablePath")) {
      Path javaExec = Paths.get(configNode.get("javaExecutablePath").asText());
    } else {
      Path javaExec = Paths.get("java");
    }

    // The field keeps its empty list when the key is absent. A value that cannot be bound as a
    // list of strings ends construction with an AssertionError wrapping the IOException.
    if (configNode.has("mockPrefixes")) {
      ObjectMapper mapper = new ObjectMapper();
      ObjectReader reader = mapper.readerFor(new TypeReference<List<String>>() {});
      try {
        mockPrefixes = reader.readValue(configNode.get("mockPrefixes"));
      } catch (IOException e) {
        throw new AssertionError("Error reading the mock prefixes in the JSON config file", e);
      }
    }
  }
}
