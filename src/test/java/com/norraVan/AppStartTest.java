/*
 * Places the inherited AppStartCase under this package, adding no members or overrides.
 */
package com.norraVan;

public class AppStartTest extends com.rw.utils.AppStartCase {
}
