/*
 * Gives this app its contact ringtone picker, inherited unchanged from com.rw.utils.
 */
package com.norraVan;

public class ChooseContactActivity extends com.rw.utils.ChooseContactActivity {
}
