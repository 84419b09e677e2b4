package com.veldano.plugin;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Base of the VeldaNo plug-ins. Red5's launcher sets the context and the server, registers the
 * plug-in and calls doStart, which hands the context on to the plug-in's own start.
 */
public abstract class VeldaNoPlugin extends Red5Plugin {

	private Logger log = Red5LoggerFactory.getLogger(VeldaNoPlugin.class, "cloudstorage");

	@Override
	public void doStart() throws Exception {
		// Red5 hands its plug-ins the context of red5.xml, a FileSystemXmlApplicationContext.
		doStartProPlugin((FileSystemXmlApplicationContext) context);
		activateCluster();
	}

	@Override
	public void doStop() throws Exception {
		doStopProPlugin();
	}

	public abstract void doStartProPlugin(FileSystemXmlApplicationContext activationContext) throws IOException;

	public abstract void doStopProPlugin() throws Exception;

	public abstract void activateCluster();

	/**
	 * Returns an attribute of the manifest of the jar that holds the plug-in's class.
	 * 
	 * @param name attribute name
	 * @return its value, or null when the class was not loaded from a jar or the attribute is missing
	 */
	public String getManifestValue(String name) {
		try (JarFile jar = new JarFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()))) {
			Manifest manifest = jar.getManifest();
			return manifest != null ? manifest.getMainAttributes().getValue(name) : null;
		} catch (Exception e) {
			log.debug("Manifest not readable for {}", getClass().getName(), e);
		}
		return null;
	}

}
