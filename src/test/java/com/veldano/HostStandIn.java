package com.veldano;

import com.veldano.media.storage.CloudstoragePlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITag;
import org.red5.io.IoConstants;
import org.red5.io.amf.Output;
import org.red5.io.flv.impl.FLVReader;
import org.red5.io.flv.impl.FLVWriter;
import org.red5.io.flv.impl.Tag;

import stubs.Red5Host;
import stubs.StorageStandIn;

/**
 * Runs the plug-in as the README does: the storage stand-in, then the Red5 host stand-in, which
 * loads the plug-in through Red5's launcher with the settings in src/test/resources/conf.
 */
public class HostStandIn {

	public static final Path RED5_ROOT = Paths.get(System.getProperty("red5.root"));

	public static final Path STORAGE = RED5_ROOT.resolveSibling("test-storage");

	public static final Path WEBAPPS = RED5_ROOT.resolve("webapps");

	public static StorageStandIn storage;

	/**
	 * Starts both stand-ins, once for all tests.
	 */
	public static synchronized void start() throws Exception {
		if (storage == null) {
			delete(STORAGE);
			delete(RED5_ROOT);
			storage = new StorageStandIn(STORAGE, 19000, 19443);
			storage.createBucket("do-bucket", null);
			Files.createDirectories(RED5_ROOT.resolve("conf"));
			for (String xml : new String[] { "red5.xml", "red5-common.xml" }) {
				Files.copy(Paths.get("stubs/red5/conf", xml), RED5_ROOT.resolve("conf").resolve(xml), StandardCopyOption.REPLACE_EXISTING);
			}
			// the plug-in's jar: its manifest, with the classes on the test classpath
			Files.createDirectories(RED5_ROOT.resolve("plugins"));
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().putValue("Red5-Plugin-Main-Class", CloudstoragePlugin.class.getName());
			new JarOutputStream(Files.newOutputStream(RED5_ROOT.resolve("plugins/cloudstorage-plugin.jar")), manifest).close();
			Red5Host.start();
		}
	}

	/**
	 * Changes a setting of the running plug-in and gives back the one it had.
	 */
	public static String setting(String key, String value) {
		return (String) Red5Host.plugin().getProperties().setProperty(key, value);
	}

	public static Path object(String bucket, String key) {
		return STORAGE.resolve(bucket).resolve(key);
	}

	/**
	 * What the storage stand-in keeps of a bucket's or an object's content type, ACL, CORS and location.
	 */
	public static String meta(String bucket, String key) throws Exception {
		Path meta = key == null ? STORAGE.resolve(".meta").resolve(bucket + ".bucket") : STORAGE.resolve(".meta").resolve(bucket).resolve(key + ".meta");
		return new String(Files.readAllBytes(meta), StandardCharsets.UTF_8);
	}

	/**
	 * Records a few seconds of test picture and tone with ffmpeg into webapps/APP/streams/NAME.
	 */
	public static Path recording(String app, String name, int seconds) throws Exception {
		Path file = WEBAPPS.resolve(app).resolve("streams").resolve(name);
		Files.createDirectories(file.getParent());
		ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", String.valueOf(seconds), "-c:v", name.endsWith(".mp4") ? "libx264" : "flv1", "-c:a",
				name.endsWith(".mp4") ? "aac" : "mp3", file.toString());
		return file;
	}

	/**
	 * Copies an FLV's tags and adds, before the first tag at or after each given millisecond, a
	 * script-data tag "onOrientation" with the given parameters.
	 */
	public static Path withOrientations(Path source, String name, Map<Integer, Map<Object, Object>> orientations) throws Exception {
		Path target = source.resolveSibling(name);
		FLVReader reader = new FLVReader(source.toFile(), false);
		FLVWriter writer = new FLVWriter(target, false);
		writer.writeHeader();
		Iterator<Map.Entry<Integer, Map<Object, Object>>> next = new TreeMap<>(orientations).entrySet().iterator();
		Map.Entry<Integer, Map<Object, Object>> pending = next.next();
		while (reader.hasMoreTags()) {
			ITag tag = reader.readTag();
			while (pending != null && tag.getTimestamp() >= pending.getKey()) {
				IoBuffer body = IoBuffer.allocate(256).setAutoExpand(true);
				Output output = new Output(body);
				output.writeString("onOrientation");
				output.writeMap(pending.getValue());
				body.flip();
				writer.writeTag(new Tag(IoConstants.TYPE_METADATA, tag.getTimestamp(), body.limit(), body, 0));
				pending = next.hasNext() ? next.next() : null;
			}
			writer.writeTag(tag);
		}
		reader.close();
		writer.close();
		return target;
	}

	/**
	 * ffprobe's streams and format of a file, as "key=value" lines.
	 */
	public static String probe(Path file) throws Exception {
		Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height:format=duration", "-of", "default=nw=1", file.toString()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	public static void ffmpeg(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = "ffmpeg";
		command[1] = "-loglevel";
		command[2] = "error";
		System.arraycopy(args, 0, command, 3, args.length);
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("ffmpeg failed: " + String.join(" ", command));
		}
	}

	public static void delete(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

}
