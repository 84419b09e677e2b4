package com.veldano.util.ffmpeg;

import com.veldano.media.processor.OrientationPostProcessor;

import java.nio.file.Path;
import java.util.LinkedList;

/**
 * Builds the ffmpeg filter graphs of the orientation post processor.
 * <p>
 * Each orientation event gives one video segment, trimmed from its timestamp for its duration (to
 * the end of the input when the duration is 0). The segment is turned upright by its orientation:
 * 90 clockwise with transpose=1, 270 or -90 counter-clockwise with transpose=2, 180 with a
 * horizontal and a vertical flip, 0 and any other value as is. Every segment is then scaled to fit
 * the output size, keeping its aspect ratio, and padded to it in the middle, so that all segments
 * have one size and concatenate. The output size is the width and height given (the "resolution"
 * metadata); where those are 0, the first v-width and v-height known from the events; where those are
 * unknown too, the segments are neither scaled nor padded, which only concatenates when they
 * share one size (a recording without orientation changes). The audio of the input is kept as
 * it is, when there is any.
 */
public class FilterComplexBuilder {

	// label of the concatenated video
	private static final String VIDEO_LABEL = "[v]";

	public static FilterComplex orientVideoWithScaledTranspose(Path source, Path output, int width, int height, LinkedList<OrientationEvent> orientations) {
		if (width <= 0 || height <= 0) {
			for (OrientationEvent event : orientations) {
				if (event.width > 0 && event.height > 0) {
					width = event.width;
					height = event.height;
					break;
				}
			}
		}
		StringBuilder graph = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		int index = 0;
		for (OrientationEvent event : orientations) {
			graph.append("[0:v]trim=start=").append(event.timestamp);
			if (event.duration > 0) {
				graph.append(":duration=").append(event.duration);
			}
			graph.append(",setpts=PTS-STARTPTS");
			switch (event.orientation) {
				case 90:
					graph.append(",transpose=1");
					break;
				case 270:
				case -90:
					graph.append(",transpose=2");
					break;
				case 180:
					graph.append(",hflip,vflip");
					break;
			}
			if (width > 0 && height > 0) {
				graph.append(String.format(",scale=%d:%d:force_original_aspect_ratio=decrease,pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1", width, height, width, height));
			}
			String label = "[v" + index++ + "]";
			graph.append(label).append(';');
			labels.append(label);
		}
		graph.append(labels).append("concat=n=").append(index).append(":v=1:a=0").append(VIDEO_LABEL);
		// -map is an output option, so the audio mapping may follow the input here
		String inputArgs = String.format("-i %s -map '0:a?'", OrientationPostProcessor.shellQuote(source.toAbsolutePath().toString()));
		return new FilterComplex(inputArgs, graph.toString(), VIDEO_LABEL, output);
	}

}
