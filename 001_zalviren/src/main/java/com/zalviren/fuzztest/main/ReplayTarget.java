/*
 * Holds a parsed test case, its coverage information and an integer index, set once by the
 * constructor and read through package-private fields.
 */
package com.zalviren.fuzztest.main;

import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.tir.TestCase;

@DoesNotCallUserCode
public final class ReplayTarget {
  TestCase tir;
  CoverageInformation coverage;
  int index;

  @DoesNotCallUserCode
  public ReplayTarget(TestCase tir, CoverageInformation coverage, int index) {
    this.tir = tir;
    this.coverage = coverage;
    this.index = index;
  }
}
