/*
 * Implements the plug-in service contract with methods that take no action and report failure or
 * an empty resource list, so subclasses override only the calls they need.
 */
package com.veldano.plugin;

import java.util.Collections;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * PluginServiceAdapter is a no-op default implementation of IPluginService.
 */
public class PluginServiceAdapter implements IPluginService {

	@Override
	public boolean handleRequest(Object... args) {
		return false;
	}

	@Override
	public List<Resource> handleResourceRequest(Object... args) {
		// The shared empty list is immutable, so callers must copy it before adding resources.
		return Collections.emptyList();
	}

	@Override
	public boolean uploadWithCustomName(String webappScope, String streamName, String customName, String storagePath) {
		return false;
	}

}
