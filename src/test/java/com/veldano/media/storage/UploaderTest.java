/*
 * Runs the storage plug-in's uploader services end to end and checks what lands in their buckets.
 * Red5Host.call passes an upload path and a list of files to a service's handleRequest, or four
 * names to its uploadWithCustomName. The result is read back through HostStandIn's object and meta
 * helpers, which give the stored file and the metadata text for a bucket and key; a null key gives
 * the bucket's own metadata. Buckets and settings are shared by every test in the class. Tests
 * that change a setting or a retry count set it back to s3-bucket, US or 10 in a finally block.
 */
package com.veldano.media.storage;

import static com.veldano.HostStandIn.meta;
import static com.veldano.HostStandIn.object;
import static com.veldano.HostStandIn.recording;
import static com.veldano.HostStandIn.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.HostStandIn;
import com.veldano.media.storage.digitalocean.DOUploader;
import com.veldano.media.storage.s3.S3Uploader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Red5Host;

public class UploaderTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class, so every test uses the same host, storage and buckets.
		HostStandIn.start();
	}

	/**
	 * Writes a two-segment HLS playlist at WEBAPPS/app/streams/name.m3u8. For name "up1" its lines
	 * name up1_0.ts and up1_1.ts. The segment files themselves are not written here.
	 */
	private static Path playlist(String app, String name) throws Exception {
		Path playlist = HostStandIn.WEBAPPS.resolve(app).resolve("streams").resolve(name + ".m3u8");
		Files.createDirectories(playlist.getParent());
		Files.write(playlist, String.format("#EXTM3U%n#EXTINF:1.0,%n%s_0.ts%n#EXTINF:1.0,%n%s_1.ts%n", name, name).getBytes(StandardCharsets.UTF_8));
		return playlist;
	}

	@Test
	public void eachUploaderPutsTheFilesPublicReadWithTheirContentType() throws Exception {
		Path flv = recording("up", "up1.flv", 1);
		Path m3u8 = playlist("up", "up1");
		// Each row holds a service name and the bucket it should write to. The upload path
		// "/up/streams" is expected to give keys that start "up/streams/", without the leading
		// slash.
		for (String[] uploader : new String[][] { { "S3Uploader", "s3-bucket" }, { "GStorageUploader", "gs-bucket" }, { "DOUploader", "do-bucket" } }) {
			assertEquals(uploader[0], true, Red5Host.call("service", uploader[0], "request", "/up/streams", flv.toString(), m3u8.toString()));
			String bucket = uploader[1];
			assertArrayEquals(Files.readAllBytes(flv), Files.readAllBytes(object(bucket, "up/streams/up1.flv")));
			assertTrue(Files.exists(object(bucket, "up/streams/up1.m3u8")));
			assertTrue(meta(bucket, "up/streams/up1.flv").contains("Content-Type=video/x-flv"));
			assertTrue(meta(bucket, "up/streams/up1.m3u8").contains("Content-Type=application/x-mpegURL"));
			String acl = meta(bucket, "up/streams/up1.flv");
			// An S3-style ACL names the canned "public-read", while Google's XML names the
			// AllUsers scope, so either one passes.
			assertTrue(bucket + ": " + acl, acl.contains("public-read") || acl.contains("AllUsers"));
		}
		// the buckets' own settings
		assertTrue(meta("s3-bucket", null).contains("<CORSRule><AllowedOrigin>*"));
		assertTrue(meta("do-bucket", null).contains("<CORSRule><AllowedOrigin>*"));
		// For Google, the bucket is expected to carry an AllUsers grant, not the CORS rule checked
		// for the other two buckets.
		assertTrue(meta("gs-bucket", null).contains("AllUsers"));
		// the crossdomain.xml on the classpath goes to Google only
		assertTrue(Files.exists(object("gs-bucket", "crossdomain.xml")));
		// Only the S3 bucket is checked for the absence of crossdomain.xml; the Spaces bucket is
		// not checked.
		assertFalse(Files.exists(object("s3-bucket", "crossdomain.xml")));
	}

	@Test
	public void tooFewArgumentsUploadNothing() throws Exception {
		// With only one argument, Red5Host passes the argument array unchanged instead of a path
		// and file list, and the service must answer false.
		assertEquals(false, Red5Host.call("service", "S3Uploader", "request", "few"));
		assertEquals(false, Red5Host.call("service", "DOUploader", "request", "few"));
	}

	@Test
	public void theS3BucketIsMadeAtItsLocation() throws Exception {
		Path flv = recording("loc", "loc.flv", 1);
		try {
			// Each row holds the location setting and the location the new bucket must record.
			// "AS" is expected to become ap-southeast-1, while the other two stay as given. The
			// buckets are named s3-eu, s3-as and s3-sa-east-1.
			for (String[] at : new String[][] { { "EU", "EU" }, { "AS", "ap-southeast-1" }, { "sa-east-1", "sa-east-1" } }) {
				String bucket = "s3-" + at[0].toLowerCase();
				setting("aws.bucket.name", bucket);
				setting("aws.bucket.location", at[0]);
				assertEquals(true, Red5Host.call("service", "S3Uploader", "request", "loc", flv.toString()));
				assertTrue(meta(bucket, null), meta(bucket, null).contains("location=" + at[1]));
				assertTrue(Files.exists(object(bucket, "loc/loc.flv")));
			}
		} finally {
			setting("aws.bucket.name", "s3-bucket");
			setting("aws.bucket.location", "US");
		}
	}

	@Test
	public void aCustomNameRenamesTheStreamsFilesAndUploadsThem() throws Exception {
		// The third value gives each uploader its own application folder, customs3 or customdo, so
		// the two passes don't share files.
		for (String[] uploader : new String[][] { { "S3Uploader", "s3-bucket", "s3" }, { "DOUploader", "do-bucket", "do" } }) {
			String app = "custom" + uploader[2];
			Path flv = recording(app, "rec.flv", 1);
			Path streams = flv.getParent();
			playlist(app, "rec");
			// One-byte segments are enough to show which files were renamed and which were left
			// alone.
			Files.write(streams.resolve("rec_0.ts"), new byte[] { 0 });
			Files.write(streams.resolve("rec_1.ts"), new byte[] { 1 });
			// another stream whose name ends with this one's
			Files.write(streams.resolve("myrec_0.ts"), new byte[] { 2 });
			// a name that leaves the folder is skipped
			assertEquals(false, Red5Host.call("service", uploader[0], "custom", app, "rec", "../../gone", "shows"));
			// The refused name must leave the recording where it was.
			assertTrue(Files.exists(flv));
			assertEquals(true, Red5Host.call("service", uploader[0], "custom", app, "rec", "show", "shows"));
			// A successful rename moves the recording away under its new name.
			assertFalse(Files.exists(flv));
			String playlist = new String(Files.readAllBytes(streams.resolve("show.m3u8")), StandardCharsets.UTF_8);
			// The playlist must be rewritten to point at the renamed segments, with no "rec_" left
			// in it.
			assertTrue(playlist, playlist.contains("show_0.ts") && playlist.contains("show_1.ts") && !playlist.contains("rec_"));
			for (String file : new String[] { "show.flv", "show.m3u8", "show_0.ts", "show_1.ts" }) {
				assertTrue(uploader[0] + " " + file, Files.exists(object(uploader[1], "shows/" + file)));
			}
			// myrec_0.ts keeps its content, so renaming matches the whole stream name and not just
			// a name that ends with it.
			assertArrayEquals(new byte[] { 2 }, Files.readAllBytes(streams.resolve("myrec_0.ts")));
			// an application with no streams folder
			assertEquals(false, Red5Host.call("service", uploader[0], "custom", "nosuchapp", "rec", "show", "shows"));
		}
	}

	@Test
	public void aFileTheStorageRefusesFailsTheRequest() throws Exception {
		// Uploaded with the path "refused", this file is expected at the key "refused/x".
		Path file = HostStandIn.WEBAPPS.resolve("refused/x");
		Files.createDirectories(file.getParent());
		Files.write(file, new byte[] { 0 });
		S3Uploader s3 = (S3Uploader) Red5Host.plugin().getService("S3Uploader");
		DOUploader spaces = (DOUploader) Red5Host.plugin().getService("DOUploader");
		// Fewer retries make the refused uploads fail sooner. Only these two services are given a
		// setter here.
		s3.setMaximumRetries(2);
		spaces.setMaximumRetries(2);
		try {
			for (String[] uploader : new String[][] { { "S3Uploader", "s3-bucket" }, { "GStorageUploader", "gs-bucket" }, { "DOUploader", "do-bucket" } }) {
				// the stand-in keeps objects below "refused/x/", so it can't put one at "refused/x"
				Path below = object(uploader[1], "refused/x/y");
				Files.createDirectories(below.getParent());
				Files.write(below, new byte[] { 1 });
				// Every service must report false when its one file can't be stored.
				assertEquals(uploader[0], false, Red5Host.call("service", uploader[0], "request", "refused", file.toString()));
			}
		} finally {
			s3.setMaximumRetries(10);
			spaces.setMaximumRetries(10);
		}
	}

}
