package com.veldano.media.processor;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.veldano.media.storage.CloudstoragePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GSAccessControlList;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.CORSConfiguration;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.security.GSCredentials;
import org.red5.logging.Red5LoggerFactory;
import org.red5.media.processor.IPostProcessor;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

/**
 * Base class for post processors, holds the shared storage settings and services.
 */
public abstract class PostProcessorAdapter implements IPostProcessor {

    /**
     * Both subclasses replace this logger in their constructors so they log under the cloudstorage
     * context.
     */
    protected Logger log = Red5LoggerFactory.getLogger(PostProcessorAdapter.class);

    // cloud storage plugin
    protected CloudstoragePlugin cloudPlugin;

    // S3 access credentials
    protected AWSCredentials awsCredentials;

    // S3 interface
    protected S3Service s3Service;

    // allows for automatic bucket creation
    protected S3Bucket s3Bucket;

    // bucket endpoint location
    protected String s3BucketLocation = "US";
    
    // bucket name
    protected String s3BucketName;

    // Google access credentials
    protected GSCredentials gsCredentials;

    // Google Cloud Storage interface
    protected GoogleStorageService gsService;

    // allows for automatic bucket creation
    protected GSBucket gsBucket;

    protected String gsBucketName;
    
    // base directory
    protected String basePath;
    
    // Files
    protected String filePath;
    
    // DO interface
    protected AmazonS3 doService;
    
    // DO access credentials
    protected String doAccessKey;
    
    protected String doSecretKey;
    
    protected S3Bucket doBucket;
    
    // bucket endpoint location
    protected String doRegion = "nyc3";
    
    // bucket name
    protected String doBucketName;
    
    protected String doEndpoint = "digitaloceanspaces.com";
    
