/*
 * Places the shared AlbumActivity under this package, adding no members or overrides.
 */
package com.synenix;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
