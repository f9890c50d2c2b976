/*
 * Gives this app an Album tab class with all behavior inherited.
 */
package com.ixleRix;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
