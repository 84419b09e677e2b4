/*
 * Runs OrientationPostProcessor on FLV and MP4 recordings made by ffmpeg, mostly through
 * Red5Host's "postprocess" call, and checks the output with ffprobe, with single grey pixels read
 * back through ffmpeg and with the objects found in the buckets. HostStandIn.start runs once
 * before the tests. All tests write into shared recording directories under webapps and keep apart
 * only by their file names. The last test unregisters the plug-in from PluginRegistry and
 * registers it again in a finally block, so the processor's own defaults are tried without the
 * plug-in's settings while the other tests keep them.
 */
package com.veldano.media.processor;

import static com.veldano.HostStandIn.object;
import static com.veldano.HostStandIn.probe;
import static com.veldano.HostStandIn.recording;
import static com.veldano.HostStandIn.withOrientations;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.HostStandIn;
import com.veldano.util.ffmpeg.FilterComplexBuilder;
import com.veldano.util.ffmpeg.OrientationEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.plugin.IRed5Plugin;
import org.red5.server.plugin.PluginRegistry;

import stubs.Red5Host;

public class OrientationPostProcessorTest {

	/**
	 * Buckets of the three uploaders; the first test expects the output in each of them, byte for
	 * byte.
	 */
	private static final String[] BUCKETS = { "s3-bucket", "gs-bucket", "do-bucket" };

	@BeforeClass
	public static void start() throws Exception {
		HostStandIn.start();
	}

	/**
	 * Pairs arguments in order as key, value, so orientation("orientation", 90) gives
	 * {orientation=90}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<Object, Object> orientation(Object... keysAndValues) {
		Map<Object, Object> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * The grey level of a pixel near the left edge of the frame at a time: a bar of the test
	 * picture, its other side when turned by 180, 0 in the black bar of a turned segment.
	 */
	private static int leftEdge(Path video, double seconds) throws Exception {
		// The file is overwritten by -y on each call; -ss before -i seeks the input to the time,
		// and crop=1:1:50:60 keeps the one pixel at x 50, y 60, written as a single raw grey byte
		// that & 0xff reads as 0 to 255.
		Path pixel = video.resolveSibling("pixel.raw");
		HostStandIn.ffmpeg("-y", "-ss", String.valueOf(seconds), "-i", video.toString(), "-frames:v", "1", "-vf", "format=gray,crop=1:1:50:60", "-f", "rawvideo", "-pix_fmt", "gray", pixel.toString());
		return Files.readAllBytes(pixel)[0] & 0xff;
	}

	/**
	 * Events at 1, 2 and 3 s give four segments: 0 to 1 s with no event, then 90, 180 (given as a
	 * string) and -90; only the 1 s event carries the size.
	 */
	@Test
	public void eachSegmentIsTurnedUprightAtOneSizeWithTheAudioAndUploaded() throws Exception {
		Map<Integer, Map<Object, Object>> changes = new HashMap<>();
		changes.put(1000, orientation("orientation", 90, "resolution", "320,240", "v-width", 320, "v-height", 240));
		changes.put(2000, orientation("orientation", "180"));
		changes.put(3000, orientation("orientation", -90));
		Path flv = withOrientations(recording("or", "source.flv", 4), "turned.flv", changes);
		Red5Host.call("postprocess", OrientationPostProcessor.class.getName(), flv.toString());
		Path mp4 = flv.resolveSibling("turned.mp4");
		String probe = probe(mp4);
		// The output keeps the recording's 320x240 and its 4 s, with AAC audio beside the H.264
		// video.
		assertTrue(probe, probe.contains("codec_name=h264\nwidth=320\nheight=240") && probe.contains("codec_name=aac") && probe.contains("duration=4.0"));
		// the turned segments stand upright in the middle, between black bars
		int upright = leftEdge(mp4, 0.5), flipped = leftEdge(mp4, 2.5);
		// Turned by 180, the pixel at x 50, y 60 shows what stood at x 269, y 179 of the picture,
		// on another bar, so both levels are lit and differ by more than 32.
		assertTrue(upright > 32 && flipped > 32 && Math.abs(upright - flipped) > 32);
		// The 90 segment is 240x320 upright; scaled to fit 320x240 it becomes 180x240 and is
		// padded by (320-180)/2 = 70 black columns each side, so x 50 falls in the bar, as it does
		// for the -90 segment at 3.5 s.
		assertTrue(leftEdge(mp4, 1.5) < 16);
		assertTrue(leftEdge(mp4, 3.5) < 16);
		// The run's lock beside the source, named like it with .lock, is gone once the run ends.
		assertFalse(Files.exists(flv.resolveSibling("turned.lock")));
		for (String bucket : BUCKETS) {
			// Each uploader keeps the file under app/streams/name, its path below webapps.
			assertArrayEquals(Files.readAllBytes(mp4), Files.readAllBytes(object(bucket, "or/streams/turned.mp4")));
		}
	}

