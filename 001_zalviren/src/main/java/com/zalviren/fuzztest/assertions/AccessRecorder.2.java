package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.agent.readwrite.Access;

import java.util.Set;

/**
 * Reads and writes are recorded separately, each between its own start and stop.
 */
public interface AccessRecorder {

  void startRecordingReads();
  void stopRecordingReads();
  Set<Access> getRecordedReads();
  void startRecordingWrites();
  void stopRecordingWrites();
  Set<Access> getRecordedWrites();

}
