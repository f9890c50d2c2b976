/*
 * Gives this app an Album tab class with all behavior inherited.
 */
package com.alleRio;

public class AlbumActivity extends com.rw.utils.AlbumActivity {
}
