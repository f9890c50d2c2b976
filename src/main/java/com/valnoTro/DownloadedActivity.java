/*
 * Places the shared DownloadedActivity under this package, adding no members or overrides.
 */
package com.valnoTro;

public class DownloadedActivity extends com.rw.utils.DownloadedActivity {
}
