/*
 * Stand-in for the platform class kd.bos.orm.query.QFilter: a condition "property operator value" with a chain
 * of AND/OR conditions. Here it is also evaluated in memory against DynamicObject rows by the other stand-ins.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList(
			"=", "!=", "<>", "<", "<=", ">", ">=", "in", "not in", "like", "is null", "is not null"));

	private final String property;
	private final String cp;
	/** The operator in lower case with single spaces, e.g. "not in". */
	private final String op;
	private final Object value;
	private final ArrayList<Link> chain = new ArrayList<>();

	/** Lookup set of an in / not in value, built on first use. */
	private transient volatile InLookup inLookup;
	/** Compiled pattern of a like value, built on first use. */
	private transient volatile Pattern likePattern;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.op = cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		chain.add(new Link(true, filter));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		chain.add(new Link(false, filter));
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** Stand-in evaluation: this condition, then the chain combined strictly left to right. */
	public boolean test(DynamicObject row) {
		boolean result = testSelf(row);
		for (Link link : chain) {
			result = link.and ? result && link.filter.test(row) : result || link.filter.test(row);
		}
		return result;
	}

	private boolean testSelf(DynamicObject row) {
		if (!OPERATORS.contains(op)) {
			throw new IllegalArgumentException("Unsupported QFilter operator '" + cp + "' in " + this);
		}
		Object actual = unwrap(row.get(property));
		if ("is null".equals(op)) {
			return actual == null;
		}
		if ("is not null".equals(op)) {
			return actual != null;
		}
		if (actual == null) {
			return false;
		}
		switch (op) {
			case "in":
				return inLookup().contains(actual);
			case "not in":
				InLookup lookup = inLookup();
				return !lookup.hasNull && !lookup.contains(actual);
			case "like":
				return value != null && likePattern().matcher(text(actual)).matches();
			default:
				break;
		}
		if (value == null) {
			return false;
		}
		int c = compareValues(actual, value);
		switch (op) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			default:
				return c >= 0;
		}
	}

	/**
	 * Orders two values, nulls first: two Numbers numerically, two Dates by time, anything else by String form
	 * ignoring trailing spaces. A DynamicObject stands for its primary key.
	 */
	public static int compareValues(Object a, Object b) {
		a = unwrap(a);
		b = unwrap(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return decimal((Number) a).compareTo(decimal((Number) b));
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		return padded(a).compareTo(padded(b));
	}

	private static Object unwrap(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static BigDecimal decimal(Number n) {
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	private static String text(Object v) {
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	/** String form without trailing spaces, as SQL padded comparison sees it. */
	private static String padded(Object v) {
		String s = text(v);
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	/** Elements of a Collection or array value; a single other value counts as a one-element list. */
	private static List<Object> elements(Object v) {
		List<Object> list = new ArrayList<>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				list.add(Array.get(v, i));
			}
		} else if (v != null) {
			list.add(v);
		}
		return list;
	}

	private InLookup inLookup() {
		InLookup lookup = inLookup;
		if (lookup == null) {
			lookup = new InLookup(elements(value));
			inLookup = lookup;
		}
		return lookup;
	}

	private Pattern likePattern() {
		Pattern pattern = likePattern;
		if (pattern == null) {
			StringBuilder regex = new StringBuilder();
			StringBuilder literal = new StringBuilder();
			for (char ch : text(value).toCharArray()) {
				if (ch == '%' || ch == '_') {
					if (literal.length() > 0) {
						regex.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					regex.append(ch == '%' ? ".*" : ".");
				} else {
					literal.append(ch);
				}
			}
			if (literal.length() > 0) {
				regex.append(Pattern.quote(literal.toString()));
			}
			pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
			likePattern = pattern;
		}
		return pattern;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (!"is null".equals(op) && !"is not null".equals(op)) {
			sb.append(' ');
			if ("in".equals(op) || "not in".equals(op)) {
				List<Object> items = elements(value);
				sb.append('(');
				for (int i = 0; i < items.size() && i < 10; i++) {
					sb.append(i == 0 ? "" : ", ").append(format(items.get(i)));
				}
				sb.append(items.size() > 10 ? ", ... " + items.size() + " values)" : ")");
			} else {
				sb.append(format(value));
			}
		}
		for (Link link : chain) {
			sb.append(link.and ? " AND " : " OR ");
			boolean group = !link.filter.chain.isEmpty();
			sb.append(group ? "(" : "").append(link.filter).append(group ? ")" : "");
		}
		return sb.toString();
	}

	private static String format(Object v) {
		if (v instanceof Date) {
			return String.format("%tF %<tT", (Date) v);
		}
		return text(unwrap(v));
	}

	/** One AND/OR step of the chain. */
	private static final class Link implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean and;
		private final QFilter filter;

		Link(boolean and, QFilter filter) {
			this.and = and;
			this.filter = filter;
		}
	}

	/** Lookup key of an in / not in element: numbers by value, dates by time, anything else by padded text. */
	private static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = decimal((Number) v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		return v instanceof Date ? v : padded(v);
	}

	/** Hash set of the non-null elements' keys, remembering whether a null element was listed. */
	private static final class InLookup {
		private final Set<Object> keys = new HashSet<>();
		private boolean hasNull;

		InLookup(List<Object> items) {
			for (Object item : items) {
				item = unwrap(item);
				if (item == null) {
					hasNull = true;
				} else {
					keys.add(key(item));
				}
			}
		}

		boolean contains(Object actual) {
			return keys.contains(key(unwrap(actual)));
		}
	}
}
