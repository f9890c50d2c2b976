/*
 * Gives this app its Downloaded tab, with all behavior inherited unchanged.
 */
package com.PrivaTix;

public class DownloadedActivity extends com.rw.utils.DownloadedActivity {
}
