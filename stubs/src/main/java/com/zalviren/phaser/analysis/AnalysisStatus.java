// Stand-in for the analysis orchestrator's result of one analysed method (host program, not rebuilt here).
package com.zalviren.phaser.analysis;

import com.zalviren.phaser.PhaseStatus;

public enum AnalysisStatus {
    FULLCOVERAGE(PhaseStatus.SUCCESS),
    INSUFFICIENTCOVERAGE(PhaseStatus.WARNING),
    ERROR(PhaseStatus.ERROR),
    FUNCTIONIGNORED(PhaseStatus.SKIPPED);

    private final PhaseStatus phaseStatus;

    AnalysisStatus(PhaseStatus phaseStatus) {
        this.phaseStatus = phaseStatus;
    }

    public PhaseStatus toPhaseStatus() {
        return phaseStatus;
    }
}
