package com.veldano.media.processor;

import com.veldano.plugin.IPluginService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.red5.logging.Red5LoggerFactory;

/**
 * Transcoder The ffmpeg binary can be controlled via the following properties.
 * 
 * ffmpeg.path=/usr/local/bin/ffmpeg ffmpeg.template=%s -y -report -async 1 -i %s -acodec aac -b:a 128k -ar 44100 -vcodec libopenh264
 * -pix_fmt yuv420p -profile:v baseline -level 3.0 %s
 * 
 * These values can be set within the plugin.
 */
public class TranscodePostProcessor extends PostProcessorAdapter {

    // default ffmpeg command
    public final static String DEFAULT_FFMPEG_TEMPLATE = "%s -y -report -async 1 -i %s -acodec aac -b:a 128k -ar 44100 -vcodec libopenh264 -pix_fmt yuv420p -profile:v baseline -level 3.0 %s";

    // path to ffmpeg
    private String ffmpegPath;

    // maximum amount of time the transcoder is allowed to run
    private long maxTranscodingTime;

    // used to control the ffmpeg commandline parameters
    private String ffmpegTemplate;

    public TranscodePostProcessor() {
        log = Red5LoggerFactory.getLogger(TranscodePostProcessor.class, "cloudstorage");
    }

    @Override
    public void run() {
        if (filePath != null) {
            // configure runs first because the ffmpeg path, template and time limit come from it.
            // Every ".flv" in the path is replaced, not only the extension.
            configure();
            // define the input and output paths
            // output will have the same root directory as the input but will have the base name of the input with an mp4 file extension
            String outputFilePath = filePath.replace(".flv", ".mp4");
            // /opt/red5/webapps/oflaTest/streams/_definst_/myrecording.flv
            log.debug("File - input: {} output: {}", filePath, outputFilePath);
            // handler for the process result, used to check the exit value and respond accordingly
            DefaultExecuteResultHandler resultHandler = null;
            // check for shell first
            File inFile = null, workDirectory = null;
            try {
                // The command runs through bash -c, so bash must exist and be executable before
                // ffmpeg is checked.
                File bash = new File("/bin/bash");
                if (!bash.exists() || !bash.canExecute()) {
                    throw new Exception("Shell not available");
                }
                log.debug("Bash was found and is executable");
                // The "ffmpeg" default is resolved by File relative to the JVM working directory,
                // not looked up on PATH.
                File ffmpeg = new File(ffmpegPath);
                // check for ffmpeg
                if (!ffmpeg.exists() || !ffmpeg.canExecute() || ffmpeg.isDirectory()) {
                    if (ffmpeg.isDirectory()) {
                        throw new Exception(String.format("FFMpeg path is pointing at a directory, verify path: %s", ffmpegPath));
                    } else {
                        throw new Exception(String.format("FFMpeg not available, verify path: %s", ffmpegPath));
                    }
                }
                log.debug("FFMpeg was found and is executable");
                // obtain an input file for the recording
                inFile = new File(filePath);
                // this will be the work directory
                String dir = inFile.getParent();
                log.debug("Work directory: {}", dir);
                // Only bare file names reach ffmpeg, so it must run in the recording's directory.
                workDirectory = new File(dir);
                // build the command line
                CommandLine cmdLine = new CommandLine(bash);
                cmdLine.addArgument("-c");
                // The template's three %s are the ffmpeg path, the input name and the output name,
                // in that order. Passing false turns off commons-exec quoting, so the formatted
                // string reaches bash as one argument, with the names quoted by shellQuote.
                cmdLine.addArgument(
                        String.format(ffmpegTemplate, ffmpeg.getAbsolutePath(), shellQuote(inFile.getName()), shellQuote(inFile.getName().replace(".flv", ".mp4"))), false);
                log.debug("Command line: {}", cmdLine.toString());
                // assuming that the transcoder will run the default time or less
                ExecuteWatchdog watchdog = new ExecuteWatchdog(maxTranscodingTime);
                Executor executor = new DefaultExecutor();
                // set the working directory and watchdog on the executor
                executor.setWorkingDirectory(workDirectory);
                executor.setWatchdog(watchdog);
                // create the result handler
                resultHandler = new DefaultExecuteResultHandler() {
                    @Override
                    public void onProcessComplete(int exitValue) {
                        log.debug("onProcessComplete for {} with code: {}", filePath, exitValue);
                        doUpload(outputFilePath);
                    }

                    @Override
                    public void onProcessFailed(ExecuteException e) {
                        // a failed or killed ffmpeg leaves no output worth uploading
                        log.warn("onProcessFailed for {}", filePath, e);
                    }
                };
                // run the ffmpeg command
                executor.execute(cmdLine, resultHandler);
                if (watchdog.killedProcess()) {
                    log.warn("Watchdog killed the ffmpeg process");
                } else {
                    log.debug("Process completed normally");
                }
            } catch (Exception e) {
                log.warn("Execution failed", e);
            } finally {
                inFile = null;
                workDirectory = null;
                // the exit value is only available once the process has finished
                if (resultHandler != null && resultHandler.hasResult()) {
                    int exitValue = resultHandler.getExitValue();
                    log.info("Transcoder exit value: {}", exitValue);
                }
            }
            log.info("Transcoder end");
        }
    }

