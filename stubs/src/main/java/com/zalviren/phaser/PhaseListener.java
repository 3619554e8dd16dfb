// Stand-in for the analysis orchestrator's listener type (host program, not rebuilt here).
package com.zalviren.phaser;

import com.zalviren.intellij.plugin.preferences.PhaseEvent;
import com.zalviren.phaser.json.TestObject;

public interface PhaseListener {
    void onEvent(PhaseEvent event);

    void onTrace(TestObject trace);
}
