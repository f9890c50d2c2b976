/*
 * Places the inherited LibraryCase under this package, adding no members or overrides.
 */
package com.ixleRix;

public class LibraryTest extends com.rw.utils.LibraryCase {
}
