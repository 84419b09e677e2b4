package com.veldano.media.processor;

import com.veldano.plugin.IPluginService;
import com.veldano.util.ffmpeg.FilterComplex;
import com.veldano.util.ffmpeg.FilterComplexBuilder;
import com.veldano.util.ffmpeg.OrientationEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.lang3.SystemUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITag;
import org.red5.io.IoConstants;
import org.red5.io.amf.Input;
import org.red5.io.flv.impl.FLVReader;
import org.red5.io.object.DataTypes;
import org.red5.logging.Red5LoggerFactory;

/**
 * Post processor that re-orients and transcodes a recorded file using ffmpeg and hands the result to the uploaders.
 */
public class OrientationPostProcessor extends PostProcessorAdapter {

	// is openh264 requested
	private static boolean useOpenH264;

	/**
	 * Two placeholders, in this order: input path, then output path.
	 */
	public static final String DEFAULT_FFMPEG_TEMPLATE = "-y -i %s -c:a aac -b:a 128k -ar 44100 -c:v libx264 -pix_fmt yuv420p -preset veryslow -crf 22 %s";

	/**
	 * Placeholders: input arguments, filter graph, map label, output path. The single quotes are
	 * only honoured when the line goes through bash.
	 */
	public static final String DEFAULT_FFMPEG_FILTERCOMPLEX_TEMPLATE = "-y %s -filter_complex '%s' -map '%s' -c:a aac -b:a 128k -ar 44100 -c:v libx264 -pix_fmt yuv420p -preset veryslow -crf 22 %s";

	/**
	 * Three placeholders: input, segment base name, output. After formatting, "%%03d" becomes
	 * ffmpeg's "%03d", giving "rec_000.ts", "rec_001.ts" and so on.
	 */
	public static final String DEFAULT_FFMPEG_HLS_TEMPLATE = "-y -i %s -c:a aac -b:a 128k -ar 44100 -c:v libx264 -pix_fmt yuv420p -preset veryslow -crf 22 -hls_time 6 -hls_list_size 0 -f hls -hls_segment_filename '%s_%%03d.ts' %s";

	public static final String DEFAULT_FFMPEG_FILTERCOMPLEX_HLS_TEMPLATE = "-y %s -filter_complex '%s' -map '%s' -c:a aac -b:a 128k -ar 44100 -c:v libx264 -pix_fmt yuv420p -preset veryslow -crf 22 -hls_time 6 -hls_list_size 0 -f hls %s";

	public static final String DEFAULT_FFMPEG_HLS_CCOPY_TEMPLATE = "-y -i %s -c:a copy -c:v copy -hls_time 6 -hls_list_size 0 -f hls -hls_segment_filename '%s_%%03d.ts' %s";

	public static final String LIB_X264 = "libx264";
	
	public static final String LIB_OPENH264 = "libopenh264";
	
	private static final String TYPE_FLV = ".flv";
	
	public static final String TYPE_MP4 = ".mp4";
	
	public static final String TYPE_HLS = ".m3u8";
	
	public static final String TYPE_LOCK = ".lock";

	private IProcessResponder responder;

	private String ffmpegPath;

	private String ffmpegTemplate;

	private String ffmpegFilterComplexTemplate;

	private long maxTranscodingTime;

	private String outputType;

	private boolean useCodecCopy;

	public OrientationPostProcessor() {
		log = Red5LoggerFactory.getLogger(OrientationPostProcessor.class, "cloudstorage");

		// 300000 ms. On every run, configure() replaces this with the plugin's
		// "max.transcode.minutes" when a plugin is present.
		maxTranscodingTime = 1000 * 60 * 5; // 5 minutes

		// set initial output type
		outputType = TYPE_MP4;
	}

