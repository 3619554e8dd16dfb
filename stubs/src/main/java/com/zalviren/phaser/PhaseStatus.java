// Stand-in for the analysis orchestrator's phase status (host program, not rebuilt here).
package com.zalviren.phaser;

public enum PhaseStatus {
    SUCCESS, WARNING, ERROR, SKIPPED
}