    /**
     * Grab services / settings.
     */
    @Override
    protected void configure() {
        super.configure();
        if (ffmpegPath == null) {
            // The path is read only when none was set through setFfmpegPath. The template and time
            // limit are re-read on every call.
            ffmpegPath = cloudPlugin.getProperty("ffmpeg.path", "ffmpeg");
            log.debug("FFMpeg path: {}", ffmpegPath);
        }
        ffmpegTemplate = cloudPlugin.getProperty("ffmpeg.template", DEFAULT_FFMPEG_TEMPLATE);
        // time in milliseconds, permit infinite run of -1
        maxTranscodingTime = TimeUnit.MILLISECONDS.convert(Long.valueOf(cloudPlugin.getProperty("max.transcode.minutes", "5")), TimeUnit.MINUTES);
        // The default "5" gives 300000 ms. "-1" minutes gives -60000 ms, which is mapped to the
        // watchdog's -1. A non-numeric value throws NumberFormatException.
        if (maxTranscodingTime == -60000L) {
            log.debug("Infinite transcoding time has been requested");
            maxTranscodingTime = -1L;
        } else {
            log.debug("Maximum transcode time: {} minutes", TimeUnit.MINUTES.convert(maxTranscodingTime, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Perform uploads to the uploader services if applicable. NB - If there are no available uploaders, the transcode result is left in place.
     * 
     * @param outputFilePath path of the transcoded file
     */
    private void doUpload(String outputFilePath) {
        // grab the s3 uploader service from the plugin
        IPluginService s3svc = cloudPlugin.getService("S3Uploader");
        // grab the google uploader service from the plugin
        IPluginService gcsvc = cloudPlugin.getService("GStorageUploader");
        // grab the digital ocean uploader service from the plugin
        IPluginService dosvc = cloudPlugin.getService("DOUploader");
        // upload to the cloud
        if (s3svc != null || gcsvc != null || dosvc != null) {
            // check that there is a transcoder file to send
            Path path = Paths.get(outputFilePath);
            // The upload happens only when the mp4 exists, is readable and holds at least one
            // byte.
            if (Files.isReadable(path) && path.toFile().length() > 0) {
                // stripped of the base dir
                String objectKey = outputFilePath.replace(basePath, "");
                // The key is derived the same way as in S3UploaderPostProcessor, so
                // .../webapps/live/streams/rec.mp4 gives live/streams.
                int index = objectKey.indexOf("/webapps/");
                if (index >= 0) {
                    objectKey = objectKey.substring(index + 9);
                }
                // strip the filename from key
                objectKey = objectKey.replace('/' + path.getFileName().toString(), "");
                // storage container to push to
                List<Path> list = new ArrayList<>(1);
                list.add(path);
                // make requests
                if (s3svc != null) {
                    s3svc.handleRequest(objectKey, list);
                } else {
                    log.debug("S3Uploader is unavailable");
                }
                if (gcsvc != null) {
                    gcsvc.handleRequest(objectKey, list);
                } else {
                    log.debug("GStorageUploader is unavailable");
                }
                if (dosvc != null) {
                    dosvc.handleRequest(objectKey, list);
                } else {
                    log.debug("DOUploader is unavailable");
                }
            } else {
                log.warn("File was not readable or contained no data at {}", outputFilePath);
            }
        } else {
            log.debug("No uploaders available");
        }
    }
    
    /**
     * Wraps a value in single quotes for use as one word in a bash command string.
     * 
     * @param value the value to quote
     * @return the quoted value
     */
    private static String shellQuote(String value) {
        // Each ' becomes '\'' (close, escaped quote, reopen), so it's gives 'it'\''s' and bash
        // sees one word with no expansion.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Sets the path to ffmpeg.
     * 
     * @param ffmpegPath
     */
    public void setFfmpegPath(String ffmpegPath) {
        // A path set here before configure takes precedence over the ffmpeg.path property.
        this.ffmpegPath = ffmpegPath;
    }

}
