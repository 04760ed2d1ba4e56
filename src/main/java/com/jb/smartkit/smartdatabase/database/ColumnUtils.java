package com.jb.smartkit.smartdatabase.database;

import java.util.List;

/**
 * Joins column items into SQL fragments.
 */
public final class ColumnUtils {

	/**
	 * Gives the text of one item of merged list.
	 */
	public interface ValueGetter<T> {
		String value(T from);
	}

	private ColumnUtils() {
	}

	/**
	 * Joins text of each item followed by suffix. For example, [owner_id, owner_code] with suffix
	 * " = ?" and separator ", " give "owner_id = ?, owner_code = ?".
	 * @param list items to be joined
	 * @param suffix text added after each item, null for none
	 * @param separator text between items
	 * @param getter gives text of item, null for its toString()
	 * @return joined text
	 */
	public static <T> String merge(List<T> list, String suffix, String separator, ValueGetter<T> getter) {
		StringBuilder builder = new StringBuilder();
		for (T item : list) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(getter == null ? item.toString() : getter.value(item));
			if (suffix != null) {
				builder.append(suffix);
			}
		}
		return builder.toString();
	}
}
