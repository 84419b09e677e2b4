/*
 * Checks the three filename generators through Red5Host's "generate" call, which takes a generator
 * class, a scope path, a stream name and a type with an optional record type, and returns a local
 * path under webapps. Before the tests each bucket holds four objects under gen/streams, each
 * holding its bucket and name as content, so a fetched copy shows which bucket it came from.
 * Whether a generator fetched the object is judged by the local file, which generate deletes
 * before each call.
 */
package com.veldano.media.storage;

import static com.veldano.HostStandIn.object;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.veldano.HostStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Red5Host;

public class FilenameGeneratorTest {

	private static final String S3 = "com.veldano.media.storage.s3.S3FilenameGenerator";

	private static final String GS = "com.veldano.media.storage.gstorage.GStorageFilenameGenerator";

	private static final String DO = "com.veldano.media.storage.digitalocean.DOFilenameGenerator";

	@BeforeClass
	public static void objects() throws Exception {
		HostStandIn.start();
		for (String bucket : new String[] { "s3-bucket", "gs-bucket", "do-bucket" }) {
			for (String name : new String[] { "play", "append", "rtappend", "record" }) {
				Path file = object(bucket, "gen/streams/" + name + ".flv");
				Files.createDirectories(file.getParent());
				Files.write(file, (bucket + name).getBytes());
			}
		}
	}

	/**
	 * Generates the name and checks whether the object was fetched into it.
	 */
	private static void generate(String generator, String bucket, String name, boolean fetched, String... typeAndRecordType) throws Exception {
		// Deleting first means a file found after the call was written by it.
		Path local = HostStandIn.WEBAPPS.resolve("gen/streams/" + name + ".flv");
		Files.deleteIfExists(local);
		List<String> args = new ArrayList<>(Arrays.asList("generate", generator, "gen", name));
		args.addAll(Arrays.asList(typeAndRecordType));
		// The returned path is webapps/gen/streams/<name>.flv whatever the type.
		assertEquals(local.toString(), Red5Host.call(args.toArray(new String[0])));
		if (fetched) {
			assertArrayEquals(Files.readAllBytes(object(bucket, "gen/streams/" + name + ".flv")), Files.readAllBytes(local));
		} else {
			assertFalse(Files.exists(local));
		}
	}

	@Test
	public void playbackAndAppendFetchTheObjectAndARecordingDoesNot() throws Exception {
		// A recording with the record type append is fetched like APPEND and one without it is
		// not; the Google generator is checked for playback and a plain recording only.
		for (String[] generator : new String[][] { { S3, "s3-bucket" }, { DO, "do-bucket" } }) {
			generate(generator[0], generator[1], "play", true, "PLAYBACK");
			generate(generator[0], generator[1], "append", true, "APPEND");
			generate(generator[0], generator[1], "rtappend", true, "RECORD", "append");
			generate(generator[0], generator[1], "record", false, "RECORD");
		}
		generate(GS, "gs-bucket", "play", true, "PLAYBACK");
		generate(GS, "gs-bucket", "record", false, "RECORD");
	}

	@Test
	public void aLocalCopyAsOldAsTheObjectIsPlayedAndAnOlderOneIsFetchedAgain() throws Exception {
		Path local = HostStandIn.WEBAPPS.resolve("gen/streams/play.flv");
		for (String[] generator : new String[][] { { S3, "s3-bucket" }, { GS, "gs-bucket" }, { DO, "do-bucket" } }) {
			FileTime stored = Files.getLastModifiedTime(object(generator[1], "gen/streams/play.flv"));
			Files.createDirectories(local.getParent());
			Files.write(local, "local".getBytes());
			// A local copy with the same modification time as the object is kept as it is.
			Files.setLastModifiedTime(local, stored);
			Red5Host.call("generate", generator[0], "gen", "play", "PLAYBACK");
			assertEquals(generator[0], "local", new String(Files.readAllBytes(local)));
			// Made one hour older, 3600000 ms, the local copy is replaced by the object on
			// playback.
			Files.setLastModifiedTime(local, FileTime.fromMillis(stored.toMillis() - 3600000L));
			Red5Host.call("generate", generator[0], "gen", "play", "PLAYBACK");
			assertArrayEquals(generator[0], Files.readAllBytes(object(generator[1], "gen/streams/play.flv")), Files.readAllBytes(local));
		}
	}

	@Test
	public void aRoomIsAFolderBelowStreamsAndANameOutsideTheBasePathIsRefused() throws Exception {
		for (String generator : new String[] { GS, S3, DO }) {
			// A scope path gen/room1 puts the stream in streams/room1.
			assertEquals(HostStandIn.WEBAPPS + "/gen/streams/room1/rec.flv", Red5Host.call("generate", generator, "gen/room1", "rec", "RECORD"));
		}
		// A name leading out of webapps gives null from the Spaces generator, while the S3 one
		// throws IllegalArgumentException with the name in its message.
		assertNull(Red5Host.call("generate", DO, "gen", "../../../x", "PLAYBACK"));
		try {
			Red5Host.call("generate", S3, "gen", "../../../x", "PLAYBACK");
			fail("a name outside of the base path");
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid stream name: ../../../x", e.getMessage());
		}
	}

}
