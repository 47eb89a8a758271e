package com.aa.rpt.faresAndRulesUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

/**
 * What the tests share: settings that differ from faresAndRules.properties, an empty grid, clean output folders,
 * and the lines a program logs.
 */
public class TestSupport {

	/**
	 * Lets a main method that throws checked exceptions be passed as a lambda.
	 */
	public interface Program {
		void run() throws Exception;
	}

	/**
	 * The messages logged while the program runs.
	 */
	public static List<String> logged(Program program) throws Exception {
		// Synchronized because any thread the program starts may log into this list.
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		// Started before it is added, since Log4j does not hand events to an appender that is not
		// started.
		appender.start();
		Logger root = (Logger) LogManager.getRootLogger();
		root.addAppender(appender);
		try {
			program.run();
		} finally {
			// Removed even when the program throws, so later tests do not keep collecting into
			// this list.
			root.removeAppender(appender);
		}
		return lines;
	}

	/**
	 * The lines of the part files of a Spark text output folder, sorted.
	 */
	public static List<String> outputLines(String folder) throws IOException {
		try (Stream<Path> parts = Files.list(Paths.get(folder))) {
			List<String> lines = new ArrayList<>();
			// Only part- files hold data; Spark also writes _SUCCESS and .crc files to the folder.
			for (Path part : (Iterable<Path>) parts.filter(p -> p.getFileName().toString().startsWith("part-"))::iterator) {
				lines.addAll(Files.readAllLines(part));
			}
			// Sorted because the order of lines across part files depends on partitioning.
			Collections.sort(lines);
			return lines;
		}
	}

	/**
	 * Loaded once; every key that a test does not change is read from here.
	 */
	private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("faresAndRules");

	/**
	 * Gives the class's static settings field the shipped settings with these values changed.
	 */
	public static void settings(Class<?> owner, Map<String, String> changed) throws ReflectiveOperationException {
		// The owner must declare a static ResourceBundle field with this name; otherwise this
		// throws NoSuchFieldException.
		Field field = owner.getDeclaredField("faresAndRulesProperties");
		field.setAccessible(true);
		field.set(null, new ResourceBundle() {
			@Override
			protected Object handleGetObject(String key) {
				// A changed key wins; a key in neither map nor bundle throws
				// MissingResourceException.
				return changed.containsKey(key) ? changed.get(key) : SETTINGS.getObject(key);
			}

			@Override
			public Enumeration<String> getKeys() {
				// Keys that exist only in the changed map can be read but are not listed.
				return SETTINGS.getKeys();
			}
		});
	}

	/**
	 * Sets a static field, such as the header lines and link date that a program's main would set.
	 */
	public static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static GigaSpace grid() {
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer(SETTINGS.getString("spaceURL"))).create();
	}

	public static void emptyGrid() throws IOException {
		// Requires the gigaspaces.stub.dir system property; without it Paths.get gets null and
		// throws.
		delete(Paths.get(System.getProperty("gigaspaces.stub.dir")));
	}

	public static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> paths = Files.walk(path)) {
				// Reverse order deletes children before their folder, so each folder is empty when
				// deleted; a failed delete is ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
