package com.veldano.media.processor;

import com.veldano.plugin.IPluginService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.red5.logging.Red5LoggerFactory;

/**
 * Hands a recorded file to the S3 uploader service.
 */
public class S3UploaderPostProcessor extends PostProcessorAdapter {
    
    public S3UploaderPostProcessor() {
        log = Red5LoggerFactory.getLogger(S3UploaderPostProcessor.class, "cloudstorage");
    }

    @Override
    public void run() {
        if (filePath != null) {
            configure();
            log.debug("File - input: {}", filePath);
            // /media/5172.132.2017024151512991/webapps/data/live/5172.132.2017024151512991.flv
            String objectKey = filePath.replace(basePath, "");
            // For example, basePath "/tmp/" and /opt/red5/webapps/live/streams/rec.flv give
            // live/streams/rec.flv after skipping the nine characters of "/webapps/". The key
            // becomes live/streams once "/rec.flv" is removed. Every occurrence of basePath is
            // removed, not only a leading one.
            int index = objectKey.indexOf("/webapps/");
            if (index >= 0) {
                objectKey = objectKey.substring(index + 9);
            }
            Path path = Paths.get(filePath);
            // A key with no slash before the file name keeps the name.
            objectKey = objectKey.replace('/' + path.getFileName().toString(), "");
            // storage container to push to
            List<Path> list = new ArrayList<>(1);
            list.add(path);
            // get the uploader from the cloudplugin
            IPluginService svc = cloudPlugin.getService("S3Uploader");
            if (svc != null) {
                svc.handleRequest(objectKey, list);
            } else {
                log.warn("Requested uploader service was null");
            }
        }
    }
    
    /**
     * Returns a list of the available buckets. This can be used to see what buckets are available prior
     * to uploading a file.
     * 
     * @return list of bucket names
     */
    @SuppressWarnings("unused")
    public List<String> getBucketList() {
        log.debug("Get the bucket list");
        List<String> bucketList = new ArrayList<>();
        try {
            // s3Service is set by init. A service error leaves the returned list empty.
            S3Bucket[] buckets = s3Service.listAllBuckets();
            for (S3Bucket bucket : buckets) {
                log.debug("Bucket: {}", bucket.getName());
                bucketList.add(bucket.getName());
            }
            log.debug("Bucket count: {}", buckets.length);
        } catch (S3ServiceException e) {
            log.warn("Error during bucket listing", e);
        }
        return bucketList;
    }
    
}
