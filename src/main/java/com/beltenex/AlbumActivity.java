/*
 * Gives this app an Album tab class with all behavior inherited.
 */
package com.beltenex;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
