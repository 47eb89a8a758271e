/*
 * Stand-in for the GigaSpaces data grid client (org.openspaces.core.GigaSpace), which no package registry serves.
 * It keeps the entries of a space in files, one file per entry class under <gigaspaces.stub.dir>/<space name>/
 * (default folder: grid), so that what one program writes the next one reads. It talks to no network.
 * Only the members the project calls are here.
 */
package org.openspaces.core;

import com.gigaspaces.client.ChangeResult;
import com.gigaspaces.client.ChangeSet;
import com.j_spaces.core.client.SQLQuery;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GigaSpace {

	private final Path spaceDir;

	public GigaSpace(String spaceName) {
		this.spaceDir = Paths.get(System.getProperty("gigaspaces.stub.dir", "grid"), spaceName);
	}

	/**
	 * Writes the entry, replacing the one with the same spaceId; an entry whose spaceId is null gets a new one.
	 */
	public <T> void write(T entry) {
		synchronized (GigaSpace.class) {
			Map<String, Object> entries = load(entry.getClass());
			entries.put(spaceId(entry), entry);
			store(entry.getClass(), entries);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T[] readMultiple(SQLQuery<T> query) {
		synchronized (GigaSpace.class) {
			List<T> found = new ArrayList<>();
			load(query.getType()).values().stream().filter(query::matches).forEach(e -> found.add((T) e));
			return found.toArray((T[]) Array.newInstance(query.getType(), found.size()));
		}
	}

	public <T> ChangeResult<T> change(SQLQuery<T> query, ChangeSet changeSet) {
		synchronized (GigaSpace.class) {
			Map<String, Object> entries = load(query.getType());
			int changed = 0;
			for (Object entry : entries.values()) {
				if (query.matches(entry)) {
					changeSet.applyTo(entry);
					changed++;
				}
			}
			store(query.getType(), entries);
			return new ChangeResult<>(changed);
		}
	}

	public <T> void clear(SQLQuery<T> query) {
		synchronized (GigaSpace.class) {
			Map<String, Object> entries = load(query.getType());
			entries.values().removeIf(query::matches);
			store(query.getType(), entries);
		}
	}

	private static String spaceId(Object entry) {
		try {
			Method getter = entry.getClass().getMethod("getSpaceId");
			String id = (String) getter.invoke(entry);
			if (id == null) {
				id = UUID.randomUUID().toString();
				entry.getClass().getMethod("setSpaceId", String.class).invoke(entry, id);
			}
			return id;
		} catch (NoSuchMethodException e) {
			return UUID.randomUUID().toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Path file(Class<?> type) {
		return spaceDir.resolve(type.getName() + ".ser");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> load(Class<?> type) {
		Path file = file(type);
		if (!Files.exists(file)) {
			return new LinkedHashMap<>();
		}
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
			return (Map<String, Object>) in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void store(Class<?> type, Map<String, Object> entries) {
		try {
			Files.createDirectories(spaceDir);
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file(type)))) {
				out.writeObject(entries);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String toString() {
		return "GigaSpace stand-in at " + spaceDir;
	}
}