	public void run() {
		log.debug("run filePath: {}", filePath);
		try {
			if (filePath == null) {
				throw new Exception("No file path supplied");
			}
			configure();
			// Width and height stay 0 unless FLV metadata carries a "resolution". Any input not
			// ending in ".flv" keeps its own extension and skips the scan.
			int width = 0, height = 0;
			LinkedList<OrientationEvent> orientations = new LinkedList<>();
			// input 
			String inputType = filePath.endsWith(TYPE_FLV) ? TYPE_FLV : filePath.substring(filePath.lastIndexOf('.'));
			// if we have a flv, read through it and create our orientation events
			if (TYPE_FLV.equals(inputType)) {
				FLVReader reader = null;
				try {
					reader = new FLVReader(new File(filePath), false);
					int orientation = 0, lastOrientation = 0, vWidth = 0, vHeight = 0;
					double lastTimestamp = 0d;
					ITag tag = null;
					while (reader.hasMoreTags()) {
						tag = reader.readTag();
						if (tag == null) {
							continue;
						}
						byte tagType = tag.getDataType();
						// Tag timestamps are in milliseconds. 2500 becomes 2.5 seconds.
						double timestamp = tag.getTimestamp() / 1000d;
						switch (tagType) {
							case IoConstants.TYPE_VIDEO:
								// Video falls through to audio. The first audio or video tag seeds
								// an event with orientation 0 at its timestamp.
								if (orientations.isEmpty()) {
									OrientationEvent evt = new OrientationEvent(timestamp, orientation, vWidth, vHeight);
									orientations.add(evt);
								}
							case IoConstants.TYPE_AUDIO:
								if (orientations.isEmpty()) {
									OrientationEvent evt = new OrientationEvent(timestamp, orientation, vWidth, vHeight);
									orientations.add(evt);
								}
								break;
							case IoConstants.TYPE_METADATA:
								IoBuffer buf = tag.getBody();
								if (buf.hasRemaining()) {
									Input input = new Input(buf);
									byte dataType = input.readDataType();
									log.debug("Data type: {}", dataType);
									// string: the method name
									if (dataType == DataTypes.CORE_STRING) {
										String method = input.readString();
										log.debug("Method: {}", method);
										byte object = input.readDataType();
										// amf3 marker
										if (object == DataTypes.CORE_SWITCH) {
											log.debug("Switching to AMF3 decoding");
											input = new org.red5.io.amf3.Input(buf);
											((org.red5.io.amf3.Input) input).enforceAMF3();
											object = input.readDataType();
										}
										log.debug("Params type: {}", object);
										// map of parameters
										if (object == DataTypes.CORE_MAP) {
											// get the current orientation
											Map<Object, Object> params = (Map<Object, Object>) input.readMap();
											Object obj = params.get("orientation");
											if (obj != null) {
												if (obj instanceof String) {
													// A non-numeric string throws. The scan then stops,
													// and the closing duration step below is skipped.
													orientation = Integer.valueOf((String) obj);
												} else if (obj instanceof Number) {
													orientation = ((Number) obj).intValue();
												} else {
													orientation = (int) obj;
												}
												// check for resolution
												Object resolutionObj = params.get("resolution");
												if (resolutionObj != null && width == 0 && height == 0
														&& resolutionObj instanceof String) {
													// Expects "W,H". For example "640,480" gives width
													// 640 and height 480. Only the first resolution seen
													// is kept.
													String[] parts = ((String) resolutionObj).split(",");
													width = Integer.valueOf(parts[0]);
													height = Integer.valueOf(parts[1]);
												}
												// if the orientation differs, create an event
												if (lastOrientation != orientation) {
													// check for a previous orientation
													OrientationEvent last = orientations.peekLast();
													if (last != null) {
														// last's duration will be equal to the current tags timestamp
														// minus the last tags timestamp
														last.setDuration(timestamp - last.getTimestamp());
													}
													// get video orientation width, if any
													Object vWidthObj = params.get("v-width");
													if (vWidthObj != null) {
														if (vWidthObj instanceof String) {
															vWidth = Integer.valueOf((String) vWidthObj);
														} else if (vWidthObj instanceof Number) {
															vWidth = ((Number) vWidthObj).intValue();
														} else {
															vWidth = (int) vWidthObj;
														}
													}
													// get video orientation height, if any
													Object vHeightObj = params.get("v-height");
													if (vHeightObj != null) {
														if (vHeightObj instanceof String) {
															vHeight = Integer.valueOf((String) vHeightObj);
														} else if (vHeightObj instanceof Number) {
															vHeight = ((Number) vHeightObj).intValue();
														} else {
															vHeight = (int) vHeightObj;
														}
													}
													// Missing "v-width" or "v-height" keys keep the
													// previous values, starting from 0.
													OrientationEvent event = new OrientationEvent(timestamp, orientation, vWidth, vHeight);
													orientations.add(event);
													log.info("Orientation to {}", event);
													// update the lastOrientation
													lastOrientation = orientation;
													// update the last timestamp
													lastTimestamp = timestamp;
												}
											}
										}
									}

								}
								// Metadata tags never advance lastTimestamp.
								continue;
						}
						// set the last timestamp for non-metadata tags
						lastTimestamp = timestamp;
					}

					// set the duration of the last orientation event
					OrientationEvent last = orientations.peekLast();
					if (last != null) {
						// The last event runs to the last audio or video tag. An event at 10.0
						// with a final tag at 25.5 gets a duration of 15.5.
						last.setDuration(lastTimestamp - last.getTimestamp());
					}
				} catch (Exception e) {
					log.warn("Exception reading: {}", filePath, e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
			Path sourceFilePath = Paths.get(filePath);
			// output
			String outputFilePath = filePath.replace(inputType, outputType);
			// ffmpeg can't write over its input, so an mp4 source gets an output of its own
			if (outputFilePath.equals(filePath)) {
				outputFilePath = filePath.replace(inputType, "_transcoded" + outputType);
			}
			log.info("File - input: {} output: {}", filePath, outputFilePath);
			// lock based on file paths
			Path srcLockFilePath = Paths.get(filePath.replace(inputType, TYPE_LOCK));
			// set once this run holds the lock
			Path heldLockFilePath = null;
			// check for source lock
			if (Files.exists(srcLockFilePath)) {
				log.warn("Source is being processed elsewhere, waiting on lock for {}", filePath);
				// Polls every 100 ms with no time limit until the other run deletes its lock.
				while (Files.exists(srcLockFilePath)) {
					Thread.sleep(100L);
				}
			}
			try {
				String ffmpegCmdline = null;
				// if our orientations are not empty, re-orient
				if (!orientations.isEmpty()) {
					log.debug("Orientations: {}", orientations);
					// Any FLV with at least one audio or video tag reaches this branch. Other input
					// always uses the plain template.
					FilterComplex fc = FilterComplexBuilder.orientVideoWithScaledTranspose(sourceFilePath,
							Paths.get(outputFilePath), width, height, orientations);
					log.info("Filter complex: {}", fc);
					ffmpegCmdline = fc.toString();
				} else {
					String inputArg = sourceFilePath.toAbsolutePath().toString();
					String outputArg = Paths.get(outputFilePath).toAbsolutePath().toString();
					if (SystemUtils.IS_OS_LINUX) {
						inputArg = shellQuote(inputArg);
						outputArg = shellQuote(outputArg);
					}
					// check if we need to output hls with no filters
					if (TYPE_HLS.equals(outputType)) {
						// Example: "rec.flv" gives the segment base name "rec".
						String streamName = sourceFilePath.getFileName().toString().replace(inputType, "");
						if (SystemUtils.IS_OS_LINUX) {
							// the stream name is placed within single quotes by the template
							streamName = streamName.replace("'", "'\\''");
						}
						ffmpegCmdline = String.format(ffmpegTemplate, inputArg, streamName, outputArg);
						
					} else {
						// if our orientations dont exist, just re-encode the input
						ffmpegCmdline = String.format(ffmpegTemplate, inputArg, outputArg);
					}
				}

				if (ffmpegCmdline == null) {
					throw new Exception(String.format("FilterComplex creation failed for: %s", filePath));
				}

				// check for bash
				File bash = null;
				if (SystemUtils.IS_OS_LINUX) {
					bash = new File("/bin/bash");
					if (!bash.exists() || !bash.canExecute()) {
						throw new Exception("Shell not available");
					}
					log.debug("Bash was found and is executable");
				}

				// check that the file can be accessed and is executable
				File ffmpeg = new File(ffmpegPath);
				// Rejects a missing path, a non-executable path or a directory.
				if (!ffmpeg.exists() || !ffmpeg.canExecute() || ffmpeg.isDirectory()) {
					if (ffmpeg.isDirectory()) {
						throw new Exception(String.format("FFMpeg path is pointing at a directory, verify path: %s", ffmpegPath));
					} else {
						throw new Exception(String.format("FFMpeg not available, verify path: %s", ffmpegPath));
					}
				}
				log.debug("FFMpeg was found and is executable");

				// get the source file parent for the working directory
				File inFile = new File(filePath);
				String dir = inFile.getParent();
				log.debug("Work directory: {}", dir);
				File workDirectory = new File(dir);

				CommandLine cmdLine = null;
				if (SystemUtils.IS_OS_LINUX) {
					// bash -c lets the shell honour the quotes in the templates. Passing false
					// stops commons-exec from adding its own quoting around the line.
					cmdLine = new CommandLine(bash);
					cmdLine.addArgument("-c");
					cmdLine.addArgument(String.format("%s %s", ffmpeg.getAbsolutePath(), ffmpegCmdline), false);
				} else {
					cmdLine = new CommandLine(ffmpeg);
					// Here commons-exec splits the line on whitespace, so the Linux-only shell
					// quoting is not applied.
					cmdLine.addArguments(ffmpegCmdline);
				}

				log.info("Command line: {}", cmdLine.toString());

				ExecuteWatchdog watchdog = new ExecuteWatchdog(maxTranscodingTime);
				Executor executor = new DefaultExecutor();
				// set working directory to the source file's folder
				executor.setWorkingDirectory(workDirectory);
				executor.setWatchdog(watchdog);
				// create lock
				heldLockFilePath = Files.createFile(srcLockFilePath);
				// run it
				int exitValue = executor.execute(cmdLine);
				log.debug("Exit value: {}", exitValue);
				if (watchdog.killedProcess()) {
					log.warn("Watchdog killed the ffmpeg process");
				} else {
					log.debug("Process completed normally");
					// notify process complete
					if (responder != null) {
						// hls uploads are handled in VODFilePostProcessor
						if (TYPE_HLS.equals(outputType)) {
							log.info("Skipping internal upload of m3u8; handled in VODFilePostProcessor");
						} else {
							responder.onResult(outputFilePath);
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// remove our own lock
				if (heldLockFilePath != null) {
					Files.deleteIfExists(heldLockFilePath);
				}
			}

		} catch (Exception e) {
			// Every failure, including a missing path or missing tools, is reported to the
			// responder rather than thrown.
			log.warn("Transcoding process failed! Reason : {}", e.getCause(), e);
			if (responder != null) {
				responder.onFault(e);
			}
		}
	}

	@Override
	protected void configure() {
		super.configure();
		if (cloudPlugin != null) {
			if (ffmpegPath == null) {
				ffmpegPath = cloudPlugin.getProperty("ffmpeg.path", "ffmpeg");
				log.debug("FFMpeg path: {}", ffmpegPath);
			}
			// check the output type, mp4 expects a specific ffmpeg template
			if (outputType.equals(TYPE_MP4)) {
				ffmpegTemplate = cloudPlugin.getProperty("ffmpeg.template", DEFAULT_FFMPEG_TEMPLATE);
			} else {
				// if codec copy was set, then use the ccopy template
				if (useCodecCopy) {
					ffmpegTemplate = DEFAULT_FFMPEG_HLS_CCOPY_TEMPLATE;
				} else {
					ffmpegTemplate = DEFAULT_FFMPEG_HLS_TEMPLATE;
				}
			}
			// check for openh264 request
			if (useOpenH264) {
				// Plain text swap of the encoder name in the template.
				ffmpegTemplate = ffmpegTemplate.replace(LIB_X264, LIB_OPENH264);
			}
			// A leading "%s " is dropped, so the input and output placeholders come first.
			if (ffmpegTemplate.startsWith("%s ")) {
				ffmpegTemplate = ffmpegTemplate.substring(3);
			}
			// check the output type, mp4 expects a specific ffmpeg template
			if (outputType.equals(TYPE_MP4)) {
				ffmpegFilterComplexTemplate = cloudPlugin.getProperty("ffmpeg.filtercomplex.template", DEFAULT_FFMPEG_FILTERCOMPLEX_TEMPLATE);
			} else {
				ffmpegFilterComplexTemplate = DEFAULT_FFMPEG_FILTERCOMPLEX_HLS_TEMPLATE;
			}
			// check for openh264 request
			if (useOpenH264) {
				ffmpegFilterComplexTemplate = ffmpegFilterComplexTemplate.replace(LIB_X264, LIB_OPENH264);
			}
			// apply the filter complex template
			FilterComplex.setTemplate(ffmpegFilterComplexTemplate);

			// The property is in minutes. The default "5" gives 300000 ms. A non-numeric value
			// throws, which run() reports as a fault.
			maxTranscodingTime = TimeUnit.MILLISECONDS.convert(
					Long.valueOf(cloudPlugin.getProperty("max.transcode.minutes", "5")), TimeUnit.MINUTES);

			// allow transcode process to run indefinitely
			if (maxTranscodingTime == -60000) {
				log.debug("Infinite transcoding time has been requested");
				maxTranscodingTime = -1;
			} else {
				log.debug("Maximum transcode time: {} minutes",
						TimeUnit.MINUTES.convert(maxTranscodingTime, TimeUnit.MILLISECONDS));
			}

			// When a plugin is present, each configure() replaces any responder given through
			// setResponder.
			responder = new IProcessResponder() {

				@Override
				public void onResult(Object result) {
					String outputFilePath = result.toString();

					log.debug("doUpload: {}", outputFilePath);

					if (cloudPlugin != null) {

						// get the uploader services
						IPluginService s3svc = cloudPlugin.getService("S3Uploader");
						IPluginService gcsvc = cloudPlugin.getService("GStorageUploader");
						IPluginService dosvc = cloudPlugin.getService("DOUploader");

						// if there are no uploaders, return
						if (s3svc == null && gcsvc == null && dosvc == null) {
							log.debug("No uploaders available");
							return;
						}

						Path path = Paths.get(outputFilePath);
						// check that the file exists and can be read
						if (Files.isReadable(path) && path.toFile().length() > 0) {

							// extract the object key from the original path
							String objectKey = outputFilePath.replace(basePath, "");
							// check for webapps pattern
							int index = objectKey.indexOf("/webapps/");
							if (index >= 0) {
								// 9 is the length of "/webapps/". Example:
								// ".../webapps/live/streams/rec.mp4" becomes
								// "live/streams/rec.mp4", and the next step leaves "live/streams".
								objectKey = objectKey.substring(index + 9);
							}

							// remove the filename from the path
							objectKey = objectKey.replace('/' + path.getFileName().toString(), "");

							List<Path> list = new ArrayList<Path>(1);
							list.add(path);

							// if S3Uploader is enabled, upload the transcoded file
							if (s3svc != null) {
								s3svc.handleRequest(new Object[] {objectKey, list});
							} else {
								log.debug("S3Uploader is unavailable");
							}
							// if GStorageUploader is enabled, upload the transcoded file
							if (gcsvc != null) {
								gcsvc.handleRequest(new Object[] {objectKey, list});
							} else {
								log.debug("GStorageUploader is unavailable");
							}
							// if DOUploader is enabled, upload the transcoded file
							if (dosvc != null) {
								dosvc.handleRequest(new Object[] {objectKey, list});
							} else {
								log.debug("DOUploader is unavailable");
							}
						} else {
							log.warn("File was not readable or contained no data at {}", outputFilePath);
						}
					} else {
						log.debug("No cloudstorage plugin available");
					}

				}

				@Override
				public void onFault(Object fault) {
				}

			};

		} else {
			// set defaults, if values have not been initialized
			if (ffmpegPath == null) {
				// Without a plugin, no responder is created and the timeout keeps its current
				// value.
				ffmpegPath = "/usr/bin/ffmpeg";
			}
			// check the output type, mp4 expects a specific ffmpeg template
			if (outputType.equals(TYPE_MP4)) {
				if (ffmpegFilterComplexTemplate == null) {
					ffmpegFilterComplexTemplate = DEFAULT_FFMPEG_FILTERCOMPLEX_TEMPLATE;
				}
				if (ffmpegTemplate == null) {
					ffmpegTemplate = DEFAULT_FFMPEG_TEMPLATE;
				}
			} else {
				if (ffmpegFilterComplexTemplate == null) {
					ffmpegFilterComplexTemplate = DEFAULT_FFMPEG_FILTERCOMPLEX_HLS_TEMPLATE;
				}
				if (ffmpegTemplate == null) {
					// if codec copy was set, then use the ccopy template
					ffmpegTemplate = useCodecCopy ? DEFAULT_FFMPEG_HLS_CCOPY_TEMPLATE : DEFAULT_FFMPEG_HLS_TEMPLATE;
				}
			}
			// check for openh264 request
			if (useOpenH264) {
				ffmpegFilterComplexTemplate = ffmpegFilterComplexTemplate.replace(LIB_X264, LIB_OPENH264);
				ffmpegTemplate = ffmpegTemplate.replace(LIB_X264, LIB_OPENH264);
			}
			// apply the filter complex template
			FilterComplex.setTemplate(ffmpegFilterComplexTemplate);
		}
	}

	public static String shellQuote(String value) {
		// Example: it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	public void setFfmpegTemplate(String ffmpegTemplate) {
		this.ffmpegTemplate = ffmpegTemplate;
	}

	public void setFfmpegFilterComplexTemplate(String ffmpegFilterComplexTemplate) {
		this.ffmpegFilterComplexTemplate = ffmpegFilterComplexTemplate;
		// Also sets the static FilterComplex template shared by all instances.
		FilterComplex.setTemplate(ffmpegFilterComplexTemplate);
	}

	public void setMaxTranscodingTime(long maxTranscodingTime) {
		this.maxTranscodingTime = maxTranscodingTime;
	}

	public static void setUseOpenH264(boolean useOpenH264) {
		// Static, so it affects every instance. It is read on the next configure().
		OrientationPostProcessor.useOpenH264 = useOpenH264;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}	
	
	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public IProcessResponder getResponder() {
		return responder;
	}

	public void setResponder(IProcessResponder responder) {
		this.responder = responder;
	}
	
	public void setCodecCopy(boolean codecCopy) {
		this.useCodecCopy = codecCopy;
	}

}
