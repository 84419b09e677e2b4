package com.veldano.plugin;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * IPluginService represents if a Red5 plug-in is to be available to a message handler, onRequest.
 */
public interface IPluginService {
	
	/**
	 * Performs post-setup action on supplied args.
	 * @param args variable number of arguments determined by implementation
	 * @return results of the process
	 */
	public boolean handleRequest(Object ...args);
	
	/**
	 * Performs resource request and if needed process state change.
	 * @param args variable number of arguments determined by implementation
	 * @return list of resources represented
	 */
	public List<Resource> handleResourceRequest(Object ...args);

	/**
	 * Renames a stream's files to a custom name and uploads them.
	 * @param webappScope scope of the stream below the streams directory
	 * @param streamName name of the recorded stream
	 * @param customName name to apply
	 * @param storagePath path to folder relative to bucket
	 * @return results of the upload
	 */
	public boolean uploadWithCustomName(String webappScope, String streamName, String customName, String storagePath);

}
