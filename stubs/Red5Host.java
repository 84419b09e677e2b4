/*
 * Red5 host stand-in: NOT the Red5 server. A short program that does the host's part for the plug-in
 * with Red5's own library classes: it loads ${red5.root}/conf/red5.xml, whose "red5.common" context
 * holds the scheduling service and the server and whose PluginLauncher loads the jars of
 * ${red5.root}/plugins (default red5.root: stubs/red5), then makes one call as Red5 or a Red5
 * application makes it, prints what came back and stops the plug-ins as Red5 does at shutdown.
 *
 * Commands (the README has the java command line):
 *   postprocess CLASS FILE                     a recording closed: init(FILE), then run()
 *   buckets CLASS FILE                         init(FILE), then getBucketList() of an uploader post processor
 *   generate CLASS APP[/ROOM] NAME TYPE [RT]   generateFilename(scope, NAME, ".flv", TYPE) with TYPE PLAYBACK, RECORD or APPEND,
 *                                              on a connection whose "record.type" is RT when RT is given
 *   service NAME request PATH FILE...          handleRequest(PATH, files)
 *   service NAME resources PATH TYPE...        handleResourceRequest(PATH, types...), one URL a line
 *   service NAME custom SCOPE STREAM CUSTOM STORAGE_PATH   uploadWithCustomName(...)
 */
package stubs;

import com.veldano.media.storage.CloudstoragePlugin;
import com.veldano.plugin.IPluginService;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.red5.media.processor.IPostProcessor;
import org.red5.server.Server;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Red5Host {

	private static FileSystemXmlApplicationContext red5;

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: see the top of stubs/Red5Host.java");
			System.exit(2);
		}
		start();
		try {
			Object result = call(args);
			if (result instanceof List) {
				for (Object item : (List<?>) result) {
					System.out.println(item instanceof Resource ? ((Resource) item).getURL() : item);
				}
			}
			System.out.println("Result: " + result);
		} finally {
			stop();
		}
		// the Spaces uploader leaves its transfer threads running, as a server keeps running
		System.exit(0);
	}

	/**
	 * Starts the contexts as Red5 does; the launcher in them loads and starts the plug-ins.
	 */
	public static void start() {
		System.setProperty("red5.root", System.getProperty("red5.root", "stubs/red5"));
		red5 = new FileSystemXmlApplicationContext("file:${red5.root}/conf/red5.xml");
	}

	/**
	 * Stops the plug-ins as Red5 does at shutdown.
	 */
	public static void stop() throws Exception {
		PluginRegistry.shutdown();
		red5.close();
	}

	public static CloudstoragePlugin plugin() {
		return (CloudstoragePlugin) PluginRegistry.getPlugin(CloudstoragePlugin.NAME);
	}

	public static Object call(String... args) throws Exception {
		switch (args[0]) {
			case "postprocess": {
				IPostProcessor processor = (IPostProcessor) Class.forName(args[1]).getDeclaredConstructor().newInstance();
				processor.init(args[2]);
				processor.run();
				// Red5 goes on running while a processor's ffmpeg runs in the background (commons-exec's thread)
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().startsWith("Exec Default Executor")) {
						thread.join();
					}
				}
				return processor.getClass().getSimpleName() + " ran";
			}
			case "buckets": {
				IPostProcessor processor = (IPostProcessor) Class.forName(args[1]).getDeclaredConstructor().newInstance();
				processor.init(args[2]);
				return processor.getClass().getMethod("getBucketList").invoke(processor);
			}
			case "generate": {
				IStreamFilenameGenerator generator = (IStreamFilenameGenerator) Class.forName(args[1]).getDeclaredConstructor().newInstance();
				if (generator instanceof InitializingBean) {
					((InitializingBean) generator).afterPropertiesSet();
				}
				Red5.setConnectionLocal(args.length > 5 ? connection(args[5]) : null);
				return generator.generateFilename(scope(args[2]), args[3], ".flv", GenerationType.valueOf(args[4]));
			}
			case "service": {
				IPluginService service = plugin().getService(args[1]);
				String[] rest = Arrays.copyOfRange(args, 3, args.length);
				switch (args[2]) {
					case "request":
						List<Path> files = new ArrayList<>();
						for (int i = 1; i < rest.length; i++) {
							files.add(Paths.get(rest[i]));
						}
						return service.handleRequest(rest.length > 1 ? new Object[] { rest[0], files } : rest);
					case "resources":
						return service.handleResourceRequest((Object[]) rest);
					case "custom":
						return service.uploadWithCustomName(rest[0], rest[1], rest[2], rest[3]);
				}
			}
		}
		throw new IllegalArgumentException("Unknown command: " + String.join(" ", args));
	}

	/**
	 * An application scope, and a room below it, under the global scope of the server.
	 */
	public static IScope scope(String path) {
		ApplicationContext common = (ApplicationContext) red5.getBean("red5.common");
		GlobalScope global = new GlobalScope();
		global.setName("default");
		global.setServer((Server) common.getBean("red5.server"));
		String[] names = path.split("/");
		IScope scope = new Scope(global, ScopeType.APPLICATION, names[0], false);
		for (int i = 1; i < names.length; i++) {
			scope = new Scope(scope, ScopeType.ROOM, names[i], false);
		}
		return scope;
	}

	/**
	 * A client's connection that only answers its "record.type" attribute.
	 */
	public static IConnection connection(String recordType) {
		return (IConnection) Proxy.newProxyInstance(Red5Host.class.getClassLoader(), new Class<?>[] { IConnection.class },
				(proxy, method, methodArgs) -> method.getName().equals("getAttribute") && "record.type".equals(methodArgs[0]) ? recordType : null);
	}

}
