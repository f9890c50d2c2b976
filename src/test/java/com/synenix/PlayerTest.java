/*
 * Runs every test inherited from com.rw.utils.PlayerCase; declares none of its own.
 */
package com.synenix;

public class PlayerTest extends com.rw.utils.PlayerCase {
}
