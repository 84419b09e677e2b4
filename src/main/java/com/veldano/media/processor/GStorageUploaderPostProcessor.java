/*
 * Sends one recorded file to the uploader service registered as "GStorageUploader" and lists the
 * bucket names returned by gsService. run acts only when filePath is set: it calls configure,
 * strips basePath and everything through "/webapps/" from the path, drops the file name to leave
 * the folder key, and passes the key with a one-element path list to the service.
 */
package com.veldano.media.processor;

import com.veldano.plugin.IPluginService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSBucket;
import org.red5.logging.Red5LoggerFactory;

public class GStorageUploaderPostProcessor extends PostProcessorAdapter {

  public GStorageUploaderPostProcessor() {
    super();
    // Replaces the inherited logger with one tied to the "cloudstorage" log context.
    log = Red5LoggerFactory.getLogger(GStorageUploaderPostProcessor.class, "cloudstorage");
  }

  @Override
  public void run() {

    if (filePath != null) {

      configure();

      log.debug("File - input: {}", filePath);

      String objectKey = filePath.replace(basePath, "");
      int index = objectKey.indexOf("/webapps/");
      if (index >= 0) {
        objectKey = objectKey.substring(index + 9);
      }

      Path path = Paths.get(filePath);
      // Removing "/" plus the file name leaves only the folder, e.g. "live/streams/a.flv" becomes
      // "live/streams"; a bare "a.flv" stays unchanged because no slash precedes it.
      objectKey = objectKey.replace('/' + path.getFileName().toString(), "");

      List<Path> list = new ArrayList<Path>(1);
      list.add(path);

      IPluginService svc = cloudPlugin.getService("GStorageUploader");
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
      GSBucket[] buckets = gsService.listAllBuckets();
      for (GSBucket bucket : buckets) {
        log.debug("Bucket: {}", bucket.getName());
        bucketList.add(bucket.getName());
      }
      log.debug("Bucket count: {}", buckets.length);
    } catch (ServiceException e) {
      log.warn("Error during bucket listing", e);
    }
    return bucketList;
  }

}
