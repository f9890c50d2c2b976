/*
 * Places the shared AlbumActivity under this package, adding no members or overrides.
 */
package com.valnoTro;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