    /**
     * Stores the input path and prepares the storage buckets.
     */
    @Override
    public void init(Object... objs) {
        // Only the first argument is kept, as a string; an empty array or a null first element
        // throws on the next statement, before any bucket work.
        log.info("init: {}", Arrays.toString(objs));
        // store the input file(s) / directories (requester determines arrangement)  
        filePath = objs[0].toString();
        // the credentials and bucket names below come from the settings
        configure();
        // amazon stuff
        try {
            // The client uses the credentials that configure sets. The bucket steps run only when
            // the connection is authenticated; a missing bucket is created.
            s3Service = new RestS3Service(awsCredentials);
            if (s3Service.isAuthenticatedConnection()) {
                // "EU" stays "EU" and "AS" becomes ap-southeast-1. Anything else, including null,
                // falls back to the US location.
                if ("EU".equals(s3BucketLocation)) {
                    s3Bucket = s3Service.getOrCreateBucket(s3BucketName, S3Bucket.LOCATION_EUROPE);
                } else if ("AS".equals(s3BucketLocation)) {
                    s3Bucket = s3Service.getOrCreateBucket(s3BucketName, S3Bucket.LOCATION_ASIA_PACIFIC);
                } else {
                    s3Bucket = s3Service.getOrCreateBucket(s3BucketName, S3Bucket.LOCATION_US);
                }
                // cors stuff for S3
                CORSConfiguration conf = new CORSConfiguration();
                // One rule: any origin may GET or HEAD objects in the bucket.
                conf.newCORSRule("*", EnumSet.of(CORSConfiguration.AllowedMethod.GET, CORSConfiguration.AllowedMethod.HEAD));
                s3Service.setBucketCORSConfiguration(s3BucketName, conf);
            }
        } catch (ServiceException e) {
            // The failure is logged and swallowed so the DigitalOcean and Google steps below still
            // run.
            log.warn("S3 bucket creation failed", e);
        }
        // digital ocean
        try {
            // Spaces is similar to S3 in that it has a shared naming ability
            // but it also has the ability to use different endpoints for location
            doService = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format("https://%s.%s", doRegion, doEndpoint), doRegion))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(doAccessKey, doSecretKey)))
                    .build();
            // The host is the region and the endpoint joined by a dot, and the region also serves
            // as the signing region.
            log.debug("Bucket location: {}", doRegion);
            // configure CORS
            BucketCrossOriginConfiguration configuration = new BucketCrossOriginConfiguration();
            List<CORSRule.AllowedMethods> ruleAM = new ArrayList<>();
            ruleAM.add(CORSRule.AllowedMethods.GET);
            ruleAM.add(CORSRule.AllowedMethods.HEAD);
            // This is the same any-origin GET/HEAD rule as on S3. This step only applies CORS to
            // the named bucket and creates nothing.
            CORSRule rule = new CORSRule().withAllowedMethods(ruleAM).withAllowedOrigins(Arrays.asList("*"));                
            configuration.setRules(Arrays.asList(rule));
            doService.setBucketCrossOriginConfiguration(doBucketName, configuration);
        } catch (Exception e) {
            // Exception is caught broadly because the AWS SDK reports failures with unchecked
            // exceptions. Only the message is logged.
            log.warn("DO bucket creation failed: {}", e.getMessage());
        }
        // google
        try {
            gsService = new GoogleStorageService(gsCredentials);
            // The same guard as for S3: Google steps run only for an authenticated connection.
            if (gsService.isAuthenticatedConnection()) {
                // creates the bucket if needed, using the default location
                gsBucket = (GSBucket) gsService.getOrCreateBucket(gsBucketName);
                // ensure the bucket has read permissions for public / anon
                GSAccessControlList bucketAcl = gsService.getBucketAcl(gsBucketName);
                // Public read for all users is added to the bucket's existing ACL rather than
                // replacing it, and the ACL is then written back with the bucket.
                bucketAcl.grantPermission(new AllUsersGrantee(), Permission.PERMISSION_READ);
                gsBucket.setAcl(bucketAcl);
                gsService.putBucketAcl(gsBucket);
                // cors stuff for google
                CORSConfiguration conf = new CORSConfiguration();
                // The Google CORS format differs from the S3 one. This rule also allows the
                // Content-Type header.
                conf.setFormat(CORSConfiguration.Format.GoogleStorage);
                HashSet<String> allowedHeaders = new HashSet<>();
                allowedHeaders.add("Content-Type");
                conf.newCORSRule("*", EnumSet.of(CORSConfiguration.AllowedMethod.GET, CORSConfiguration.AllowedMethod.HEAD), allowedHeaders);
                gsService.setBucketCORSConfiguration(gsBucketName, conf);
            }
        } catch (ServiceException e) {
            // The failure is swallowed, so init always returns normally.
            log.warn("Google Storage bucket creation failed", e);
        }
    }

    /**
     * Grab services / settings
     */
    protected void configure() {
        log.debug("configure");
        // grab the plugin
        cloudPlugin = (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
        // Without the plugin, every setting keeps its field default and no credentials are
        // created.
        if (cloudPlugin != null) {
            // This blocks the calling thread, polling every 500 ms, until the plugin reports
            // ready. There is no timeout; an interrupt ends the wait with nothing configured.
            while (!CloudstoragePlugin.isReady()) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } // wait for init to finish
            }
            log.debug("CloudstoragePlugin started and available");
            // base path
            basePath = cloudPlugin.getProperty("streams.dir", "/tmp/");
            // Boolean.valueOf is true only for "true" in any letter case; any other value turns
            // OpenH264 off.
            OrientationPostProcessor.setUseOpenH264(Boolean.valueOf(cloudPlugin.getProperty("libopenh264", "false")));
            // amazon stuff
            String accessKey = cloudPlugin.getProperty("aws.access.key");
            String secretKey = cloudPlugin.getProperty("aws.secret.access.key");
            awsCredentials = new AWSCredentials(accessKey, secretKey);
            // These assignments replace the field defaults such as "US", "nyc3" and the endpoint,
            // so those defaults apply only when no plugin was found.
            s3BucketLocation = cloudPlugin.getProperty("aws.bucket.location");
            s3BucketName = cloudPlugin.getProperty("aws.bucket.name");
            // google stuff
            String gsAccessKey = cloudPlugin.getProperty("gs.access.key");
            String gsSecretKey = cloudPlugin.getProperty("gs.secret.access.key");
            gsCredentials = new GSCredentials(gsAccessKey, gsSecretKey);
            gsBucketName = cloudPlugin.getProperty("gs.bucket.name");
            //digital ocean stuff
            doSecretKey = cloudPlugin.getProperty("do.secret.access.key");
            doAccessKey = cloudPlugin.getProperty("do.access.key");
            doBucketName = cloudPlugin.getProperty("do.bucket.name");
            doRegion = cloudPlugin.getProperty("do.bucket.location");
            doEndpoint = cloudPlugin.getProperty("do.endpoint");
        } else {
            log.info("No cloudstorage plugin available");
        }
    }

}