	/**
	 * With no onOrientation tag the whole 2 s recording is one segment at its own 320x240.
	 */
	@Test
	public void aRecordingWithoutOrientationsIsOneUprightSegment() throws Exception {
		Path flv = recording("or", "plain.flv", 2);
		Red5Host.call("postprocess", OrientationPostProcessor.class.getName(), flv.toString());
		String probe = probe(flv.resolveSibling("plain.mp4"));
		assertTrue(probe, probe.contains("codec_name=h264\nwidth=320\nheight=240") && probe.contains("duration=2.0"));
		assertTrue(Files.exists(object("do-bucket", "or/streams/plain.mp4")));
	}

	/**
	 * An mp4 source would share its output's name, so its output is own_transcoded.mp4, while the
	 * .m4v source gets other.mp4 beside it; the timeout of 120 s bounds both runs.
	 */
	@Test(timeout = 120000)
	public void anMp4OrAnotherTypeOfSourceGetsAnOutputOfItsOwn() throws Exception {
		Path mp4 = recording("or", "own.mp4", 1);
		Path m4v = Files.copy(mp4, mp4.resolveSibling("other.m4v"));
		for (Path source : new Path[] { mp4, m4v }) {
			Red5Host.call("postprocess", OrientationPostProcessor.class.getName(), source.toString());
		}
		assertTrue(Files.size(mp4.resolveSibling("own_transcoded.mp4")) > 0);
		assertTrue(Files.size(mp4.resolveSibling("other.mp4")) > 0);
		assertTrue(Files.exists(object("do-bucket", "or/streams/other.mp4")));
	}

