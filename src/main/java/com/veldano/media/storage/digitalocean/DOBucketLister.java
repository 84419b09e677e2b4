package com.veldano.media.storage.digitalocean;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.veldano.media.MediaFile;
import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.PluginServiceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Lists objects in a bucket over an S3-compatible endpoint, filtered by media type.
 */
public class DOBucketLister extends PluginServiceAdapter {

	private static Logger log = Red5LoggerFactory.getLogger(DOBucketLister.class, "cloudstorage");

	/**
	 * Lists the bucket objects under the given path which match the requested media types.
	 * 
	 * @param args
	 *            var args list containing: relative path, followed by media types or extensions
	 * @return List of resources
	 */
	public List<Resource> handleResourceRequest(Object... args) {
		log.info("handleRequest: {}", Arrays.toString(args));
		List<Resource> resources = new ArrayList<>();
		CloudstoragePlugin plugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
		// check the property for url validation
		boolean validateURL = Boolean.valueOf(plugin.getProperty("validate.url", "false"));
		// grab the bucket info
		String bucketName = plugin.getProperty("do.bucket.name");
		String region = plugin.getProperty("do.bucket.location");
		String endpoint = plugin.getProperty("do.endpoint");
		// create an amazon s3 client
		AmazonS3 s3Service = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(
						new BasicAWSCredentials(plugin.getProperty("do.access.key"), plugin.getProperty("do.secret.access.key"))))
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format("https://%s.%s", region, endpoint), region))
				.build();
		// args[0] is the key prefix. args[1] must also be present, or the array access throws.
		String path = (String) args[0];
		// set the types to find
		Set<MediaFile> types = new HashSet<>();
		// When args[1] is a MediaFile, every later arg is cast to MediaFile too, so mixing in
		// strings throws ClassCastException.
		if (args[1] instanceof MediaFile) {
			for (int i = 1; i < args.length; i++) {
				types.add((MediaFile) args[i]);
			}
		} else {
			String extOrType = (String) args[1];
			log.debug("Path: {} extension or type: {}", new Object[] { path, extOrType });
			// Each string is cut at its last dot, e.g. "clip.mp4" becomes ".mp4", and without
			// a dot it is a type name.
			types.add(extOrType.contains(".") ? MediaFile.getByExtension(extOrType.substring(extOrType.lastIndexOf('.'))) : MediaFile.getByType(extOrType));
			if (args.length > 2) {
				for (int i = 2; i < args.length; i++) {
					String arg = args[i].toString();
					types.add(arg.contains(".") ? MediaFile.getByExtension(arg.substring(arg.lastIndexOf('.'))) : MediaFile.getByType(arg));
				}
			}
		}
		EnumSet<MediaFile> searchTypes = EnumSet.copyOf(types);
		long startTime = System.currentTimeMillis();
		try {
			// A listing call with path as prefix, then one a page while the result is truncated.
			ListObjectsV2Result listObjectsV2 = s3Service.listObjectsV2(bucketName, path);
			// objectKeys in the bucket
			List<S3ObjectSummary> objectSummaries = new ArrayList<>(listObjectsV2.getObjectSummaries());
			while (listObjectsV2.isTruncated()) {
				listObjectsV2 = s3Service.listObjectsV2(new ListObjectsV2Request().withBucketName(bucketName).withPrefix(path).withContinuationToken(listObjectsV2.getNextContinuationToken()));
				objectSummaries.addAll(listObjectsV2.getObjectSummaries());
			}
			// check the summaries for any key that "starts with" the given path
			for (S3ObjectSummary sob : objectSummaries) {
				String objectKey = sob.getKey();
				log.debug("Checking: {}", objectKey);
				// Keys without a dot have no extension and are skipped silently.
				if (objectKey.contains(".")) {
					MediaFile mf = MediaFile.getByExtension(objectKey.substring(objectKey.lastIndexOf('.')));
					if (searchTypes.contains(mf)) {
						log.debug("Found: {}", objectKey);
						UrlResource res = new UrlResource(String.format("https://%s.%s.%s/%s", bucketName, region, endpoint, objectKey));
						if (objectKey.startsWith(path)) {
							if (validateURL) {
								// validate remote resource if configured
								if (res.exists()) {
									resources.add(res);
								}		
							} else {
								// add resource from summary but not checking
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
			log.warn("DO S3 bucket list failed", e);
		} finally {
			s3Service.shutdown();
			log.info("Found: {} matches in {} ms", resources.size(), (System.currentTimeMillis() - startTime));
		}
		return resources;
	}

}
