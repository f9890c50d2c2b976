/*
 * Runs every test inherited from com.rw.utils.AppStartCase; declares none of its own.
 */
package com.valnoTro;

public class AppStartTest extends com.rw.utils.AppStartCase {
}
