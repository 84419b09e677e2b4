/*
 * Lists objects through the plug-in's three bucket lister services and compares the URLs they
 * give. Before the tests each bucket gets the same five objects, so every lister finds one flv,
 * mp4, ts and txt under list and one flv under other. urls calls handleResourceRequest with a path
 * followed by type filters and keeps each resource's description.
 */
package com.veldano.media.storage;

import static com.veldano.HostStandIn.object;
import static com.veldano.HostStandIn.setting;
import static org.junit.Assert.assertEquals;

import com.veldano.HostStandIn;
import com.veldano.media.MediaFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.Resource;

import stubs.Red5Host;

public class BucketListerTest {

	@BeforeClass
	public static void objects() throws Exception {
		HostStandIn.start();
		for (String bucket : new String[] { "s3-bucket", "gs-bucket", "do-bucket" }) {
			for (String key : new String[] { "list/a.flv", "list/b.mp4", "list/c.ts", "list/d.txt", "other/e.flv" }) {
				Path file = object(bucket, key);
				Files.createDirectories(file.getParent());
				Files.write(file, key.getBytes());
			}
		}
	}

	private static List<String> urls(String service, Object... args) {
		List<String> urls = new ArrayList<>();
		for (Resource resource : Red5Host.plugin().getService(service).handleResourceRequest(args)) {
			urls.add(resource.getDescription());
		}
		return urls;
	}

	@Test
	public void eachListerGivesTheUrlsOfTheRequestedTypesUnderThePath() throws Exception {
		// media files, extensions and types
		assertEquals("[URL [https://s3-bucket.s3.amazonaws.com/list/a.flv], URL [https://s3-bucket.s3.amazonaws.com/list/b.mp4]]", urls("S3BucketLister", "list", MediaFile.TYPE_FLV, MediaFile.TYPE_MP4).toString());
		// Filters may be MediaFile values, file names with an extension, extensions with a dot or
		// bare types; clip.flv and .ts select a.flv and c.ts, while d.txt and other/e.flv match no
		// filter.
		assertEquals("[URL [https://storage.googleapis.com/gs-bucket/list/a.flv], URL [https://storage.googleapis.com/gs-bucket/list/c.ts]]", urls("GStorageBucketLister", "list", "clip.flv", ".ts").toString());
		assertEquals("[URL [https://do-bucket.nyc3.spaces.test:19443/list/b.mp4], URL [https://do-bucket.nyc3.spaces.test:19443/list/c.ts]]", urls("DOBucketLister", "list", "mp4", "ts").toString());
	}

	@Test
	public void theSpacesListerReadsEveryPage() throws Exception {
		Files.createDirectories(object("do-bucket", "page"));
		// The 1000 text objects, a0000 to a0999, sort before z.mp4, so with S3-style pages of at
		// most 1000 keys the mp4 is only on the second page.
		for (int i = 0; i < 1000; i++) {
			Files.write(object("do-bucket", String.format("page/a%04d.txt", i)), new byte[0]);
		}
		Files.write(object("do-bucket", "page/z.mp4"), new byte[0]);
		assertEquals("[URL [https://do-bucket.nyc3.spaces.test:19443/page/z.mp4]]", urls("DOBucketLister", "page", "mp4").toString());
	}

	@Test
	public void withUrlValidationOnlyTheUrlsThatAnswerAreListed() throws Exception {
		setting("validate.url", "true");
		try {
			// only the Spaces URLs reach the stand-in
			assertEquals(0, urls("S3BucketLister", "list", "flv").size());
			// Only list/a.flv matches flv, so the Spaces lister gives one URL and the other two
			// none.
			assertEquals(0, urls("GStorageBucketLister", "list", "flv").size());
			assertEquals(1, urls("DOBucketLister", "list", "flv").size());
		} finally {
			// validate.url goes back to false for the other tests.
			setting("validate.url", "false");
		}
	}

}
