// Stand-in for the analysis orchestrator's base class of analyzers (host program, not rebuilt here).
package com.zalviren.phaser.analysis;

import java.io.File;

public class Analyzer {
    public final String name;
    public final File branchesJson;

    public Analyzer(String name, File branchesJson) {
        this.name = name;
        this.branchesJson = branchesJson;
    }
}
