package com.veldano.media.storage.s3;

import com.veldano.media.storage.CloudstoragePlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.ServiceUtils;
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
 * Maps a scope and stream name to a local file under basePath and keeps it in step with the S3
 * object of the same key. The object is fetched before playback and before an append, and left
 * alone for a normal recording.
 */
public class S3FilenameGenerator implements InitializingBean, IStreamFilenameGenerator {

	private static Logger log = Red5LoggerFactory.getLogger(S3FilenameGenerator.class, "cloudstorage");

	// basePath is a local file system path
	public static String basePath;

	// minimum age of local file before comparing against S3 file
    private int minAge = 10;

    // bucket name to use
    private String bucketName;
    
    private String accessKey, secretKey;

	/**
	 * AWS credentials
	 */
	private AWSCredentials awsCredentials;
    
	/**
	 * Lazy setup in generateFilename fills in only the values that were not injected.
	 */
	private AtomicBoolean configured = new AtomicBoolean(false);

	/**
	 * Credentials are built here only when both keys were injected. Otherwise the first
	 * generateFilename call builds them from plugin properties.
	 */
	public void afterPropertiesSet() throws Exception {
		if (accessKey != null && secretKey != null) {
	        awsCredentials = new AWSCredentials(accessKey, secretKey);
	        if (log.isDebugEnabled()) {
	        	log.debug("Credentials: {} files path: {}", awsCredentials.getLogString(), basePath);
	        }
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateFilename(IScope scope, String name, GenerationType type) {
		return generateFilename(scope, name, null, type);
	}

	/** {@inheritDoc} */
	@Override
	public String generateFilename(IScope scope, String name, String extension, GenerationType type) {
		log.debug("Get stream directory - scope: {} name: {} type: {}", new Object[] { scope.getName(), name, type.toString() });
		if (log.isTraceEnabled()) {
			log.trace("{}", scope);
		}
		if (!configured.get()) {
	        // get a ref to the plugin
	        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
			if (accessKey == null || secretKey == null || awsCredentials == null) {
		        accessKey = plugin.getProperty("aws.access.key");
		        secretKey = plugin.getProperty("aws.secret.access.key");
				// get credentials
				awsCredentials = new AWSCredentials(accessKey, secretKey);
			}
			if (bucketName == null) {
				bucketName = plugin.getProperty("aws.bucket.name");
			}
			if (basePath == null) {
				// basePath is joined to the key by plain concatenation below, so it needs a
				// trailing separator, for example "/tmp/" plus "live/streams/s1.flv".
				basePath = plugin.getProperty("streams.dir", "/tmp/");
			}
	        if (log.isDebugEnabled()) {
	        	log.debug("Credentials: {}", awsCredentials.getLogString());
	        	log.debug("Stream files path: {}", basePath);
	        }
	        configured.set(true);
		}
		// check for extension
		String objectKey = extension != null ? String.format("%s%s%s", getStreamDirectory(scope), name, extension) : String.format("%s%s", getStreamDirectory(scope), name);
		// Rejects names that leave basePath after normalization. In app "live", name "../../../x"
		// gives "live/streams/../../../x", which normalizes to "../x" and throws.
		if (!isRelativeKey(objectKey)) {
			log.warn("Stream name resolves outside of the base path: {}", name);
			throw new IllegalArgumentException("Invalid stream name: " + name);
		}
		String fullFilePath = String.format("%s%s", basePath, objectKey);	
		log.debug("objectKey: {} full path: {}", objectKey, fullFilePath);
		switch (type) {
			case PLAYBACK:
				// downloads the file from S3 -> local storage if it exists
				boolean useLocalFile = false;
				S3Service s3Service = null;
				try {
					// setup s3 service
					s3Service = new RestS3Service(awsCredentials);
					File file = new File(basePath, objectKey);
					if (file.exists()) {
						// get file mod time
						long lastModified = file.lastModified();
						// get the object details to determine if we have an up-to-date file or not
						StorageObject sobDetailsOnly = s3Service.getObjectDetails(bucketName, objectKey);
						// get last modified from the s3 obj
						long s3LastModified = sobDetailsOnly.getLastModifiedDate().getTime();
						// debug show modification dates
						log.debug("Last modified comparison for: {} local: {} s3: {}", objectKey, lastModified, s3LastModified);						
						// check obj last modified timestamp
						useLocalFile = Math.abs(lastModified - s3LastModified) <= TimeUnit.MILLISECONDS.convert(minAge, TimeUnit.MINUTES);
					}
					if (!useLocalFile) {
						log.debug("Attempting to get newer file from S3");
						// A failed lookup is caught below, leaving no local file, but the path is
						// still returned.
						S3Object sob = s3Service.getObject(bucketName, objectKey);
						if (sob != null) {
							// log the full path
							if (log.isDebugEnabled()) {
						        // create the s3 url
								String s3HttpPath = String.format("https://%s%s:443/%s", bucketName, ".s3.amazonaws.com", objectKey);
								log.debug("S3 path: {}", s3HttpPath);
							}
							// make sure all directories exist
							Files.createDirectories(Paths.get(file.getParent()));
							// save the file to disk 
							try (WritableByteChannel channel = Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
								// The whole object is read into memory, and any existing local file is
								// truncated before writing.
								channel.write(ByteBuffer.wrap(ServiceUtils.readInputStreamToBytes(sob.getDataInputStream())));
							}
						}
					} else {
						log.debug("Using local file");
					}
					file = null;
				} catch (Exception e) {
					log.warn("Error looking up media file: {}", name, e);
				} finally {
					shutdown(s3Service);
				}
				break;
			case APPEND:
				log.info("Append recording");
				// doAppend downloads only when no local file exists. An existing local file is
				// appended to as it is.
				doAppend(name, objectKey);
				break;
			case RECORD:
				IConnection conn = Red5.getConnectionLocal();
				// Append mode comes from the connection attribute "record.type". Off a connection
				// thread conn is null and a normal recording is made.
				if (conn != null && "append".equals(conn.getAttribute("record.type"))) {
					log.info("Append to previous recording");
					// S3 files need to be retrieved
					doAppend(name, objectKey);					
				} else {
					log.info("Regular recording");					
				}
				break;
		}
		log.debug("Generated filename: {}", fullFilePath);
		// Returned even when a download failed.
		return fullFilePath;
	}

	/**
	 * Returns whether the object key stays below the base path once resolved.
	 * 
	 * @param objectKey
	 * @return true if the key is relative and does not leave the base path
	 */
	private static boolean isRelativeKey(String objectKey) {
		try {
			Path key = Paths.get(objectKey).normalize();
			// A key that normalizes to empty, such as "a/..", is also rejected.
			return !key.isAbsolute() && !key.startsWith("..") && !key.toString().isEmpty();
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Handles appends to s3 tracked files
	 * 
	 * @param name
	 * @param objectKey
	 */
	private void doAppend(String name, String objectKey) {
		S3Service s3Service = null;
		try {
			File file = new File(basePath, objectKey);
			if (!file.exists()) {
				// setup s3 service
				s3Service = new RestS3Service(awsCredentials);
				log.debug("Attempting to get file from S3");
				S3Object sob = s3Service.getObject(bucketName, objectKey);
				if (sob != null) {
					// make sure all directories exist
					Files.createDirectories(Paths.get(file.getParent()));
					// save the file to disk 
					try (WritableByteChannel channel = Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
						channel.write(ByteBuffer.wrap(ServiceUtils.readInputStreamToBytes(sob.getDataInputStream())));
					}
				}									
			}
			file = null;
		} catch (Exception e) {
			log.warn("Error looking up media file: {}", name, e);
		} finally {
			shutdown(s3Service);
		}
	}

	/**
	 * Releases the connections of a service made for one call.
	 * 
	 * @param s3Service
	 */
	private static void shutdown(S3Service s3Service) {
		if (s3Service != null) {
			try {
				s3Service.shutdown();
			} catch (ServiceException e) {
				log.warn("Exception shutting down the S3 service", e);
			}
		}
	}
	
	/**
	 * Calculates the appropriate directory structure from the scope by walking up its parents.
	 * 
	 * @param scope
	 *            Scope
	 * @return Sub path builder - the mapping between local and S3 storage
	 */
	private String getStreamDirectory(IScope scope) {
		StringBuilder result = new StringBuilder();
		// the App scope is what we are searching for
		IScope app = ScopeUtils.findApplication(scope);
		log.debug("App name: {}", app.getName());
		// create a directory using the wapp name and streams dir
		String prefix = "streams/";
		// Each scope name below the app is prepended, so nested scopes a then b give
		// "<app>/streams/a/b/".
		while (scope != null && scope != app) {
			result.insert(0, scope.getName() + '/');
			log.debug("Path in scope loop: {}", result.toString());
			scope = scope.getParent();
		}
		// check for empty path because this can happen if the scope and app
		// are one and the same
		if (result.length() == 0) {
			// When the scope is the app itself, the key starts with the app name, for example
			// "live/streams/".
			return String.format("%s/%s", app.getName(), prefix);
		}
		log.debug("Path after scope loop: {}", result.toString());
		result.insert(0, prefix).insert(0, app.getName() + '/');
		log.debug("Path after append: {}", result.toString());
		return result.toString();
	}
	
	/**
	 * Return whether or not the given filename resolves to an absolute path.
	 *
	 * @return Boolean value indicating that we always use absolute files "true"
	 */
	public boolean resolvesToAbsolutePath() {
		// Callers use the returned filename as a full path instead of resolving it against the
		// scope.
		return true;
	}
	
	/**
	 * Writes the static field, so the last value set applies to every instance.
	 */
	public void setBasePath(String path) {
		log.debug("Set base path: {}", path);
		basePath = path;
	}

	/**
	 * Minutes, used in the playback timestamp comparison.
	 */
	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	/**
	 * @return the bucketName
	 */
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * @param bucketName the bucketName to set
	 */
	public void setBucketName(String bucketName) {
		log.debug("Setting bucket name: {}", bucketName);
		this.bucketName = bucketName;
	}

	/**
	 * @param accessKey the accessKey to set
	 */
	public void setAccessKey(String accessKey) {
		log.debug("Setting access key: {}", accessKey);
		this.accessKey = accessKey;
	}

	/**
	 * @param secretKey the secretKey to set
	 */
	public void setSecretKey(String secretKey) {
		log.debug("Setting secret key");
		this.secretKey = secretKey;
	}
	
}
