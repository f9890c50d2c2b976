/*
 * Runs the PlayerCase tests for this package, adding no tests or overrides.
 */
package com.valnoTro;

public class PlayerTest extends com.rw.utils.PlayerCase {
}
