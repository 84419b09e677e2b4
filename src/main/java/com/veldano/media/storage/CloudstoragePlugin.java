/*
 * Loads the plugin's configuration properties once, then creates and registers the service classes
 * named in them so other code can fetch services by simple class name and read settings.
 * doStartProPlugin looks for the properties file in three places in turn, loads it, instantiates
 * each listed service and marks the plugin available. The started and available flags are static,
 * so every instance shares them, and isReady needs both. doStopProPlugin clears started and the
 * registry, so isReady turns false until the next start.
 */
package com.veldano.media.storage;

import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.io.IOUtils;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Red5 Professional plugin. Maintains configuration and service availability.
 */
public class CloudstoragePlugin extends VeldaNoPlugin {

	private Logger log = Red5LoggerFactory.getLogger(CloudstoragePlugin.class, "cloudstorage");

	public final static String NAME = "VeldaNo-Cloudstorage";

	private static AtomicBoolean started = new AtomicBoolean(false);
	
	private static boolean available = false;
	
	private static String pluginPropsFileName = "cloudstorage-plugin.properties";

	private Properties storageProps = new Properties();

	private ConcurrentMap<String, IPluginService> services = new ConcurrentHashMap<String, IPluginService>();

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext activationContext) throws IOException {
		// Only the first caller after construction or a stop does the loading; a second start
		// while started stays true just logs.
		if (started.compareAndSet(false, true)) {
			try {
				log.info("Starting Red5 Professional, cloudstorage version {}", getManifestValue("CloudstoragePlugin-Version"));
				log.debug("Start with activation context: {}", activationContext);
				log.trace("Loading properties");
				InputStream in = null;
				// Lookup order is the conf folder on the classpath, then the classpath root, then
				// the jar itself through this class's loader.
				Resource res = context.getResource("classpath:/conf/" + pluginPropsFileName);
				if (!res.exists()) {
					log.trace("Properties not found in classpath conf, trying from classloader now");
					res = context.getResource("classpath:/" + pluginPropsFileName);
					if (!res.exists()) {
						log.trace("Properties not found in classpath next, trying from jar now");
						in = getClass().getResourceAsStream("/" + pluginPropsFileName);
						if (in == null) {
							log.warn("Properties not found in jar!");
						}
					} else {
						log.trace("Properties found in classpath");
						in = res.getInputStream();
					}
				} else {
					log.trace("Properties found in classpath: {}", res.getFile().getAbsolutePath());
					in = res.getInputStream();
				}
				// If no source was found, in is null and load throws; the Throwable catch below
				// logs it, and available is never set.
				storageProps.load(in);
				in.close();
				if (log.isDebugEnabled()) {
					log.debug("Properties: {}", storageProps);
				}
				// check for services specified and load
				if (storageProps.containsKey("services")) {
					// Entries are fully qualified class names separated by commas, with any spaces
					// around them dropped.
					String[] serviceNames = storageProps.get("services").toString().trim().split("\\s*,\\s*");
					for (String serviceName : serviceNames) {
						if (StringUtils.isNotBlank(serviceName)) {
							log.debug("Registering service: {}", serviceName);
							try {
								// The key is the text after the last dot, so "a.b.Foo" registers
								// as "Foo"; a name with no dot keeps the whole string. Two classes
								// with the same simple name share a key, so the later one replaces
								// the earlier.
								String serviceKey = serviceName.substring(serviceName.lastIndexOf('.') + 1);
								services.put(serviceKey, (IPluginService) Class.forName(serviceName).newInstance());
							} catch (Exception e) {
								// A class that can't be loaded, instantiated or cast is skipped,
								// and the rest are still registered.
								log.warn("Registration failed for service: {}", serviceName, e);
							}
						}
					}
					// display what we've got
					if (log.isDebugEnabled()) {
						log.debug("Registered services: {}", services);
					}
				}
				// Reached only when loading finished without throwing; failures in single services
				// don't block it.
				available = true;
			} catch (Throwable t) {
				log.warn("Error on start", t);
			}
		} else {
			log.debug("Already started");
		}
	}

	@Override
	public void doStopProPlugin() throws Exception {
		log.info("Stop plugin");
		// Clears the registry only if the plugin was started; the properties and the available
		// flag are kept.
		if (started.compareAndSet(true, false)) {
			services.clear();
		}

	}

	@Override
	public void activateCluster() {
		log.debug("Cluster not configured for {}", getClass().getName());
	}

	public void setValidatedLicense(String valid) {
		log.info("Set valid license: {}", valid);
	}

	public IPluginService getService(String serviceId) {
		return services.get(serviceId);
	}

	public String getName() {
		return NAME;
	}

	public static boolean isReady() {
		return started.get() && available;
	}

	public String getProperty(String key) {
		return storageProps.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return storageProps.getProperty(key, defaultValue);
	}

	public Properties getProperties() {
		return storageProps;
	}

	/**
	 * Returns an unmodifiable set of the services.
	 * 
	 */
	public Set<IPluginService> getServices() {
		// Copies the current values into a new set, so later changes to the registry don't show
		// through the returned view.
		return Collections.unmodifiableSet(new HashSet<>(services.values()));
	}

	public String getCrossdomainContent() {
		log.trace("Loading crossdomain");
		String crossdomain = null;
		InputStream in = getClass().getResourceAsStream("/crossdomain.xml");
		// Returns null when the jar holds no crossdomain.xml or reading it fails.
		if (in == null) {
			log.debug("Crossdomain not found in the jar");
		} else {
			try {
				crossdomain = IOUtils.toString(in);
			} catch (IOException e) {
				log.warn("Exception reading crossdomain input", e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return crossdomain;
	}

}
