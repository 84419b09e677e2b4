/*
 * Starts the plug-in through HostStandIn, checks its settings and registered services, then stops
 * and restarts it through Red5Host; the restart leaves it running for the tests that follow in the
 * same JVM.
 */
package com.veldano.media.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldano.HostStandIn;
import com.veldano.media.storage.digitalocean.DOBucketLister;

import org.junit.Test;

import stubs.Red5Host;

public class CloudstoragePluginTest {

	@Test
	public void startsFromConfRegistersEachGoodServiceAndStopClearsThem() throws Exception {
		HostStandIn.start();
		CloudstoragePlugin plugin = Red5Host.plugin();
		assertTrue(CloudstoragePlugin.isReady());
		// conf/ comes before the settings in the jar
		assertEquals("standin", plugin.getProperty("aws.access.key"));
		// the missing class is skipped
		assertEquals(6, plugin.getServices().size());
		// getService takes the name DOBucketLister and gives that class's instance.
		assertTrue(plugin.getService("DOBucketLister") instanceof DOBucketLister);
		Red5Host.stop();
		assertFalse(CloudstoragePlugin.isReady());
		// Stopping clears the services, so the lookup gives null.
		assertNull(plugin.getService("S3Uploader"));
		Red5Host.start();
		assertTrue(CloudstoragePlugin.isReady());
	}

}
