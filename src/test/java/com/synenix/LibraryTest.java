/*
 * Runs every test inherited from com.rw.utils.LibraryCase; declares none of its own.
 */
package com.synenix;

public class LibraryTest extends com.rw.utils.LibraryCase {
}
