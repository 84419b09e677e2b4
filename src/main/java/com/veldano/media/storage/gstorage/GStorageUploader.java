package com.veldano.media.storage.gstorage;

import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.GSCredentials;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

/**
 * Plugin service that uploads local files to a Google Storage bucket. The service and bucket are
 * set up on the first request that succeeds, and until then every request retries that setup.
 */
public class GStorageUploader extends PluginServiceAdapter {

    private static Logger log = Red5LoggerFactory.getLogger(GStorageUploader.class, "cloudstorage");

    /**
     * Static, so calling setValidateUpload on any instance changes validation for every instance
     * and for the static upload helpers.
     */
    private static boolean validateUpload;

    /**
     * Set only after the bucket ACL has been stored, so a failed setup leaves it false and the
     * next request tries again.
     */
    private AtomicBoolean configured = new AtomicBoolean(false);

    protected GoogleStorageService gsService;

    protected GSBucket gsBucket;

    protected GSAccessControlList bucketAcl;

    /**
     * Upload helper for scripts / etc.
     *
     * @param gsService
     * @param gsbucket
     *            Google storage bucket
     * @param basePath
     *            File base path
     * @param objectKey
     *            Storage key
     */
    public static void upload(GoogleStorageService gsService, GSBucket gsbucket, String basePath, String objectKey) {
        log.debug("Upload to google storage - bucketName: {} objectKey: {} basePath: {}", gsbucket.getName(),
                objectKey, basePath);
        // Failures are logged, not thrown, so callers cannot tell whether the upload happened.
        try {
            // check for file existence
            File file = new File(basePath, objectKey);
            // When the file is not under basePath, objectKey is tried as a path of its own, either
            // relative to the working directory or absolute.
            if (!file.exists()) {
                file = new File(objectKey);
            }
            if (file.exists()) {
                upload(gsService, gsbucket, Paths.get(file.toURI()), objectKey);
            } else {
                log.warn("File was not found");
            }
            file = null;
        } catch (Exception e) {
            log.warn("Error during upload", e);
        }
    }

    /**
     * Straight-forward upload to Google Storage.
     *
     * @param gsService
     * @param gsBucket
     *            Google storage bucket
     * @param path
     *            File path
     * @param objectKey
     *            Storage key
     * @return true once the bucket has the file
     */
    public static boolean upload(GoogleStorageService gsService, GSBucket gsBucket, Path path, String objectKey) {
        String bucketName = gsBucket.getName();
        log.debug("Upload to google storage - bucketName: {} objectKey: {} path: {}", bucketName, objectKey, path);
        try {
            // read / create bucket acl
            GSAccessControlList bucketAcl = gsBucket.getAcl();
            // set group read permission for everyone
            if (bucketAcl == null) {
                // Only a newly created ACL gets the all-users read grant here. An ACL already on
                // the bucket is used as returned.
                bucketAcl = new GSAccessControlList();
                bucketAcl.grantPermission(new AllUsersGrantee(), Permission.PERMISSION_READ);
            }
            // check for file existence
            File file = path.toFile();
            if (file.exists()) {
                // create an obj with access control list
                // the key is the name of the obj in the bucket, you may
                // need to prepend a path to the key if you want to stick
                // the file in a folder
                GSObject sob = new GSObject(objectKey);
                // set the input file
                sob.setDataInputFile(file);
                
                //set the content type
                if (objectKey.endsWith("flv")) {
                    // This matches on the key suffix only, with no dot required. A key ending in
                    // none of these gets no explicit content type.
                    sob.setContentType("video/x-flv");
                } else if (objectKey.endsWith("mp4")) {
                    sob.setContentType("video/mp4");
                } else if (objectKey.endsWith("m3u8")) {
                    sob.setContentType("application/x-mpegURL");
                } else if (objectKey.endsWith("ts")) {
                    sob.setContentType("video/MP2T");
                } else if (objectKey.endsWith("xml")) {
                    sob.setContentType("application/xml");
                }

                // set the acl
                sob.setAcl(bucketAcl);
                // set the bucket
                sob.setBucketName(bucketName);
                // set last modified date from input
                sob.setLastModifiedDate(new Date(file.lastModified()));
                log.debug("Pre-upload: {}", sob);
                // put the data
                sob = gsService.putObject(bucketName, sob);
                // log obj
                log.debug("Post-upload: {}", sob);
                // The MD5 from the put is compared with the one from a separate details request. A
                // mismatch is only logged, and the object is neither retried nor removed.
                if (validateUpload) {
                    // check hashes
                    String objHash = sob.getMd5HashAsHex();
                    StorageObject sobDetailsOnly = gsService.getObjectDetails(bucketName, objectKey);
                    String dlHash = sobDetailsOnly.getMd5HashAsHex();
                    log.debug("Validating upload start: {} check: {}", objHash, dlHash);
                    if (objHash != null && objHash.equals(dlHash)) {
                        log.debug("Upload is valid");
                    } else {
                        log.debug("Upload is NOT valid");
                    }
                }
                return true;
            } else {
                log.warn("File was not found");
            }
            file = null;
        } catch (Exception e) {
            log.warn("Error during upload", e);
        }
        return false;
    }

