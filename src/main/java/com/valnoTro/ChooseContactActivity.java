/*
 * Places the shared ChooseContactActivity under this package, adding no members or overrides.
 */
package com.valnoTro;

public class ChooseContactActivity extends com.rw.utils.ChooseContactActivity {
}
