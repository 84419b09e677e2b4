package com.veldano.media.storage.gstorage;

import com.veldano.media.storage.CloudstoragePlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.GSCredentials;
import org.jets3t.service.utils.ServiceUtils;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Used to return the file path for the stream. Requires IScope
 * to get the stream directory for the stream.
 */
public class GStorageFilenameGenerator implements InitializingBean, IStreamFilenameGenerator {

	private static Logger log = Red5LoggerFactory.getLogger(GStorageFilenameGenerator.class, "cloudstorage");
	/**
	 * Base path for stream files
	 */
	public static String basePath;
	
	/**
	 * Age difference in minutes used to determine if the local file is used
	 */
	private int minAge = 10;
	
	/**
	 * The bucket name
	 */
	private String bucketName;
	
	private String accessKey, secretKey;
	
	private GSCredentials gsCredentials;
	
	private AtomicBoolean configured = new AtomicBoolean(false);
	
    /** {@inheritDoc} */
	@Override
	public void afterPropertiesSet() throws Exception {
		if(accessKey != null && secretKey != null) {
			gsCredentials = new GSCredentials(accessKey, secretKey);
			if(log.isDebugEnabled()) {
	            log.debug("Credentials: {} files path: {}", gsCredentials.getLogString(), basePath);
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
        log.debug("Get stream directory - scope: {} name: {} type: {}", new Object[]{scope.getName(), name, type.toString()});
        if (log.isTraceEnabled()) {
            log.trace("{}", scope);
        }
        
        if(!configured.get()) {
	        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
	        // use plugin properties unless set on the generator
	    	if(accessKey == null || secretKey == null || gsCredentials == null) {
			    accessKey = plugin.getProperty("gs.access.key");
			    secretKey = plugin.getProperty("gs.secret.access.key");
			    gsCredentials = new GSCredentials(accessKey, secretKey);
	    	}
	    	// use plugin properties unless set on the generator
	    	if(bucketName == null) {
	    		bucketName = plugin.getProperty("gs.bucket.name");
	    	}
	        // use plugin properties unless set on the generator
	    	if(basePath == null) {
	    		basePath = plugin.getProperty("streams.dir", "/tmp/");
	    	}
	        if(log.isDebugEnabled()) {
	            log.debug("Credentials: {}", gsCredentials.getLogString());
	            log.debug("Stream files path: {}", basePath);
	        }
	        configured.set(true);
        }
        // build the quasi-path
        String objectKey = extension != null ? String.format("%s%s%s", getStreamDirectory(scope), name, extension) : String.format("%s%s", getStreamDirectory(scope), name);
        String fullFilePath = String.format("%s%s", basePath, objectKey);
        // make sure playback file is available locally
        if (type.equals(IStreamFilenameGenerator.GenerationType.PLAYBACK)) {
        	boolean useLocalFile = false;
        	GoogleStorageService gsService = null;
			try {
				gsService = new GoogleStorageService(gsCredentials);
				File file =  new File(basePath, objectKey);
				if(file.exists()) {
					long lastModified = file.lastModified();
					StorageObject sobDetailsOnly = gsService.getObjectDetails(bucketName, objectKey);
					long gsLastModified = sobDetailsOnly.getLastModifiedDate().getTime();
					log.debug("Last modified comparison for: {} local: {} gs: {}", new Object[] {objectKey, lastModified, gsLastModified});
					// Check if we need to update local version
					long gsDiff = Math.abs(lastModified - gsLastModified);
					boolean tooOld = gsDiff > TimeUnit.MILLISECONDS.convert(minAge, TimeUnit.MINUTES);
					useLocalFile = !tooOld;
				}
				// fetch the file if the local one is not used
				if(!useLocalFile) {
					log.debug("Attempting to get newer file from GStorage");
					GSObject sob = gsService.getObject(bucketName, objectKey);
					if(sob != null) {
						// create directory structure
						Files.createDirectories(Paths.get(file.getParent()));
			    	    try (WritableByteChannel channel = Files.newByteChannel(file.toPath(),
			    	            EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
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
				if (gsService != null) {
					try {
						gsService.shutdown();
					} catch (ServiceException e) {
						log.warn("Exception shutting down the storage service", e);
					}
				}
			}        	
        }
        log.debug("Generated filename: {}", fullFilePath);
        return fullFilePath;
	}

    /**
     * Generates the path to where stream files will be written based on scope.
     * 
     * @param scope the scope to base our path
     */
	private String getStreamDirectory(IScope scope) {
        final StringBuilder result = new StringBuilder();
        // search the scope
        IScope app = ScopeUtils.findApplication(scope);
        log.debug("App name: {}", app.getName());
        String prefix = "streams/";
        // search through parent scopes
        while (scope != null && scope != app) {
            result.insert(0, scope.getName() + '/');
            log.debug("Path in scope loop: {}", result.toString());
            scope = scope.getParent();
        }        
        if (result.length() == 0) {
        	// return stream for the app if nothing is in the scope
            return String.format("%s/%s", app.getName(), prefix);
        }
        log.debug("Path after scope loop: {}", result.toString());
        // append stream as the root dir, below the app as the uploads are
        result.insert(0, prefix).insert(0, app.getName() + '/');
        
        log.debug("Path after append: {}", result.toString());
        
        return result.toString();
    }

	/** {@inheritDoc} */
	@Override
	public boolean resolvesToAbsolutePath() {
		return true;
	}

    /**
     * Set the base path.
     * 
     * @param path
     */	
	public void setBasePath(String path) {
        log.debug("Set base path: {}", path);
		basePath = path;
	}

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
