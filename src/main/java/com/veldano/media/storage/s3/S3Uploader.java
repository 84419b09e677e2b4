package com.veldano.media.storage.s3;

import com.veldano.media.MediaFile;
import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.CORSConfiguration;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

/**
 * S3 uploader.
 */
public class S3Uploader extends PluginServiceAdapter {

	/**
	 * Logger
	 */
	private static Logger log = Red5LoggerFactory.getLogger(S3Uploader.class, "cloudstorage");

	/**
	 * Internal flag to validate upload
	 */
	private static boolean validateUpload;

	/**
	 * Amazon S3 REST client that is used to perform uploads
	 */
	protected S3Service s3Service;

	/**
	 * Amazon S3 bucket to upload files to
	 */
	protected S3Bucket s3Bucket;

	/**
	 * Maximum exception retries when putting an object
	 */
	private static int maximumRetries = 10;

	/**
	 * Associated custom stream name before performing upload.
	 * 
	 * @param streamName of source content
	 * @param customName to apply
	 */
	@Override
	public boolean uploadWithCustomName(String webappScope, String streamName, String customName, String storagePath) {
		// kick off the rename, it spits back a list of files renamed
		List<Path> filesToUpload = renameFiles(webappScope, streamName, customName);
		// handle the upload
		if (!filesToUpload.isEmpty()) {
			// if we have anything
			return handleRequest(storagePath, filesToUpload);
		}
		// False when no file matched the stream name, so nothing was uploaded.
		return false;
	}
		
	/**
	 * Renames all related files to custom name:
	 * 	1. FLV
	 * 	2. M3u8 
	 * 	3. All .ts segments
	 * 
	 * @param streamName
	 * @param customName
	 */
	private static List<Path> renameFiles(String webappScope, String streamName, String customName) {

		List<Path> paths = null;

		log.debug("Rename video files - original name: {} custom name: {}", streamName, customName);

		// FIXME: Get rid of this cast to since we don't actually have
		// this plug-in unless it's enabler
		CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
		// streams.dir is concatenated without a separator, so it must end with one. "/data/" plus
		// "live" gives "/data/live/streams/".
		String basePath = String.format("%s%s/streams/", plugin.getProperty("streams.dir"), webappScope);

		File folder = new File(basePath);
		Path baseDir = folder.toPath().toAbsolutePath().normalize();

		File[] listOfFiles = folder.listFiles(); 
		// missing or unreadable folder yields no files
		if (listOfFiles == null) {
			listOfFiles = new File[0];
		}

		paths = new ArrayList<>();
		for (int i = 0; i < listOfFiles.length; i++) 
		{

			String fileName = listOfFiles[i].getName();
			//find ts file name
			//test_05_02569.ts
			//retreive_05_getIndex(_)+1
			int indexBeginning = fileName.indexOf(streamName+"_") + (streamName+"_").length();
			int indexEnd = fileName.lastIndexOf(".ts");
			String index = null;
			// only this stream's segments, not those of a name that ends with it
			if (fileName.startsWith(streamName+"_") && indexEnd >= 0) {
				index = fileName.substring(indexBeginning, indexEnd);
			}
			boolean isFlv = false; 
			boolean isM3u8 = false;
			if(listOfFiles[i].isFile() && ((isFlv = fileName.equals(streamName+".flv")) ||//get flv
					(isM3u8 = fileName.equals(streamName+".m3u8")) || //get main index file
					(index != null && isNumeric(index)))){
				String ext = ".ts";
				String finalName = null;
				if(isFlv){
					ext = ".flv";
					finalName = String.format("%s/%s%s", basePath, customName, ext);
				}else if(isM3u8){
					ext = ".m3u8";
					finalName = String.format("%s/%s%s", basePath, customName, ext);
				}else{
					finalName = String.format("%s/%s_%s%s", basePath, customName, index, ext);
				}
				File renamedFile = new File(finalName);
				// A customName containing "../" or a separator could point outside the streams
				// folder. Such files are skipped, so they are neither renamed nor uploaded.
				if (!renamedFile.toPath().toAbsolutePath().normalize().startsWith(baseDir)) {
					log.warn("Rename target is outside of the streams folder: {}", finalName);
					continue;
				}
				if (!listOfFiles[i].renameTo(renamedFile)) {
					log.warn("Rename failed for: {}", listOfFiles[i]);
					continue;
				}
				paths.add(renamedFile.toPath());
			}
		}
		// This runs after the loop, so it reads the playlist at its new path.
		paths.forEach(path -> {
			if(path.toString().contains(".m3u8")){
                Charset charset = StandardCharsets.UTF_8;
                try {
    				String content = new String(Files.readAllBytes(path), charset);
                    // Playlist entries name segments as streamName_N.ts. After the segments are
                    // renamed, the playlist must follow or it points at missing files. Every
                    // occurrence of the prefix is replaced.
                    content = content.replace(streamName+"_", customName+"_");
                    Files.write(path, content.getBytes(charset));
                } catch (Exception e) {
					log.warn("Exception during m3u8 update", e);
				}
			}
		});

		return paths;
	}
	
