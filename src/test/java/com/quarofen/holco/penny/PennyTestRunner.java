package com.quarofen.holco.penny;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import retailer.RetailerServer;

/**
 * Robolectric with the stand-in servers on this machine: the server starts once per JVM, on a copy
 * of stubs/server/data, before any application reads its URLs, and the app's URLs point at it. The
 * server and this runner are shared with the sandbox, so a test reads what the server holds.
 */
public class PennyTestRunner extends RobolectricTestRunner {
	public static RetailerServer server;

	public PennyTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			startServer();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		Path data = Files.createTempDirectory("retailer");
		Path source = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		server = RetailerServer.start(0, data.toFile(), PennyBuilderSettings.PENNY_USERNAME, PennyBuilderSettings.PENNY_PASSWORD);
		System.setProperty("penny.api.url", server.apiUrl());
		System.setProperty("penny.appcms.url", server.appCmsUrl());
		System.setProperty("penny.app.url", server.appUrl());
		System.setProperty("penny.site.url", server.siteUrl());
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(PennyTestRunner.class)
				.doNotAcquirePackage("retailer")
				.doNotAcquirePackage("com.google.gson")
				.build();
	}
}
