/*
 * Fetches a ringtone from the library that Host serves over HTTP, both as one byte range through
 * Download and as a whole file through MultiDownloadNew, and compares the results with the file on
 * disk. It also checks that a part with an unopenable output and a download of a missing file both
 * end rather than hang.
 */
package com.rw.utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The ranged parts and the three-part download behind each app's Download button, against a
 * ringtone of the stand-in library.
 */
@RunWith(AppRunner.class)
public class DownloadTest {
	private final String url = com.synenix.MoreActivity.URL_ROOT + "Pop/pop_one.mp3";
	private byte[] bytes;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Starts the local server once and points the JVM's HTTP proxy at it.
		Host.library();
		bytes = Files.readAllBytes(new File("stubs/library/ringtone_lib/Pop/pop_one.mp3").toPath());
	}

	@Test
	public void aPartFetchesItsInclusiveRangeEvenOfOneByteIntoAFolderItMakes() throws Exception {
		File part = new File(tmp.getRoot(), "new/part.x");
		Download d = new Download(1, 5, 5, url, part.getPath());
		d.run();
		// The range 5 to 5 inclusive is one byte, bytes[5], which copyOfRange(5, 6) picks.
		assertArrayEquals(Arrays.copyOfRange(bytes, 5, 6), Files.readAllBytes(part.toPath()));
		assertEquals(1, d.getBytesum());
	}

	@Test
	public void anInterceptedPartFetchesAgainAndAnUnopenablePartFetchesNothing() throws Exception {
		File part = new File(tmp.getRoot(), "part.x");
		Download d = new Download(1, 0, bytes.length - 1, url, part.getPath());
		// After runIntercept(true), run must still fetch the whole file.
		d.runIntercept(true);
		d.run();
		assertArrayEquals(bytes, Files.readAllBytes(part.toPath()));
		assertEquals(bytes.length, d.getBytesum());

		// Its output can't be opened: it ends at once, with no NullPointerException.
		Download toFolder = new Download(1, 0, 9, url, tmp.newFolder("folder").getPath());
		toFolder.run();
		assertFalse(toFolder.isFlag());
	}

	@Test
	public void aDownloadKeepsItsPartsBesideTheFileAndEndsWhenItsPartsFail() throws Exception {
		File dir = new File(tmp.getRoot(), "dl");
		File dest = new File(dir, "song.mp3");
		MultiDownloadNew whole = new MultiDownloadNew(url, dest.getPath());
		// The part files exist as soon as the constructor returns, before run, next to the
		// destination.
		assertTrue(new File(dir, "song1.x").exists());
		whole.run();
		assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
		assertEquals(100, whole.getPercntInt());

		File missing = new File(dir, "missing.mp3");
		MultiDownloadNew failing = new MultiDownloadNew(3, url.replace("pop_one", "missing"), missing.getPath(),
				tmp.getRoot() + "/");
		failing.start();
		// Waits at most 10 s; a thread still alive then would mean it hung.
		failing.join(10000);
		assertFalse(failing.isAlive());
		assertTrue(failing.getPercntInt() < 100);
		assertFalse(missing.exists());
	}
}