	/**
	 * Check if string is numeric
	 * @param str
	 * @return true or false
	 */
	private static boolean isNumeric(String str)
	{
		try
		{
			// Integer.parseInt accepts a leading sign and leading zeros ("02569"). It rejects
			// decimals, empty strings and values beyond int range.
			Integer.parseInt(str);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}	
	
	/**
	 * Upload File to S3
	 * 
	 * @param basePath
	 * @param objectKey
	 */
	public static void upload(S3Service s3Service, S3Bucket s3bucket, String basePath, String objectKey) {

		log.debug("Upload to s3 - bucketName: {} objectKey: {} basePath: {}", s3bucket.getName(), objectKey, basePath);

		try {
			File file = new File(basePath, objectKey);
			if (!file.exists()) {
				// Falls back to treating objectKey as a path on its own.
				file = new File(objectKey);
			}
			if (file.exists()) {
				upload(s3Service, s3bucket, Paths.get(file.toURI()), objectKey);
			} else {
				log.warn("File was not found");
				return;
			}
			// null the file
			file = null;
		} catch (Exception e) {
			log.error("Error during upload", e);
		}
	}
	
	/**
	 * Uploads a file to S3
	 * 
	 * @param path to local file
	 * @param objectKey path to destination
	 * @return true once S3 has the file
	 */
	public static boolean upload(S3Service s3Service, S3Bucket s3bucket, Path path, String objectKey) {

		log.debug("Upload to s3 - bucketName: {} objectKey: {} path: {}", s3bucket.getName(), objectKey, path);

		boolean uploaded = false;
		File file = path.toFile();
		if (file.exists()) {
			// determine the content type so appropriate player is picked up
			S3Object sob = new S3Object(s3bucket, objectKey);
			// set the filels content
			sob.setDataInputFile(file);
			// determine content-type
			if (objectKey.endsWith("flv")) {
				// Suffixes are matched without a dot, so any key ending in "ts" counts as a
				// segment. Keys matching none of these are stored with no explicit content type.
				sob.setContentType(MediaFile.TYPE_FLV.contentType);
			} else if (objectKey.endsWith("mp4")) {
				sob.setContentType(MediaFile.TYPE_MP4.contentType);
			} else if (objectKey.endsWith("m3u8")) {
				sob.setContentType(MediaFile.TYPE_PLAYLIST.contentType);
			} else if (objectKey.endsWith("ts")) {
				sob.setContentType(MediaFile.TYPE_SEGEMENT.contentType);
			}
			// set permissions
			sob.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);
			try {
				int retries = 0;
				// Only S3ServiceException is retried, with no delay. At least one attempt is
				// always made. After maximumRetries failures the file is dropped with a warning.
				// Any other exception ends the loop at the outer catch.
				while (true) {
					try {
						sob = s3Service.putObject(s3bucket, sob);
						// retrieve hash
						if (validateUpload) {
							// get uploaded hash
							String objHash = sob.getMd5HashAsHex();
							// Validation only logs. An MD5 mismatch does not fail the upload or
							// trigger a retry.
							StorageObject sobDetailsOnly = s3Service.getObjectDetails(s3bucket.getName(), objectKey);					
							String dlHash = sobDetailsOnly.getMd5HashAsHex();
							log.debug("Validating upload start: {} check: {}", objHash, dlHash);
							// check against storage hash
							if (objHash != null && (objHash.equals(dlHash))) {
								log.debug("Upload is valid");
							} else {
								log.debug("Upload is NOT valid");
							}
						}
						uploaded = true;
						break;
					} catch (S3ServiceException sse) {
						if (log.isDebugEnabled()) {
							log.debug("S3 service auth: {} shutdown: {}", s3Service.isAuthenticatedConnection(), s3Service.isShutdown());
						}
						retries++;
						log.debug("Attempt count: {}", retries);
						// dont infinite cycle
						if (retries >= maximumRetries) {
							log.warn("Upload failed after {} attempts: {}", retries, objectKey, sse);
							break;
						}
					}
				}
			} catch(Exception e) {
				log.error("Error during upload", e);				
			} finally {
				// null the file
				file = null;				
			}
			if (log.isTraceEnabled()) {
				try {
					log.trace("Post-upload: {}", sob);
				} catch (Exception e) {
					log.warn("Post-upload tostring check error", e);
				}
			}
		} else {
			log.warn("File was not found");
		}
		return uploaded;
	}

