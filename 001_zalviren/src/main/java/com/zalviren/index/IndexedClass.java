package com.zalviren.index;

/** The class index's record of one class. */
public class IndexedClass {
}
