package com.veldano.util.ffmpeg;

import com.veldano.media.processor.OrientationPostProcessor;

import java.nio.file.Path;

/**
 * An ffmpeg argument line with a filter graph, made from a template whose four placeholders are,
 * in order: input arguments, filter graph, map label and output path. The line follows the ffmpeg
 * path and runs through bash, so the paths in it are single quoted.
 */
public class FilterComplex {

	// shared by every instance, set from the post processor's configuration
	private static String template = "-y %s -filter_complex '%s' -map '%s' %s";

	private final String inputArgs;

	private final String filterGraph;

	private final String mapLabel;

	private final Path output;

	FilterComplex(String inputArgs, String filterGraph, String mapLabel, Path output) {
		this.inputArgs = inputArgs;
		this.filterGraph = filterGraph;
		this.mapLabel = mapLabel;
		this.output = output;
	}

	public static void setTemplate(String template) {
		FilterComplex.template = template;
	}

	@Override
	public String toString() {
		return String.format(template, inputArgs, filterGraph, mapLabel, OrientationPostProcessor.shellQuote(output.toAbsolutePath().toString()));
	}

}
