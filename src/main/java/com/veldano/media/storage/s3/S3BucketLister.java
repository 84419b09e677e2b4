/*
 * Lists the objects in an S3 bucket under a requested key prefix and returns URL resources for
 * those whose file extension maps to one of the requested media types. handleResourceRequest reads
 * the credentials, the bucket name and the validate.url flag from the cloud storage plugin in the
 * plugin registry. It builds a set of MediaFile types from its arguments, then lists the bucket
 * and filters the keys. A new S3 service is made for each call and is shut down in the finally
 * block once listing starts. Listing errors are logged, and the matches collected so far are
 * returned.
 */
package com.veldano.media.storage.s3;

import com.veldano.media.MediaFile;
import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class S3BucketLister extends PluginServiceAdapter {
    
    private static Logger log = Red5LoggerFactory.getLogger(S3BucketLister.class, "cloudstorage");

    /**
     * args[0] is the key prefix; the later arguments are either MediaFile values or strings read
     * as an extension (when they contain a dot) or as a type name.
     */
    @Override
    public List<Resource> handleResourceRequest(Object... args) {
        log.info("handleRequest: {}", Arrays.toString(args));
        List<Resource> resources = new ArrayList<>();
        // get a ref to the plugin
        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
        // Boolean.valueOf yields true only for "true" in any case, so any other value adds matches
        // without checking that they exist.
        boolean validateURL = Boolean.valueOf(plugin.getProperty("validate.url", "false"));
        // get credentials
        AWSCredentials awsCredentials = new AWSCredentials(plugin.getProperty("aws.access.key"), plugin.getProperty("aws.secret.access.key"));
        // setup s3 service
        S3Service s3Service = new RestS3Service(awsCredentials);
        // get bucket name
        String bucketName = plugin.getProperty("aws.bucket.name");
        // extract args
        String path = (String) args[0];
        // get the suffixes
        Set<MediaFile> types = new HashSet<>();
        // is this list of mediafile?
        if (args[1] instanceof MediaFile) {
            // When args[1] is a MediaFile, every later argument must be a MediaFile as well, since
            // each one is cast.
            for (int i = 1; i < args.length; i++) {
                types.add((MediaFile) args[i]);
            }
        } else {
            // try as extensions / types
            String extOrType = (String) args[1];
            log.debug("Path: {} extension or type: {}", path, extOrType);
            // For "clip.flv" the substring from the last dot, ".flv" with its dot, goes to
            // getByExtension; a plain "flv" goes to getByType instead.
            MediaFile mf = extOrType.contains(".") ? MediaFile.getByExtension(extOrType.substring(extOrType.lastIndexOf('.'))) : MediaFile.getByType(extOrType);
            types.add(mf);
            // could be additional entries
            if (args.length > 2) {
                for (int i = 2; i < args.length; i++) {
                    String arg = args[i].toString();
                    // Further entries that contain a dot are cut at their last dot too.
                    mf = arg.contains(".") ? MediaFile.getByExtension(arg.substring(arg.lastIndexOf('.'))) : MediaFile.getByType(arg);
                    types.add(mf);
                }
            }
        }
        EnumSet<MediaFile> searchTypes = EnumSet.copyOf(types);
        // keep track of time
        long startTime = System.currentTimeMillis();
        try {
            // Get objects that match the search pattern (in this case a folder name) by
            // leaving a null search pattern it would return all objects in the bucket
            S3Object[] filteredObjects = s3Service.listObjects(bucketName, path, null);
            // Keys without a dot are skipped without logging, because they give no extension to
            // match.
            for (S3Object sob : filteredObjects) {
                String objectKey = sob.getKey();
                log.debug("Checking: {}", objectKey);
                if (objectKey.contains(".")) {
                    // get media file type by file extension
                    MediaFile mf = MediaFile.getByExtension(objectKey.substring(objectKey.lastIndexOf('.')));
                    // add matches
                    if (searchTypes.contains(mf)) {
                        log.debug("Found: {}", objectKey);
                        UrlResource res = new UrlResource(String.format("https://%s%s/%s", bucketName, ".s3.amazonaws.com", objectKey));
                        // RE check the path just to be sure
                        if (objectKey.startsWith(path)) {
                            // exists() on an http URL resource makes a network request, so
                            // validation costs one round trip for each matching key.
                            if (validateURL) {
                                if (res.exists()) {
                                    resources.add(res);
                                }
                            } else {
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
            log.warn("S3 bucket list failed", e);
        } finally {
            try {
                s3Service.shutdown();
            } catch (ServiceException e) {
                log.warn("Exception shutting down the S3 service", e);
            }
            // This runs after shutdown, so the reported time covers listing, filtering and
            // shutting down the service.
            log.info("Found: {} matches in {} ms", resources.size(), (System.currentTimeMillis() - startTime));
        }
        return resources;
    }

}
