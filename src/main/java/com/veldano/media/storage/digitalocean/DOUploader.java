/*
 * Renames a stream's recorded files in the local streams directory to a custom name, then uploads
 * them to a DigitalOcean Spaces bucket through the AWS S3 client. uploadWithCustomName runs
 * renameFiles, which moves the stream's .flv, .m3u8 and numbered .ts files to the custom name and
 * rewrites segment names inside the playlist. It then hands the storage path and the renamed paths
 * to handleRequest, which builds a client from plugin properties, sets a GET/HEAD CORS rule and
 * uploads each path with retries.
 */
package com.veldano.media.storage.digitalocean;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.veldano.media.MediaFile;
import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

/**
 * Uploads files to digital ocean
 */
public class DOUploader extends PluginServiceAdapter {
	private static Logger log = Red5LoggerFactory.getLogger(DOUploader.class, "cloudstorage");
	
	protected AmazonS3 s3Service;
	
	/**
	 * Attempts per file in upload; the field is static, so setMaximumRetries on any instance
	 * changes it for all of them.
	 */
	private static int maximumRetries = 10;
	
    /** {@inheritDoc} */
    @Override
	public boolean uploadWithCustomName(String webappScope, String streamName, String customName, String storagePath) {
    	// Renaming happens before any upload; if no file matched or every rename failed, nothing
    	// is sent and the result is false.
    	List<Path> filesToUpload = renameFiles(webappScope, streamName, customName);
		if (!filesToUpload.isEmpty()) {
		    return handleRequest(storagePath, filesToUpload);
		}
		return false;
	}
    
