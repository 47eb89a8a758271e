package com.aa.rpt.faresAndRulesUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

/**
 * What the tests share: settings that differ from faresAndRules.properties, an empty grid, and clean output folders.
 */
public class TestSupport {

	private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("faresAndRules");

	/**
	 * Gives the class's static settings field the shipped settings with these values changed.
	 */
	public static void settings(Class<?> owner, Map<String, String> changed) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField("faresAndRulesProperties");
		field.setAccessible(true);
		field.set(null, new ResourceBundle() {
			@Override
			protected Object handleGetObject(String key) {
				return changed.containsKey(key) ? changed.get(key) : SETTINGS.getObject(key);
			}

			@Override
			public Enumeration<String> getKeys() {
				return SETTINGS.getKeys();
			}
		});
	}

	public static GigaSpace grid() {
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer(SETTINGS.getString("spaceURL"))).create();
	}

	public static void emptyGrid() throws IOException {
		delete(Paths.get(System.getProperty("gigaspaces.stub.dir")));
	}

	public static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> paths = Files.walk(path)) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