	/**
	 * Process the request arguments.
	 * Context path and list of file paths:
	 * handleRequest(String:contextPath, List<Path>:filesToUpload):boolean
	 * 
	 * @param contextPath path to folder relative to bucket
	 * @param paths list of file paths
	 */
	public boolean handleRequest(Object... args) {

		log.info("handleRequest: {}", Arrays.toString(args));

		// get the plugin registry
		CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
		// create our credentials instance
		AWSCredentials awsCredentials = new AWSCredentials(plugin.getProperty("aws.access.key"), plugin.getProperty("aws.secret.access.key"));
		// bucket name
		String bucketName = plugin.getProperty("aws.bucket.name");
		// bucket location
		String bucketLocation = plugin.getProperty("aws.bucket.location");
		try {
			// create new rest-based service ref
			s3Service = new RestS3Service(awsCredentials);
			// if bucket location is defined
			if (!StringUtils.isBlank(bucketLocation) && !"US".equals(bucketLocation)) {
				// check for edge-case
				if ("EU".equals(bucketLocation)) {
					s3Bucket = s3Service.getOrCreateBucket(bucketName, S3Bucket.LOCATION_EUROPE);
				} else if ("AS".equals(bucketLocation)) {
					s3Bucket = s3Service.getOrCreateBucket(bucketName, S3Bucket.LOCATION_ASIA_PACIFIC);
				} else {
					// create bucket if not existing, in the specific location
					s3Bucket = s3Service.getOrCreateBucket(bucketName, bucketLocation);
				}
			} else {
				// create bucket if not existing, in the specific location
				s3Bucket = s3Service.getOrCreateBucket(bucketName, S3Bucket.LOCATION_US);
			}
			log.debug("Bucket location: {}", bucketLocation);
			// setup cors rules
			CORSConfiguration conf = new CORSConfiguration();
			// Allows GET and HEAD from any origin so browser players can fetch the media. The
			// bucket's CORS setting is rewritten on every request.
			conf.newCORSRule("*", EnumSet.of(CORSConfiguration.AllowedMethod.GET, CORSConfiguration.AllowedMethod.HEAD));
			s3Service.setBucketCORSConfiguration(bucketName, conf);
		} catch (ServiceException e) {
			// On failure s3Bucket is not reassigned. A bucket from an earlier call is still used
			// below, and on a first call it stays null.
			log.error("S3 bucket creation failed at location: {}", bucketLocation, e);
		}
		// upload to amazon if we have a bucket
		if (s3Bucket != null) {
			if (args.length >= 2) {
				// args[0] must be a String and args[1] a List<Path>, or the casts throw. "/live"
				// becomes "live", so keys look like "live/name.ts".
				String path = (String) args[0];
				// strip a leading slash from the context path
				if (path.indexOf('/') == 0) {
					path = path.substring(1);
				}
				@SuppressWarnings("unchecked")
				List<Path> paths = (List<Path>) args[1];
				if (log.isDebugEnabled()) {
					log.debug("Uploading {} files to: {} paths: {}", new Object[] { paths.size(), path, paths });
				}
				// loop through and upload
				boolean uploaded = true;
				for (Path filePath : paths) {
					// zero in on the specific name of the file
					String objectKey = String.format("%s/%s", path, filePath.getFileName().toString());
					// perform upload; will log and move on if errors
					uploaded &= upload(s3Service, s3Bucket, filePath, objectKey);
				}
				// True when the bucket was ready and S3 has every file.
				return uploaded;
			} else {
				log.warn("Too few args in upload request, send 'context path' and 'file paths'");
			}
		} else {
			log.info("AWS S3 is not configured for uploading");
		}
		return false;
	}

	/**
	 * Setup post-upload validation.
	 * 
	 * @param validateUpload flag
	 */
	public void setValidateUpload(boolean validateUpload) {
		// The flag is static, so this affects every S3Uploader instance.
		S3Uploader.validateUpload = validateUpload;
	}

	/**
	 * @return the maximumRetries
	 */
	public int getMaximumRetries() {
		return maximumRetries;
	}

	/**
	 * @param maximumRetries the maximumRetries to set
	 */
	public void setMaximumRetries(int maximumRetries) {
		// Also static and shared by all instances.
		S3Uploader.maximumRetries = maximumRetries;
	}

}
