// Stand-in for the IDE plug-in's phase event (host program, not rebuilt here).
package com.zalviren.intellij.plugin.preferences;

import com.zalviren.phaser.PhaseStatus;

public class PhaseEvent {
    public final String phase;
    public final PhaseStatus status;
    public final ErrorInfo.Details details;

    public PhaseEvent(String phase, PhaseStatus status, ErrorInfo.Details details) {
        this.phase = phase;
        this.status = status;
        this.details = details;
    }
}
