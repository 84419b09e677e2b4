/*
 * Checks the ffmpeg argument string that FilterComplexBuilder.orientVideoWithScaledTranspose
 * builds from a list of orientation events. Each event becomes a trimmed, re-timed segment of the
 * source video, turned to match its orientation and, when a size is known, scaled and padded to
 * that size. Concat then joins the segments into [v], and the audio is mapped straight from the
 * source. Before each test the static template fixes the layout as input, graph, map label and
 * output.
 */
package com.veldano.util.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

public class FilterComplexBuilderTest {

	/**
	 * The apostrophe checks shell quoting: the expected text writes this path as
	 * '/rec/it'\''s.flv'.
	 */
	private static final Path SOURCE = Paths.get("/rec/it's.flv");

	private static final Path OUTPUT = Paths.get("/rec/it's.mp4");

	@Before
	public void template() {
		// setTemplate is static, so it is set again before each test in case another test changed
		// it.
		FilterComplex.setTemplate("-y %s -filter_complex '%s' -map '%s' %s");
	}

	private static OrientationEvent event(double timestamp, double duration, int orientation, int width, int height) {
		OrientationEvent event = new OrientationEvent(timestamp, orientation, width, height);
		event.setDuration(duration);
		return event;
	}

	@Test
	public void oneEventIsOneUprightSegmentWithTheAudioAndQuotedPaths() {
		LinkedList<OrientationEvent> events = new LinkedList<>();
		events.add(event(0, 3.5, 0, 0, 0));
		// With no resolution and a 0x0 event, no scale or pad step appears. The input part carries
		// -map '0:a?', which maps the source audio only if it exists.
		assertEquals("-y -i '/rec/it'\\''s.flv' -map '0:a?' -filter_complex '[0:v]trim=start=0.0:duration=3.5,setpts=PTS-STARTPTS[v0];[v0]concat=n=1:v=1:a=0[v]' -map '[v]' '/rec/it'\\''s.mp4'",
				FilterComplexBuilder.orientVideoWithScaledTranspose(SOURCE, OUTPUT, 0, 0, events).toString());
	}

	@Test
	public void eachOrientationTurnsItsSegmentAndAllAreScaledToTheResolution() {
		LinkedList<OrientationEvent> events = new LinkedList<>();
		events.add(event(0, 1, 0, 320, 240));
		events.add(event(1, 1, 90, 320, 240));
		events.add(event(2, 1, 180, 320, 240));
		events.add(event(3, 1, 270, 320, 240));
		// An orientation of -90 is expected to give transpose=2, the same as 270. A duration of 0
		// leaves out the trim's duration.
		events.add(event(4, 0, -90, 320, 240));
		String graph = FilterComplexBuilder.orientVideoWithScaledTranspose(SOURCE, OUTPUT, 640, 480, events).toString();
		// The video is scaled down inside the target size keeping its aspect ratio, padded with
		// the picture centred, and given square pixels.
		String fit = ",scale=640:480:force_original_aspect_ratio=decrease,pad=640:480:(ow-iw)/2:(oh-ih)/2,setsar=1";
		assertTrue(graph, graph.contains("[0:v]trim=start=0.0:duration=1.0,setpts=PTS-STARTPTS" + fit + "[v0];"));
		assertTrue(graph, graph.contains("[0:v]trim=start=1.0:duration=1.0,setpts=PTS-STARTPTS,transpose=1" + fit + "[v1];"));
		assertTrue(graph, graph.contains("[0:v]trim=start=2.0:duration=1.0,setpts=PTS-STARTPTS,hflip,vflip" + fit + "[v2];"));
		assertTrue(graph, graph.contains("[0:v]trim=start=3.0:duration=1.0,setpts=PTS-STARTPTS,transpose=2" + fit + "[v3];"));
		// the last segment has no duration and runs to the end
		assertTrue(graph, graph.contains("[0:v]trim=start=4.0,setpts=PTS-STARTPTS,transpose=2" + fit + "[v4];"));
		assertTrue(graph, graph.contains("[v0][v1][v2][v3][v4]concat=n=5:v=1:a=0[v]' -map '[v]'"));
	}

	@Test
	public void withoutResolutionTheFirstKnownVideoSizeIsUsed() {
		LinkedList<OrientationEvent> events = new LinkedList<>();
		events.add(event(0, 1, 0, 0, 0));
		// The first event's 0x0 is skipped, so 240x320 from the second event is expected even
		// though a later event is 320x240.
		events.add(event(1, 1, 90, 240, 320));
		events.add(event(2, 1, 0, 320, 240));
		String graph = FilterComplexBuilder.orientVideoWithScaledTranspose(SOURCE, OUTPUT, 0, 0, events).toString();
		assertTrue(graph, graph.contains("scale=240:320:force_original_aspect_ratio=decrease,pad=240:320:"));
		assertFalse(graph, graph.contains("320:240"));
	}

}
