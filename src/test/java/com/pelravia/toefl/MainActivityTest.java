/*
 * Robolectric tests run MainActivity against a real file tree under the app's data directory,
 * checking that startup loads the bundled launch page into a WebView and copies the versioned
 * sqlite asset and a version marker into the databases directory. A second call to prepareDatabase
 * is expected to skip work already done. Old versioned databases are removed while other files
 * stay, and a failing copy must leave nothing behind. Each test starts from an empty tree.
 */
package com.pelravia.toefl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final File APP = new File("/data/data/com.pelravia.toefl");
	static final File DATABASES = new File(APP, "databases");

	@Before
	public void clear() throws Exception {
		if (APP.exists()) {
			try (Stream<Path> paths = Files.walk(APP.toPath())) {
				// Reverse order visits children before their directories, since File.delete fails
				// on a directory that still has entries.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void startLoadsLaunchPageAndCopiesDatabases() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("file:///android_asset/www/index.html",
				shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		assertTrue(new File(DATABASES, "toefl_1.1.5.sqlite").exists());
		assertTrue(new File(DATABASES, "1.1.5").exists());
	}

	@Test
	public void databasesReplaceOldVersionsAndKeepUserFiles() throws Exception {
		DATABASES.mkdirs();
		for (String name : new String[] {"toefl_1.1.4.sqlite", "old.db", "userdata.sqlite", "userinfo.sqlite", "notes.txt"}) {
			new File(DATABASES, name).createNewFile();
		}
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Of the five seeded files, the older versioned database and old.db are gone, while the
		// user databases and notes.txt remain, and the new database and the 1.1.5 marker are
		// added.
		assertEquals("[1.1.5, notes.txt, toefl_1.1.5.sqlite, userdata.sqlite, userinfo.sqlite]",
				Stream.of(DATABASES.list()).sorted().toList().toString());

		File existing = activity.getDatabasePath("toefl_1.1.5.sqlite");
		existing.getParentFile().mkdirs();
		existing.createNewFile();
		new File(DATABASES, "toefl_1.1.5.sqlite").delete();
		// With the copy removed, this call must not bring it back.
		activity.prepareDatabase();
		assertFalse(new File(DATABASES, "toefl_1.1.5.sqlite").exists());
	}

	@Test
	public void databaseCopyFailingPartwayLeavesNoFile() throws Exception {
		MainActivity activity = spy(Robolectric.setupActivity(MainActivity.class));
		AssetManager assets = mock(AssetManager.class);
		when(assets.list("www/data")).thenReturn(new String[] {"toefl_1.1.5.sqlite"});
		// Every read throws, so the copy fails after the target file may already have been opened.
		when(assets.open("www/data/toefl_1.1.5.sqlite")).thenReturn(new InputStream() {
			public int read() throws IOException {
				throw new IOException("No space left on device");
			}
		});
		// The spy hands prepareDatabase the mocked assets instead of the real ones.
		doReturn(assets).when(activity).getAssets();
		new File(DATABASES, "toefl_1.1.5.sqlite").delete();
		activity.prepareDatabase();
		assertFalse(new File(DATABASES, "toefl_1.1.5.sqlite").exists());
	}

	@Test
	public void imagesAreCopiedOnlyBeforeTheVersionMarker() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		File image = new File(activity.getFilesDir() + "/files/cache/multimedia/images/placeholder.png");
		assertTrue(image.exists());
		image.delete();
		// The image must not be restored, because the 1.1.5 marker is already present.
		activity.prepareDatabase();
		assertFalse(image.exists());
	}
}