    private static List<Path> renameFiles(String webappScope, String streamName, String customName) {
        log.debug("Rename video files - original name: {} custom name: {}", streamName, customName);
        CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
        // The streams.dir property is concatenated directly, so it must end with a separator; for
        // "/opt/streams/" and scope "live" the folder is /opt/streams/live/streams/.
        String basePath = plugin.getProperty("streams.dir") + webappScope + "/streams/";
        File folder = new File(basePath);
        File[] listOfFiles = folder.listFiles();
        // missing or unreadable folder yields no files
        if (listOfFiles == null) {
            listOfFiles = new File[0];
        }
        List<Path> paths = new ArrayList<>();
        for (int i = 0; i < listOfFiles.length; i++)
        {
            String index = null;
            String fileName = listOfFiles[i].getName();

            // For stream "cam", "cam_12.ts" gives begin 0+4=4 and end 6, so index is "12"; files
            // not starting with "cam_" or lacking ".ts" leave index null.
            int ts_indexBeginning = fileName.indexOf(streamName + "_") + (streamName + "_").length();
            int ts_indexEnd = fileName.lastIndexOf(".ts");

            // only this stream's segments, not those of a name that ends with it
            if (fileName.startsWith(streamName + "_") && ts_indexEnd >= 0)
                index = fileName.substring(ts_indexBeginning, ts_indexEnd);

            boolean isFlv = false, isM3u8 = false;
            // The flags are assigned inside the condition with short-circuit evaluation: isFlv
            // only for a regular file, isM3u8 only when it is not the .flv, so a numbered segment
            // reaches the else branch with both false.
            if (listOfFiles[i].isFile()
                    && ( (isFlv = fileName.equals(streamName + ".flv")) || (isM3u8 = fileName.equals(streamName + ".m3u8")) || (index != null && isNumeric(index))))
            {
                String ext = ".ts";
                String finalName = null;

                if (isFlv)
                {
                    ext = ".flv";
                    finalName = String.format("%s/%s%s", basePath, customName, ext);
                }
                else if (isM3u8)
                {
                    ext = ".m3u8";
                    finalName = String.format("%s/%s%s", basePath, customName, ext);
                }
                else
                    finalName = String.format("%s/%s_%s%s", basePath, customName, index, ext);

                File renamedFile = new File(finalName);
                // A customName with path parts such as "../x" can put the target outside the
                // folder; such files keep their old name and are not uploaded.
                if (!isInsideFolder(folder, renamedFile)) {
                    log.warn("Custom name resolves outside of the streams directory: {}", customName);
                    continue;
                }
                // renameTo reports failure by returning false, not by throwing; failed files are
                // left out of the upload list.
                if (!listOfFiles[i].renameTo(renamedFile)) {
                    log.warn("Rename failed for: {}", listOfFiles[i]);
                    continue;
                }
                paths.add(renamedFile.toPath());
            }
        }
        // Runs after all renames so only a renamed playlist is rewritten; "cam_" becomes
        // "customName_" to match the new segment names, with the stream name treated as a regular
        // expression. On a read or write error the playlist is still uploaded unchanged.
        paths.forEach(path -> {
            if (path.toString().contains(".m3u8")) {
                Charset charset = StandardCharsets.UTF_8;
                try {
                    String content = new String(Files.readAllBytes(path), charset);
                    content = content.replaceAll(streamName + "_", customName + "_");
                    Files.write(path, content.getBytes(charset));
                } catch (Exception e) {
                    log.warn("Exception during m3u8 update", e);
                }
            }
        });
        return paths;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." and links, and Path.startsWith compares whole name
            // elements, so /a/streams2 is not inside /a/streams; an IOException counts as outside.
            Path base = folder.getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isNumeric(String str)
    {
        try
        {
            Integer.parseInt(str);
            return true;
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
    }

    /**
     * Uploads a single file to digital ocean.
     */
    public static void upload(AmazonS3 s3Service, String bucketName, String basePath, String objectKey) {
		log.debug("Upload to s3 - bucketName: {} objectKey: {} basePath: {}", new Object[] {bucketName, objectKey, basePath});
		try {
			// The key is looked up under basePath first, then as a path on its own; a missing file
			// is only logged and any exception is caught, so the caller gets no result.
			File file = new File(basePath, objectKey);
			if(!file.exists()) {
				file = new File(objectKey);
			}
    		if(file.exists()) {
				upload(s3Service, bucketName, Paths.get(file.toURI()), objectKey);
			} else {
				log.warn("File was not found");
			}
    		file = null;
		} catch(Exception e) {
			log.error("Error during upload", e);
		}		
	}
	
	/**
	 * Uploads a single file to digital ocean, true once it is there.
	 */
	public static boolean upload(AmazonS3 s3Service, String bucketName, Path path, String objectKey) {
		log.debug("Upload to s3 - bucketName: {} objectKey: {} path: {}", new Object[] {bucketName, objectKey, path});
		File file = path.toFile();
		if(file.exists()) {
			boolean uploading = true;
			int retries = 0;

			do {
				ObjectMetadata meta = new ObjectMetadata();
				// Content type follows the key's ending; other keys get no explicit type.
				if(objectKey.endsWith("flv")) {
					meta.setContentType(MediaFile.TYPE_FLV.contentType);
				} else if(objectKey.endsWith("mp4")) {
					meta.setContentType(MediaFile.TYPE_MP4.contentType);
				} else if(objectKey.endsWith("m3u8")) {
					meta.setContentType(MediaFile.TYPE_PLAYLIST.contentType);
				} else if(objectKey.endsWith("ts")) {
					meta.setContentType(MediaFile.TYPE_SEGEMENT.contentType);
				}
				meta.setContentLength(file.length());

				// upload
				TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Service).build();
				try (FileInputStream in = new FileInputStream(file)) {
					// Each attempt opens a fresh stream and TransferManager, since a stream
					// consumed by a failed attempt cannot be re-read; objects are stored
					// public-read.
					Upload upload = tm.upload(new PutObjectRequest(bucketName, objectKey, in, meta).withCannedAcl(CannedAccessControlList.PublicRead));
					// wait
					upload.waitForCompletion();
					// A wait that ends in any state other than Completed counts as a failed
					// attempt, like a thrown client, interrupt or I/O error.
					if (upload.getState().equals(Transfer.TransferState.Completed)) {
						log.debug("File uploaded");
						return true;
					} else {
						retries++;
					}
				} catch(AmazonClientException | InterruptedException | IOException e) {
					retries++;
					log.debug("Attempt failed", e);
				} finally {
					// its threads, not the client
					tm.shutdownNow(false);
				}

				log.debug("Attempt count: {}", retries);
				// With the default of 10, the tenth failure ends the loop; a limit of zero or less
				// still allows one attempt because the check follows it.
				if(retries >= maximumRetries) {
					log.warn("Upload failed after {} attempts: {}", retries, objectKey);
					uploading = false;
				}
			} while (uploading);
		} else {
			log.warn("File was not found");
		}		
		return false;
	}

	/** {@inheritDoc} */
    @Override
	public boolean handleRequest(Object... args) {
        log.info("handleRequest: {}", Arrays.toString(args));

    	CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
    	String bucketName = plugin.getProperty("do.bucket.name");
    	String region = plugin.getProperty("do.bucket.location");
    	String endpoint = plugin.getProperty("do.endpoint");

		AmazonS3 s3Service = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(plugin.getProperty("do.access.key"), plugin.getProperty("do.secret.access.key"))))
			.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format("https://%s.%s", region, endpoint), region)).build();
		
		log.debug("Bucket location: {}", region);
		
		List<CORSRule.AllowedMethods> ruleAM = new ArrayList<>();
        ruleAM.add(CORSRule.AllowedMethods.GET);
        ruleAM.add(CORSRule.AllowedMethods.HEAD);
        
        CORSRule rule = new CORSRule()
                .withAllowedMethods(ruleAM)
                .withAllowedOrigins(Arrays.asList("*"));
        
        BucketCrossOriginConfiguration configuration = new BucketCrossOriginConfiguration();
        configuration.setRules(Arrays.asList(rule));
        
        try {
	        // The CORS rule is applied on every request that finds the bucket; a missing bucket
	        // returns false without uploading.
	        if (s3Service.doesBucketExistV2(bucketName)) {
	        	s3Service.setBucketCrossOriginConfiguration(bucketName, configuration);
	        	if(args.length >= 2) {
		            String path = (String) args[0];
		            if(path.indexOf('/') == 0) {
		            	// strip starting slash
		            	path = path.substring(1);
		            }
		            @SuppressWarnings("unchecked")
					List<Path> paths = (List<Path>) args[1];
		            if(log.isDebugEnabled()) {
		            	log.debug("Uploading {} files to: {} paths: {}", new Object[] {paths.size(), path, paths});
		            }
		            boolean uploaded = true;
		            for (Path filePath : paths) {
		            	// For path "/vod" after stripping and file /x/custom_3.ts the key is
		            	// "vod/custom_3.ts". The &= keeps uploading after a failure, so the result
		            	// is true only if every file landed, and true for an empty list.
		            	String objectKey = String.format("%s/%s", path, filePath.getFileName().toString());
						uploaded &= DOUploader.upload(s3Service, bucketName, filePath, objectKey);
		            }
		            return uploaded;
	        	} else {
	        		log.warn("Too few args in upload request, send 'context path' and 'file paths'");
	        	}            	
	        } else {
	        	log.info("DigitalOcean S3 is not configured for uploading");   	
	        }		
        } finally {
        	s3Service.shutdown();
        }
		return false;
	}

	public int getMaximumRetries() {
		return maximumRetries;
	}

	public void setMaximumRetries(int numberOfRetries) {
		maximumRetries = numberOfRetries;
	}
	
}
