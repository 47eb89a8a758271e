/*
 * Stand-in for the GigaSpaces data grid client (com.j_spaces.core.client.SQLQuery): the entries of a class that
 * meet a where-clause of "path = 'value'" terms joined by "and"; a null or empty clause matches every entry.
 */
package com.j_spaces.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQuery<T> {

	private static final Pattern TERM = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*'([^']*)'\\s*");
	private final Class<T> type;
	private final List<String[]> terms = new ArrayList<>();

	public SQLQuery(Class<T> type, String where) {
		this.type = type;
		if (where != null && !where.trim().isEmpty()) {
			for (String term : where.split("(?i)\\s+and\\s+")) {
				Matcher m = TERM.matcher(term);
				if (!m.matches()) {
					throw new IllegalArgumentException("unsupported where-clause term: " + term);
				}
				terms.add(new String[] { m.group(1), m.group(2) });
			}
		}
	}

	public Class<T> getType() {
		return type;
	}

	public boolean matches(Object entry) {
		try {
			for (String[] term : terms) {
				Object value = entry;
				for (String name : term[0].split("\\.")) {
					value = value == null ? null
							: value.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(value);
				}
				if (!term[1].equals(String.valueOf(value))) {
					return false;
				}
			}
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot evaluate " + terms + " on " + entry, e);
		}
	}
}
