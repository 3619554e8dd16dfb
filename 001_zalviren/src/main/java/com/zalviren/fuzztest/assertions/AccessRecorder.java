package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;

import java.util.Set;

/**
 * A single shared recorder. Each stop call replaces the stored set, and both sets are null until
 * the first stop.
 */
public enum AccessRecorder implements AccessTracker {
  INSTANCE {
    private Set<Access> recordedWrites;
    private Set<Access> recordedReads;

    @Override
    public void startRecordingReads() {
      com.zalviren.cover.agent.readwrite.Runtime.startRecordingReads();
    }

    @Override
    public void stopRecordingReads() {
      recordedReads = com.zalviren.cover.agent.readwrite.Runtime.stopRecordingReads();
    }

    @Override
    public void startRecordingWrites() {
      com.zalviren.cover.agent.readwrite.Runtime.startRecordingWrites();
    }

    @Override
    public void stopRecordingWrites() {
      recordedWrites = com.zalviren.cover.agent.readwrite.Runtime.stopRecordingWrites();
    }

    @Override
    public Set<Access> getRecordedWrites() {
      return recordedWrites;
    }

    @Override
    public Set<Access> getRecordedReads() {
      return recordedReads;
    }
  }
}
