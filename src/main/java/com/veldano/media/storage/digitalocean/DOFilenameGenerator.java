/*
 * Maps a Red5 scope and stream name to a file path under a local base directory, laid out as
 * "<app>/streams/<nested scope names>/<name><extension>", and keeps that file in step with a
 * matching object in a DigitalOcean Spaces bucket through the S3 client. On the first call it
 * fills in any bucket, credential, region, endpoint or base path not set by a setter from the
 * plugin's properties. For playback it downloads the object unless a local copy exists whose
 * modification time is within minAge minutes of the bucket's. For append, or record with the
 * connection attribute set to append, it downloads only when no local copy exists. Each S3 client
 * is built for one call and shut down in finally.
 */
package com.veldano.media.storage.digitalocean;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.veldano.media.storage.CloudstoragePlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * IStreamFilenameGenerator which builds and maintains a local copy of
 * playback files from a DO s3 bucket for playback.
 */
public class DOFilenameGenerator implements InitializingBean, IStreamFilenameGenerator {

	private static Logger log = Red5LoggerFactory.getLogger(DOFilenameGenerator.class, "cloudstorage");

	/**
	 * Static, so every instance shares one base path, and setBasePath on any of them changes it
	 * for all.
	 */
	public static String basePath;

	// age in minutes used when comparing local and bucket modification times
	private int minAge = 10;

	private String bucketName;

	private String accessKey;

	private String secretKey;

	private String region;

	private String endpoint;

	/**
	 * Once true, later calls skip reading plugin properties, so values changed in the properties
	 * afterwards are not picked up.
	 */
	private AtomicBoolean configured = new AtomicBoolean(false);

	/**
	 * Only logs the injected credentials and base path; the plugin properties are read later, on
	 * the first filename request.
	 */
	public void afterPropertiesSet() throws Exception {
		if (accessKey != null && secretKey != null) {
			if (log.isDebugEnabled()) {
				log.debug("Credentials: {}:*** files path: {}", new Object[] { accessKey, basePath });
			}
		}
	}

	@Override
	public String generateFilename(IScope scope, String name, GenerationType type) {
		return generateFilename(scope, name, null, type);
	}

