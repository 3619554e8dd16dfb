package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;

import java.util.Set;

/**
 * A single shared recorder. Each stop call replaces the stored set, and both sets are null until
 * the first stop.
 * Reads and writes are recorded separately, each between its own start and stop.
 */
public enum AccessRecorder {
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
  };

  public abstract void startRecordingReads();
  public abstract void stopRecordingReads();
  public abstract Set<Access> getRecordedReads();
  public abstract void startRecordingWrites();
  public abstract void stopRecordingWrites();
  public abstract Set<Access> getRecordedWrites();

}
