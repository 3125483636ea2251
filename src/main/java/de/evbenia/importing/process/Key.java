/*
 * Composite key that compares element lists position by position, counting a null and an element
 * whose toString is empty as the same, so that it can serve as a hash key.
 */
package de.evbenia.importing.process;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite key of elements. Null and empty elements
 * are treated as equal to each other.
 *
 */
public class Key {

	public List<Object> elements = new ArrayList<Object>();

	@Override
	public boolean equals(final Object obj) {

		if (!(obj instanceof Key) || ((Key) obj).elements.size() != elements.size())
			return false;

		for (int i = 0; i < elements.size(); i++) {

			Object e1 = elements.get(i);
			Object e2 = ((Key) obj).elements.get(i);

			// For example, null against "" matches, but null against "a" fails.
			if ((e1 == null) || e1.toString().isEmpty()) {
				if ((e2 != null) && !e2.toString().isEmpty())
					return false;
			}
			else {
				if (!e1.equals(e2))
					return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The sum skips nulls, and an empty String also hashes to 0, so it adds nothing either.
		int code = 0;
		for (Object o : elements) {
			if (o != null)
				code += o.hashCode();
		}
		return code;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object object : elements) {
			// A null element appends as "null".
			sb.append(object);
		}
		return sb.toString();
	}
}
