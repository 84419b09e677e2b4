package com.veldano.util.ffmpeg;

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

	/**
	 * Wraps a value in single quotes for use as one word in a bash command string.
	 */
	static String shellQuote(String value) {
		// Each ' becomes '\'' (close, escaped quote, reopen).
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public String toString() {
		return String.format(template, inputArgs, filterGraph, mapLabel, shellQuote(output.toAbsolutePath().toString()));
	}

}
