/*
 * Places the shared DownloadedActivity under this package, adding no members or overrides.
 */
package com.synenix;

public class DownloadedActivity extends com.rw.utils.DownloadedActivity {
}