    @Override
    public boolean handleRequest(Object... args) {
        log.info("handleRequest: {}", Arrays.toString(args));

        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);

        if (!configured.get()) {
            // get credentials
            GSCredentials gsCredentials = new GSCredentials(plugin.getProperty("gs.access.key"), plugin.getProperty("gs.secret.access.key"));
            // get bucket name
            String bucketName = plugin.getProperty("gs.bucket.name");

            try {
                // setup storage service
                gsService = new GoogleStorageService(gsCredentials);
                // get or create the bucket
                gsBucket = (GSBucket) gsService.getOrCreateBucket(bucketName);
                // read / create bucket acl
                bucketAcl = gsBucket.getAcl();
                // Unlike the static helper, the read grant is added to an existing ACL as well as
                // to a new one.
                if (bucketAcl == null) {
                    bucketAcl = new GSAccessControlList();
                }
                // get all users target
                AllUsersGrantee allUsers = new AllUsersGrantee();
                // set group read permission for everyone
                bucketAcl.grantPermission(allUsers, Permission.PERMISSION_READ);
                // grant all users the ability to read bucket
                gsBucket.setAcl(bucketAcl);
                // store the acl on the bucket
                gsService.putBucketAcl(gsBucket);
                // Reached only when every call above succeeded.
                configured.set(true);
            } catch (ServiceException e) {
                log.warn("Google Storage bucket creation failed", e);
            }
        }

        if (configured.get()) {
            // args[0] is the target folder and args[1] a List<Path>. One leading slash is dropped
            // so keys do not start with "/".
            String path = (String) args[0];
            if (path.indexOf('/') == 0) {
                path = path.substring(1);
            }
            @SuppressWarnings("unchecked")
            List<Path> paths = (List<Path>) args[1];
            if (log.isDebugEnabled()) {
                log.debug("Files to upload: {}", paths);
            }
            boolean uploaded = true;
            for (Path filePath : paths) {
                // set key based on path provided and file name
                String objectKey = String.format("%s/%s", path, filePath.getFileName().toString());
                uploaded &= upload(gsService, gsBucket, filePath, objectKey);
            }
            // see if we are overriding crossdomain
            String crossdomain = plugin.getCrossdomainContent();
            // Written and uploaded on every request, after the media files, always to the bucket
            // root as "crossdomain.xml" whatever the temp file is called.
            if (crossdomain != null) {
                try {
                    // create crossdomain file
                    File xml = File.createTempFile("crossdomain", "xml");
                    // write its contents
                    try (BufferedWriter writer = Files.newBufferedWriter(xml.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        writer.write(crossdomain);
                    }
                    // upload the file
                    upload(gsService, gsBucket, xml.toPath(), "crossdomain.xml");
                    // the temporary file is not needed once uploaded
                    Files.deleteIfExists(xml.toPath());
                } catch (IOException ioe) {
                    log.warn("Exception writing temporary crossdomain file", ioe);
                }
            }
            // True when the bucket has every file.
            return uploaded;
        }
        // not configured
        log.info("Google storage is not configured for uploading");
        return false;
    }

    public void setValidateUpload(boolean validateUpload) {
        GStorageUploader.validateUpload = validateUpload;
    }

}
