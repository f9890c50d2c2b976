/*
 * Gives this app an Album tab class with all behavior inherited.
 */
package com.norraVan;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
