/*
 * Sends one recorded file to the uploader service registered as "DOUploader" and lists the bucket
 * names that doService reports. run acts only when filePath is set: it calls configure first,
 * derives a folder key from the path, then hands the key and a one-element path list to the
 * service.
 */
package com.veldano.media.processor;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.Bucket;
import com.veldano.plugin.IPluginService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DOUploaderPostProcessor extends PostProcessorAdapter {

  @Override
  public void run() {

    if (filePath != null) {

      configure();

      log.debug("File - input: {}", filePath);

      String objectKey = filePath.replace(basePath, "");
      int index = objectKey.indexOf("/webapps/");
      if (index >= 0) {
        // 9 is the length of "/webapps/", so the key starts just after it; e.g.
        // "/opt/red5/webapps/live/streams/a.flv" with basePath "/opt/red5" becomes
        // "live/streams/a.flv", then "live/streams" once the file name is removed below.
        objectKey = objectKey.substring(index + 9);
      }

      Path path = Paths.get(filePath);
      objectKey = objectKey.replace('/' + path.getFileName().toString(), "");

      List<Path> list = new ArrayList<Path>(1);
      list.add(path);

      IPluginService svc = cloudPlugin.getService("DOUploader");
      if (svc != null) {
        svc.handleRequest(new Object[] {objectKey, list});
      } else {
        log.warn("Requested uploader service was null");
      }

    }

  }

  /**
   * Return the list of buckets.
   *
   * @return List
   */
  public List<String> getBucketList() {
    log.debug("Get the bucket list");
    List<String> bucketList = new ArrayList<>();
    try {
      List<Bucket> buckets = doService.listBuckets();
      for (Bucket bucket : buckets) {
        log.debug("Bucket: {}", bucket.getName());
        bucketList.add(bucket.getName());
      }
      log.debug("Bucket count: {}", buckets.size());
    } catch (AmazonClientException e) {
      log.warn("Error during bucket listing: {}", e.getMessage());
    }
    return bucketList;
  }

}
