/*
 * Runs the LibraryCase tests for this package, adding no tests or overrides.
 */
package com.valnoTro;

public class LibraryTest extends com.rw.utils.LibraryCase {
}
