/*
 * Places the inherited PlayerCase under this package, adding no members or overrides.
 */
package com.ixleRix;

public class PlayerTest extends com.rw.utils.PlayerCase {
}
