/*
 * Lists objects in a Google Cloud Storage bucket whose keys start with a given path and whose
 * extensions match requested media types, returning them as public HTTPS URL resources. The first
 * call configures the bucket through jets3t: it gets or creates it, grants read to all users and
 * sets a GET/HEAD CORS rule, keeping the service and bucket in fields for later calls. If setup
 * fails before the ACL is stored, configured stays false, an empty list is returned and the next
 * call tries again.
 */
package com.veldano.media.storage.gstorage;

import com.veldano.media.MediaFile;
import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jets3t.service.acl.Permission;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.CORSConfiguration;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.security.GSCredentials;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Retrieves collections of resources from google storage bucket.
 * 
 */
public class GStorageBucketLister extends PluginServiceAdapter {

	private static Logger log = Red5LoggerFactory.getLogger(GStorageBucketLister.class, "cloudstorage");
	
	/**
	 * Set after the ACL is stored but before CORS, so a CORS failure does not cause setup to be
	 * repeated.
	 */
	private AtomicBoolean configured = new AtomicBoolean(false);
	
	protected GoogleStorageService gsService;
	
	protected GSBucket gsBucket;
	
	protected GSAccessControlList bucketAcl;
	
    /** {@inheritDoc} */
    @Override
	public List<Resource> handleResourceRequest(Object... args) {
        log.info("handleRequest: {}", Arrays.toString(args));
        // our list of resources
        List<Resource> resources = new ArrayList<>();
        
        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
        
    	// When true, each match is also checked with res.exists() and dropped if that reports
    	// false.
    	boolean validateURL = Boolean.valueOf(plugin.getProperty("validate.url", "false"));
    	
    	if(!configured.get()) {
			// create the gs service
	        GSCredentials gsCredentials = new GSCredentials(plugin.getProperty("gs.access.key"), plugin.getProperty("gs.secret.access.key"));
	        // bucket name
	        String bucketName = plugin.getProperty("gs.bucket.name");
	        try {
	            gsService = new GoogleStorageService(gsCredentials);
	            // create / get the bucket
	            gsBucket = (GSBucket) gsService.getOrCreateBucket(bucketName);
	            // set acl for upload
	            bucketAcl = gsBucket.getAcl();
	            // A bucket with no ACL gets a new empty one so the all-users read grant can still
	            // be added.
	            if (bucketAcl == null) {
	                bucketAcl = new GSAccessControlList();
	            }
        		// grant everyone permission to look at the bucket and files
    			AllUsersGrantee allUsers = new AllUsersGrantee();
	            bucketAcl.grantPermission(allUsers, Permission.PERMISSION_READ);
	            gsBucket.setAcl(bucketAcl);
	            // put it back on the bucket
	            gsService.putBucketAcl(gsBucket);
	            configured.set(true);
	        	// set the bucket CORS configuration
	        	CORSConfiguration conf = new CORSConfiguration();
	        	conf.setFormat(CORSConfiguration.Format.GoogleStorage);
	        	HashSet<String> allowedHeaders = new HashSet<String>();
	        	allowedHeaders.add("Content-Type");
	        	conf.newCORSRule("*", EnumSet.of(CORSConfiguration.AllowedMethod.GET, CORSConfiguration.AllowedMethod.HEAD), allowedHeaders);
	        	if(log.isDebugEnabled()) {
	        		log.debug("CORS: {}", conf.toXml());
	        	}
	        	gsService.setBucketCORSConfiguration(bucketName, conf);
	        } catch (Exception e) {
	            log.warn("Google Storage bucket creation failed", e);
	        }
	    	
    	}

    	if(configured.get()) {
	        String bucketName = gsBucket.getName();
	        	        		
    		// args must hold the prefix path and at least one type; args[1] decides the form: if
    		// it is a MediaFile every following arg is cast to MediaFile, otherwise each is read
    		// as an extension or type name.
    		String path = (String) args[0];
    		Set<MediaFile> types = new HashSet<>();
    		// check arg 1 for a media file
    		if(args[1] instanceof MediaFile) {
    			// gather the file types
    			for(int i=1; i<args.length; i++) {
    				types.add((MediaFile) args[i]);
    			}
    		} else {
        		// check arg 1 for a string ext or file type
        		String extOrType = (String) args[1];
        		log.debug("Path: {} extension or type: {}", path, extOrType);
        		MediaFile mf = null;
    			if(extOrType.contains(".")) {
    				// A value containing a dot is treated as a file name or extension: "clip.mp4"
    				// gives ".mp4", looked up by extension; otherwise it is looked up as a type
    				// name.
    				mf = MediaFile.getByExtension(extOrType.substring(extOrType.lastIndexOf('.')));
    				types.add(mf);
    			} else {
    				mf = MediaFile.getByType(extOrType);
    				types.add(mf);
    			}
    			// check for  more if there are more
    			if(args.length > 2) {
    				// add more extensions
    				String arg;
    	    		for(int argIndex=2; argIndex<args.length; argIndex++) {
    	    			arg = args[argIndex].toString();
    	    			if(arg.contains(".")) {
    	    				types.add(MediaFile.getByExtension(arg.substring(arg.lastIndexOf('.'))));
    	    			} else {
    	    				types.add(MediaFile.getByType(arg));
    	    			}
    	    		}   				
    			}
    		}
    		// create an enum set from the set
    		EnumSet<MediaFile> searchTypes = EnumSet.copyOf(types);
    		long startTime = System.currentTimeMillis();
            try { 
                // filter objects with the prefix
                GSObject[] filteredObjects = gsService.listObjects(bucketName, path, null);
    			String objectKey;
    			for (GSObject sob : filteredObjects) {
                    objectKey = sob.getKey();
                    log.debug("Checking: {}", objectKey);
					// check if it matches the requested types
	            	if(objectKey.contains(".")) {
	            		MediaFile mf = MediaFile.getByExtension(objectKey.substring(objectKey.lastIndexOf('.')));
	            		if(searchTypes.contains(mf)) {
	            			log.debug("Found: {}", objectKey);
	            			// create a remote resource for the discovered entry
	            			final UrlResource res = new UrlResource(String.format("https://storage.googleapis.com/%s/%s", bucketName, objectKey));
	            			if(objectKey.startsWith(path)) {
	            				if(!validateURL || res.exists()) {
		    						resources.add(res);						
		            			} 
							} else {
								log.warn("Resource doesnt match path requested: {} {}", path, objectKey);
							}       				
	            		} else {
	            			log.debug("Key {} was not in search types: {}", objectKey, searchTypes);
	            		}
	            	}
                }
            } catch (Exception e) {
                // A listing failure is logged, and the matches gathered before it are still
                // returned, with the timing logged either way.
                log.warn("GStorage bucket list failed", e);
            } finally {
            	// print time it took
				log.info("Found: {} matches in {} ms", resources.size(), (System.currentTimeMillis() - startTime));
            }
    	}

        return resources;
	}
	
}
