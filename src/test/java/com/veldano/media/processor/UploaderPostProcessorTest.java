/*
 * Checks the three uploader post processors through Red5Host: their "postprocess" call uploads a
 * recording's bytes under the key app/streams/name, and their "buckets" call lists the store's
 * buckets after init has set them up. Bucket names come from the plug-in's settings, so the second
 * test changes them and then restores the defaults held in PROCESSORS.
 */
package com.veldano.media.processor;

import static com.veldano.HostStandIn.meta;
import static com.veldano.HostStandIn.object;
import static com.veldano.HostStandIn.recording;
import static com.veldano.HostStandIn.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.HostStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Red5Host;

public class UploaderPostProcessorTest {

	/**
	 * Each row holds the processor's class, the default bucket it uploads to and the setting that
	 * names that bucket.
	 */
	private static final String[][] PROCESSORS = { { "com.veldano.media.processor.S3UploaderPostProcessor", "s3-bucket", "aws.bucket.name" },
			{ "com.veldano.media.processor.GStorageUploaderPostProcessor", "gs-bucket", "gs.bucket.name" }, { "com.veldano.media.processor.DOUploaderPostProcessor", "do-bucket", "do.bucket.name" } };

	@BeforeClass
	public static void start() throws Exception {
		HostStandIn.start();
	}

	@Test
	public void aClosedRecordingIsUploadedUnderTheKeyOfItsPath() throws Exception {
		Path flv = recording("pp", "closed.flv", 1);
		for (String[] processor : PROCESSORS) {
			// The call returns the processor's simple class name followed by " ran", as
			// "S3UploaderPostProcessor ran" for the first row.
			assertEquals(processor[0].substring(processor[0].lastIndexOf('.') + 1) + " ran", Red5Host.call("postprocess", processor[0], flv.toString()));
			assertArrayEquals(Files.readAllBytes(flv), Files.readAllBytes(object(processor[1], "pp/streams/closed.flv")));
		}
	}

	@Test
	public void initSetsTheBucketsUpAndTheBucketListHasThem() throws Exception {
		Path flv = recording("pp", "init.flv", 1);
		// init makes the S3 and Google buckets; the Space must be there
		HostStandIn.storage.createBucket("init-do", null);
		setting("aws.bucket.name", "init-s3");
		setting("gs.bucket.name", "init-gs");
		setting("do.bucket.name", "init-do");
		try {
			for (String[] processor : PROCESSORS) {
				@SuppressWarnings("unchecked")
				List<String> buckets = (List<String>) Red5Host.call("buckets", processor[0], flv.toString());
				// Each processor lists all buckets of the store, the default do-bucket as well as
				// the three named for this test.
				assertTrue(buckets.toString(), buckets.containsAll(Arrays.asList("do-bucket", "init-do", "init-gs", "init-s3")));
			}
		} finally {
			for (String[] processor : PROCESSORS) {
				// Puts each default bucket back, s3-bucket for aws.bucket.name and so on.
				setting(processor[2], processor[1]);
			}
		}
		// The store recorded a CORS rule open to any origin on the S3 and Spaces buckets, and on
		// the Google bucket read access for all users plus its own form of CORS.
		assertTrue(meta("init-s3", null).contains("<CORSRule><AllowedOrigin>*"));
		assertTrue(meta("init-do", null).contains("<CORSRule><AllowedOrigin>*"));
		assertTrue(meta("init-gs", null).contains("<Scope type\\=\"AllUsers\"/><Permission>READ"));
		assertTrue(meta("init-gs", null).contains("<CorsConfig><Cors><Origins><Origin>*"));
	}

}
