/*
 * Runs TranscodePostProcessor on short FLV recordings through Red5Host's "postprocess" call and
 * checks the MP4 it writes beside the source and what reaches the three buckets. Settings changed
 * with HostStandIn.setting act on the running plug-in that all tests share, so each test puts them
 * back in a finally block before it asserts.
 */
package com.veldano.media.processor;

import static com.veldano.HostStandIn.object;
import static com.veldano.HostStandIn.probe;
import static com.veldano.HostStandIn.recording;
import static com.veldano.HostStandIn.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.HostStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Red5Host;

public class TranscodePostProcessorTest {

	@BeforeClass
	public static void start() throws Exception {
		HostStandIn.start();
	}

	@Test
	public void theRecordingBecomesAnMp4ThatEveryUploaderGets() throws Exception {
		Path flv = recording("tc", "clip.flv", 2);
		Red5Host.call("postprocess", TranscodePostProcessor.class.getName(), flv.toString());
		Path mp4 = flv.resolveSibling("clip.mp4");
		String probe = probe(mp4);
		assertTrue(probe, probe.contains("codec_name=h264\nwidth=320\nheight=240") && probe.contains("codec_name=aac") && probe.contains("duration=2.0"));
		// Each of the three uploaders gets the same bytes under tc/streams/clip.mp4.
		for (String bucket : new String[] { "s3-bucket", "gs-bucket", "do-bucket" }) {
			assertArrayEquals(Files.readAllBytes(mp4), Files.readAllBytes(object(bucket, "tc/streams/clip.mp4")));
		}
	}

	@Test
	public void aFailedFfmpegRunIsNotUploaded() throws Exception {
		Path flv = recording("tc", "failed.flv", 1);
		// an ffmpeg run that fails once it has written its output
		String template = setting("ffmpeg.template", "%s -y -i %s %s; exit 1");
		try {
			Red5Host.call("postprocess", TranscodePostProcessor.class.getName(), flv.toString());
		} finally {
			setting("ffmpeg.template", template);
		}
		// The output exists, yet the non-zero exit keeps it out of every bucket.
		assertTrue(Files.size(flv.resolveSibling("failed.mp4")) > 0);
		for (String bucket : new String[] { "s3-bucket", "gs-bucket", "do-bucket" }) {
			assertFalse(Files.exists(object(bucket, "tc/streams/failed.mp4")));
		}
	}

	@Test
	public void noTimeLimitIsMinusOneMinute() throws Exception {
		Path flv = recording("tc", "nolimit.flv", 1);
		// -1 lifts the time limit; afterwards the test sets 5 back rather than the value it
		// replaced.
		setting("max.transcode.minutes", "-1");
		try {
			Red5Host.call("postprocess", TranscodePostProcessor.class.getName(), flv.toString());
		} finally {
			setting("max.transcode.minutes", "5");
		}
		assertTrue(Files.size(flv.resolveSibling("nolimit.mp4")) > 0);
	}

	@Test
	public void aMissingFfmpegOrADirectoryIsReportedNotThrown() throws Exception {
		Path flv = recording("tc", "noffmpeg.flv", 1);
		for (String path : new String[] { "/nonexistent/ffmpeg", "/tmp" }) {
			// Built directly, outside Red5Host; with a missing file or a directory as ffmpeg path,
			// run must return normally and write no output, since a thrown exception fails the
			// test.
			TranscodePostProcessor processor = new TranscodePostProcessor();
			processor.setFfmpegPath(path);
			processor.init(flv.toString());
			processor.run();
		}
		assertFalse(Files.exists(flv.resolveSibling("noffmpeg.mp4")));
	}

}