	@Test
	public void aSourceLockKeepsTwoRunsApart() throws Exception {
		Path flv = recording("or", "locked.flv", 1);
		// Made before the run, this lock holds the run back until it is deleted.
		Path lock = Files.createFile(flv.resolveSibling("locked.lock"));
		Thread run = new Thread(() -> {
			try {
				Red5Host.call("postprocess", OrientationPostProcessor.class.getName(), flv.toString());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		run.start();
		// After one second the run still waits and has written no output.
		run.join(1000);
		assertTrue(run.isAlive());
		assertFalse(Files.exists(flv.resolveSibling("locked.mp4")));
		Files.delete(lock);
		// Once the lock is deleted the run goes on, and it removes its own lock when done.
		run.join();
		assertTrue(Files.size(flv.resolveSibling("locked.mp4")) > 0);
		assertFalse(Files.exists(lock));
	}

	/**
	 * The processors are made and run here directly, not through Red5Host, with .m3u8 as output
	 * type; only the copy of the mp4 runs with codec copy, so its segments keep the source's H.264
	 * stream.
	 */
	@Test
	public void hlsIsWrittenBesideTheSourceAndNotUploaded() throws Exception {
		Path flv = recording("hls", "live.flv", 2);
		Path mp4 = recording("hls", "vod.mp4", 2);
		Path copy = Files.copy(mp4, mp4.resolveSibling("copy.mp4"));
		for (Path source : new Path[] { flv, mp4, copy }) {
			OrientationPostProcessor processor = new OrientationPostProcessor();
			processor.setOutputType(".m3u8");
			processor.setCodecCopy(source == copy);
			processor.init(source.toString());
			processor.run();
		}
		// the graph template names no segments, the plain ones name them <name>_000.ts
		assertTrue(Files.exists(flv.resolveSibling("live.m3u8")) && Files.exists(flv.resolveSibling("live0.ts")));
		String plain = new String(Files.readAllBytes(mp4.resolveSibling("vod.m3u8")));
		assertTrue(plain, plain.contains("vod_000.ts"));
		assertTrue(probe(mp4.resolveSibling("copy_000.ts")).contains("codec_name=h264"));
		for (String bucket : BUCKETS) {
			// HLS output stays beside the source, so no bucket holds the playlist.
			assertFalse(Files.exists(object(bucket, "hls/streams/live.m3u8")));
		}
	}

	/**
	 * Without the plug-in each run reports to the responder rather than throwing: one fault each
	 * with no path, with a missing ffmpeg and with /bin/false, which exits 1, and a result for the
	 * good run.
	 */
	@Test
	public void withoutThePluginTheDefaultsApplyAndFaultsReachTheResponder() throws Exception {
		Path flv = recording("noplugin", "rec.flv", 1);
		List<Object> results = new ArrayList<>(), faults = new ArrayList<>();
		IProcessResponder responder = new IProcessResponder() {
			public void onResult(Object result) {
				results.add(result);
			}

			public void onFault(Object fault) {
				faults.add(fault);
			}
		};
		IRed5Plugin plugin = Red5Host.plugin();
		PluginRegistry.unregister(plugin);
		try {
			// no file path
			OrientationPostProcessor processor = new OrientationPostProcessor();
			processor.setResponder(responder);
			processor.run();
			// a missing ffmpeg, then a failed run
			for (String ffmpeg : new String[] { "/nonexistent/ffmpeg", "/bin/false" }) {
				processor = new OrientationPostProcessor();
				processor.setResponder(responder);
				processor.setFfmpegPath(ffmpeg);
				processor.init(flv.toString());
				processor.run();
			}
			// The three failed runs above gave one fault each and no result.
			assertEquals(3, faults.size());
			// /usr/bin/ffmpeg and the default templates
			processor = new OrientationPostProcessor();
			processor.setResponder(responder);
			processor.init(flv.toString());
			processor.run();
			// The one result is the output path, rec.mp4 beside the source.
			assertEquals("[" + flv.resolveSibling("rec.mp4") + "]", results.toString());
			assertTrue(Files.size(flv.resolveSibling("rec.mp4")) > 0);
			assertFalse(Files.exists(object("do-bucket", "noplugin/streams/rec.mp4")));
			// libopenh264 in place of libx264, which Debian's ffmpeg doesn't have
			OrientationPostProcessor.setUseOpenH264(true);
			processor = new OrientationPostProcessor();
			processor.setResponder(responder);
			processor.init(flv.toString());
			processor.run();
			LinkedList<OrientationEvent> events = new LinkedList<>();
			events.add(new OrientationEvent(0, 0, 0, 0));
			// One event at 0 s with orientation 0 and no size gives one segment left unturned and
			// unscaled, and the line built from it must name libopenh264 as well.
			assertTrue(FilterComplexBuilder.orientVideoWithScaledTranspose(Paths.get("a.flv"), Paths.get("a.mp4"), 0, 0, events).toString().contains("-c:v libopenh264"));
			// The run with libopenh264 adds one fault, making four.
			assertEquals(4, faults.size());
		} finally {
			// The flag is static, so it is turned off again for the tests that follow, and the
			// plug-in is registered back whatever failed above.
			OrientationPostProcessor.setUseOpenH264(false);
			PluginRegistry.register(plugin);
		}
	}

}