	@Override
	public String generateFilename(IScope scope, String name, String extension, GenerationType type) {
		log.debug("Get stream directory - scope: {} name: {} type: {}", scope.getName(), name, type.toString());
		if (log.isTraceEnabled()) {
			log.trace("{}", scope);
		}
		// Fields already set by setters are kept, and only null ones are filled from properties.
		if (!configured.get()) {		
			CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
			// If either key is missing, both are taken from the properties, so a setter-supplied
			// pair is never mixed with a property value.
			if (accessKey == null || secretKey == null) {
				accessKey = plugin.getProperty("do.access.key");
				secretKey = plugin.getProperty("do.secret.access.key");
			}
			if (bucketName == null) {			
				bucketName = plugin.getProperty("do.bucket.name");
			}
			if (basePath == null) {
				basePath = plugin.getProperty("streams.dir", "/tmp/");
			}
			if (region == null) {
				region = plugin.getProperty("do.bucket.location");
			}
			if (endpoint == null) {
				endpoint = plugin.getProperty("do.endpoint");
			}
			if (log.isDebugEnabled()) {
				log.debug("Credentials: {}:***", accessKey);
				log.debug("Stream files path: {}", basePath);
			}
			// now configured
			configured.set(true);
		}
		// use the given extension and name
		String objectKey = extension != null ? String.format("%s%s%s", getStreamDirectory(scope), name, extension) : String.format("%s%s", getStreamDirectory(scope), name);
		// basePath is joined without a separator, so it must end with one: "/tmp/" plus
		// "live/streams/clip.flv" gives "/tmp/live/streams/clip.flv".
		String fullFilePath = String.format("%s%s", basePath, objectKey);
		log.debug("objectKey: {} full path: {}", objectKey, fullFilePath);
		// A name such as "../../etc/x" normalizes to a path outside basePath, and the caller then
		// gets null instead of a path.
		if (!isInsideBasePath(fullFilePath)) {
			log.warn("Stream path is outside of the base path: {}", name);
			return null;
		}
		// do playback specific stream lookups and file creation
		switch (type) {
			case PLAYBACK:
				// always create a local copy
				boolean useLocalFile = false;
				// s3 impl
				AmazonS3 s3Service = null;
				try {
					// create an amazon s3 client for do spaces
					s3Service = AmazonS3ClientBuilder.standard()
							.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
							.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format("https://%s.%s", region, endpoint), region))
							.build();
					// check the last modified date range here (last 10m by default)
					File file = new File(basePath, objectKey);
					// When no local file exists, useLocalFile stays false and the object is always
					// fetched.
					if (file.exists()) {
						long lastModified = file.lastModified();
						ObjectMetadata objectMetadata = s3Service.getObjectMetadata(bucketName, objectKey);
						long s3LastModified = objectMetadata.getLastModified().getTime();
						log.debug("Last modified comparison for: {} local: {} s3: {}", new Object[] { objectKey, lastModified, s3LastModified });
						// With the default minAge of 10, the limit is 600000 ms, so a local file 5
						// minutes older or newer than the bucket object is reused. A gap of 11
						// minutes triggers a new download.
						useLocalFile = (Math.abs(lastModified - s3LastModified) <= TimeUnit.MILLISECONDS.convert(minAge, TimeUnit.MINUTES));
					}
					if (!useLocalFile) {
						log.debug("Attempting to get newer file from S3");
						// get the object
						S3Object sob = s3Service.getObject(bucketName, objectKey);
						if (sob != null) {
							if (log.isDebugEnabled()) {
								String s3HttpPath = String.format("https://%s.%s.%s:443/%s", bucketName, region, endpoint, objectKey);
								log.debug("S3 path: {}", s3HttpPath);								
							}
							// make directories if missing
							Files.createDirectories(Paths.get(file.getParent()));
							// create the file object
							try (WritableByteChannel channel = Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
								// read and write to file
								channel.write(ByteBuffer.wrap(IOUtils.toByteArray(sob.getObjectContent())));
							}
						}
					} else {
						log.debug("Using local file");
					}
					// clean up
					file = null;
				} catch (Exception e) {
					// Failures, including a missing bucket object, are only logged, and the full
					// path is still returned below.
					log.warn("Error looking up media file: {}", name, e);
				} finally {
					if (s3Service != null) {
						s3Service.shutdown();
					}
				}
				break;
			case RECORD:
				// check for connection
				IConnection conn = Red5.getConnectionLocal();
				if (conn != null) {
					if ("append".equals(conn.getAttribute("record.type"))) {
						log.info("Append to previous recording");
						doAppend(name, objectKey);
						break;
					}
				}
				log.info("Regular recording");
				break;
			case APPEND:
				log.info("Append recording");
				doAppend(name, objectKey);
				break;
		}
		// log the results
		log.debug("Generated filename: {}", fullFilePath);
		// Returned even when the download failed, so the file at this path may be missing or
		// stale.
		return fullFilePath;
	}

	/**
	 * Unlike playback, an existing local file is kept regardless of its age, and the bucket is
	 * contacted only when it is missing.
	 */
	private void doAppend(String name, String objectKey) {
		AmazonS3 s3Service = null;
		try {
			// see whether the file exists locally...
			File file = new File(basePath, objectKey);
			if (!file.exists()) {
				// ...if not then get off S3 and append
				// create an amazon s3 client for do spaces
				s3Service = AmazonS3ClientBuilder.standard()
						.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
						.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format("https://%s.%s", region, endpoint), region))
						.build();
				// get the object
				log.debug("Attempting to get file from S3");
				S3Object sob = s3Service.getObject(bucketName, objectKey);
				if (sob != null) {
					// make directories if missing
					Files.createDirectories(Paths.get(file.getParent()));
					// create the file object
					try (WritableByteChannel channel = Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
						// read and write to file
						channel.write(ByteBuffer.wrap(IOUtils.toByteArray(sob.getObjectContent())));
					}
				}
			}
			// clean up
			file = null;
		} catch (Exception e) {
			log.warn("Error looking up media file: {}", name, e);
		} finally {
			if (s3Service != null) {
				s3Service.shutdown();
			}
		}
	}

	/**
	 * Both paths are made absolute and normalized before comparison, and startsWith compares whole
	 * name elements, so "/tmpx/a" is not inside "/tmp".
	 */
	private static boolean isInsideBasePath(String fullFilePath) {
		Path base = Paths.get(basePath).toAbsolutePath().normalize();
		Path target = Paths.get(fullFilePath).toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	private String getStreamDirectory(IScope scope) {
		StringBuilder result = new StringBuilder();
		IScope app = ScopeUtils.findApplication(scope);
		log.debug("App name: {}", app.getName());
		String prefix = "streams/";
		// Walks from the given scope up to the application, prepending each name. For scope "sub"
		// under "room1" under app "live", the loop builds "room1/sub/".
		while (scope != null && scope != app) {
			result.insert(0, scope.getName() + '/');
			log.debug("Path in scope loop: {}", result.toString());
			scope = scope.getParent();
		}
		if (result.length() == 0) {
			// Application-level scopes get "<app>/streams/". Nested scopes get "<app>/streams/"
			// plus their names, as their recordings are uploaded.
			return String.format("%s/%s", app.getName(), prefix);
		}
		log.debug("Path after scope loop: {}", result.toString());
		// Continuing the example, prefixes give "live/streams/room1/sub/".
		result.insert(0, prefix).insert(0, app.getName() + '/');
		log.debug("Path after append: {}", result.toString());
		return result.toString();
	}

	@Override
	public boolean resolvesToAbsolutePath() {
		return true;
	}

	public void setBasePath(String path) {
		log.debug("Set base path: {}", path);
		basePath = path;
	}

	/**
	 * minAge is in minutes; 0 reuses a local file only when its time matches the bucket's to the
	 * millisecond.
	 */
	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		log.debug("Setting bucket name: {}", bucketName);
		this.bucketName = bucketName;
	}

	public void setAccessKey(String accessKey) {
		log.debug("Setting access key: {}", accessKey);
		this.accessKey = accessKey;
	}

	public void setSecretKey(String secretKey) {
		log.debug("Setting secret key");
		this.secretKey = secretKey;
	}

}
