/*
 * A concrete subclass with no members, so JUnit can run AppStartCase's inherited tests from the
 * com.synenix package.
 */
package com.synenix;

public class AppStartTest extends com.rw.utils.AppStartCase {
}
