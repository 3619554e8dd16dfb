// Stand-in for the analysis orchestrator's trace record (host program, not rebuilt here).
package com.zalviren.phaser.json;

public class TestObject {
    public final String[] coverageLines;
    public final String serialized;

    public TestObject(String[] coverageLines, String serialized) {
        this.coverageLines = coverageLines;
        this.serialized = serialized;
    }
}
