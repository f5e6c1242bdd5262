/*
 * Stand-in for the platform class kd.bos.algo.DataSet: an in-memory table (a row meta plus a list of
 * value arrays). Every operation builds a new set and leaves this one untouched, so a set can be
 * iterated any number of times until it is closed; reading a closed set throws. addField and
 * select understand a tiny expression language: field names, number, string and null literals,
 * "a + b" and "cast(x as string)".
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
	/** Rows of a closed set: any read throws, as reading a closed platform set fails. */
	private static final List<Object[]> CLOSED = new AbstractList<Object[]>() {
		@Override
		public Object[] get(int index) {
			throw new IllegalStateException("DataSet is closed");
		}

		@Override
		public int size() {
			throw new IllegalStateException("DataSet is closed");
		}
	};

	final RowMeta meta;
	/** Row values; the arrays are never modified once they are in a set, so sets may share them. */
	List<Object[]> rows;

	DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Iterator<Row> iterator() {
		final Iterator<Object[]> it = rows.iterator();
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new Row(meta, it.next());
			}
		};
	}

	public DataSet addField(String expr, String alias) {
		Expr e = new Parser(expr, meta).whole();
		Object[] column = new Object[rows.size()];
		for (int i = 0; i < column.length; i++) {
			column[i] = e.fn.apply(rows.get(i));
		}
		return withColumn(alias, e.typeFor(alias, meta), column);
	}

	/** Running sum of a field in row order; nulls add nothing. */
	public DataSet addBalanceField(String field, String alias) {
		int src = index(field);
		boolean decimal = meta.getFields()[src].getDataType() == DataType.BigDecimalType;
		Object sum = decimal ? BigDecimal.ZERO : (Object) 0L;
		Object[] column = new Object[rows.size()];
		for (int i = 0; i < column.length; i++) {
			Object v = rows.get(i)[src];
			if (v != null) {
				sum = Row.add(sum, v);
			}
			column[i] = sum;
		}
		return withColumn(alias, decimal ? DataType.BigDecimalType : DataType.LongType, column);
	}

	public DataSet removeFields(String... fields) {
		boolean[] drop = new boolean[meta.getFields().length];
		for (String f : fields) {
			drop[index(f)] = true;
		}
		List<Integer> keep = new ArrayList<>();
		for (int i = 0; i < drop.length; i++) {
			if (!drop[i]) {
				keep.add(i);
			}
		}
		Field[] old = meta.getFields();
		Field[] kept = new Field[keep.size()];
		for (int j = 0; j < kept.length; j++) {
			kept[j] = old[keep.get(j)];
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] n = new Object[kept.length];
			for (int j = 0; j < n.length; j++) {
				n[j] = r[keep.get(j)];
			}
			out.add(n);
		}
		return new DataSet(new RowMeta(kept), out);
	}

	/** Each item is "expr", "expr alias" or "expr as alias". */
	public DataSet select(String... items) {
		Expr[] exprs = new Expr[items.length];
		Field[] fields = new Field[items.length];
		for (int i = 0; i < items.length; i++) {
			Parser p = new Parser(items[i], meta);
			exprs[i] = p.expr();
			String name = p.alias();
			fields[i] = new Field(name, exprs[i].typeFor(name, meta));
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] n = new Object[exprs.length];
			for (int j = 0; j < n.length; j++) {
				n[j] = exprs[j].fn.apply(r);
			}
			out.add(n);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** Stable sort; each item is "field", "field ASC" or "field DESC". Nulls come first in ASC. */
	public DataSet orderBy(String[] items) {
		Comparator<Object[]> order = null;
		for (String item : items) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			if (parts.length > 2 || (parts.length == 2 && !parts[1].equalsIgnoreCase("asc")
					&& !parts[1].equalsIgnoreCase("desc"))) {
				throw new IllegalArgumentException("Bad order item: " + item);
			}
			final int col = index(parts[0]);
			Comparator<Object[]> c = (a, b) -> QFilter.compareValues(a[col], b[col]);
			if (parts.length == 2 && parts[1].equalsIgnoreCase("desc")) {
				c = c.reversed();
			}
			order = order == null ? c : order.thenComparing(c);
		}
		List<Object[]> out = new ArrayList<>(rows);
		if (order != null) {
			out.sort(order);
		}
		return new DataSet(meta, out);
	}

	/** Rows of this set then of other, matched by position, under this set's row meta. */
	public DataSet union(DataSet other) {
		if (other.meta.getFields().length != meta.getFields().length) {
			throw new IllegalArgumentException("Cannot union data sets with " + meta.getFields().length
					+ " and " + other.meta.getFields().length + " columns");
		}
		List<Object[]> out = new ArrayList<>(rows);
		out.addAll(other.rows);
		return new DataSet(meta, out);
	}

	public DataSet copy() {
		return new DataSet(meta, new ArrayList<>(rows));
	}

	public void close() {
		rows = CLOSED;
	}

	public GroupbyDataSet groupBy() {
		return new GroupbyDataSet(this, new String[0]);
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
	}

	public CachedDataSet cache(CacheHint hint) {
		String id = hint.getCacheId() != null ? hint.getCacheId() : UUID.randomUUID().toString();
		return CachedDataSet.put(id, meta, new ArrayList<>(rows), hint.getTimeout());
	}

	/** Position of a field, or IllegalArgumentException naming it. */
	int index(String field) {
		int i = meta.getFieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("Unknown field: " + field);
		}
		return i;
	}

	/** Replaces the column named alias in place, or appends it. */
	private DataSet withColumn(String alias, DataType type, Object[] column) {
		Field[] fields = meta.getFields();
		int at = meta.getFieldIndex(alias);
		int pos = at >= 0 ? at : fields.length;
		fields = Arrays.copyOf(fields, Math.max(fields.length, pos + 1));
		fields[pos] = new Field(alias, type);
		List<Object[]> out = new ArrayList<>(rows.size());
		for (int i = 0; i < column.length; i++) {
			Object[] r = Arrays.copyOf(rows.get(i), fields.length);
			r[pos] = column[i];
			out.add(r);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** A parsed expression: how to compute it from a row, and its static type. */
	private static final class Expr {
		final Function<Object[], Object> fn;
		final DataType type;
		/** Source field name for a plain field reference, else null. */
		final String field;
		final boolean nullLiteral;

		Expr(Function<Object[], Object> fn, DataType type, String field, boolean nullLiteral) {
			this.fn = fn;
			this.type = type;
			this.field = field;
			this.nullLiteral = nullLiteral;
		}

		/** A bare null takes the type of the same-named source field, if any. */
		DataType typeFor(String name, RowMeta meta) {
			if (!nullLiteral) {
				return type;
			}
			int i = meta.getFieldIndex(name);
			return i >= 0 ? meta.getFields()[i].getDataType() : DataType.StringType;
		}
	}

	/** Recursive-descent parser over a token list; "+" is the only operator. */
	private static final class Parser {
		private final String text;
		private final RowMeta meta;
		private final List<String> tokens = new ArrayList<>();
		private int pos;
		private Expr parsed;

		Parser(String text, RowMeta meta) {
			this.text = text;
			this.meta = meta;
			tokenize();
		}

		/** The whole text as one expression. */
		Expr whole() {
			Expr e = expr();
			if (pos < tokens.size()) {
				throw error();
			}
			return e;
		}

		Expr expr() {
			Expr e = term();
			while (pos < tokens.size() && tokens.get(pos).equals("+")) {
				pos++;
				final Expr l = e;
				final Expr r = term();
				DataType t = l.type == DataType.BigDecimalType || r.type == DataType.BigDecimalType
						? DataType.BigDecimalType : DataType.LongType;
				e = new Expr(v -> Row.add(l.fn.apply(v), r.fn.apply(v)), t, null, false);
			}
			parsed = e;
			return e;
		}

		/** Output name after expr(): the alias, else the field name, else the text itself. */
		String alias() {
			int left = tokens.size() - pos;
			if (left == 2 && tokens.get(pos).equalsIgnoreCase("as") && isName(tokens.get(pos + 1))) {
				return tokens.get(pos + 1);
			}
			if (left == 1 && isName(tokens.get(pos))) {
				return tokens.get(pos);
			}
			if (left != 0) {
				throw error();
			}
			return parsed.field != null ? parsed.field : text.trim();
		}

		private Expr term() {
			if (pos >= tokens.size()) {
				throw error();
			}
			String t = tokens.get(pos++);
			char c = t.charAt(0);
			if (c == '\'') {
				String s = t.substring(1, t.length() - 1);
				return new Expr(v -> s, DataType.StringType, null, false);
			}
			if (Character.isDigit(c) || c == '-') {
				return number(t);
			}
			if (!isName(t)) {
				throw error();
			}
			if (t.equalsIgnoreCase("null")) {
				return new Expr(v -> null, DataType.StringType, null, true);
			}
			if (t.equalsIgnoreCase("cast") && pos < tokens.size() && tokens.get(pos).equals("(")) {
				pos++;
				final Expr inner = expr();
				expect("as");
				expect("string");
				expect(")");
				return new Expr(v -> Row.toStr(inner.fn.apply(v)), DataType.StringType, null, false);
			}
			int i = meta.getFieldIndex(t);
			if (i < 0) {
				throw new IllegalArgumentException("Unknown field: " + t + " in expression: " + text);
			}
			Field f = meta.getFields()[i];
			return new Expr(v -> v[i], f.getDataType(), f.getName(), false);
		}

		private Expr number(String t) {
			Object value;
			DataType type;
			if (t.indexOf('.') >= 0) {
				value = new BigDecimal(t);
				type = DataType.BigDecimalType;
			} else {
				long l = Long.parseLong(t);
				boolean small = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE;
				value = small ? (Object) (int) l : (Object) l;
				type = small ? DataType.IntegerType : DataType.LongType;
			}
			final Object constant = value;
			return new Expr(v -> constant, type, null, false);
		}

		private void expect(String word) {
			if (pos >= tokens.size() || !tokens.get(pos).equalsIgnoreCase(word)) {
				throw error();
			}
			pos++;
		}

		private static boolean isName(String t) {
			char c = t.charAt(0);
			return Character.isLetter(c) || c == '_';
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("Cannot parse expression: " + text);
		}

		/** Tokens: 'string', number (optionally signed), name (letters, digits, _ and dots), ( ) +. */
		private void tokenize() {
			int i = 0;
			int n = text.length();
			while (i < n) {
				char c = text.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				} else if (c == '\'') {
					i = text.indexOf('\'', i + 1) + 1;
					if (i == 0) {
						throw error();
					}
				} else if (c == '(' || c == ')' || c == '+') {
					i++;
				} else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
					i++;
					while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
						i++;
					}
				} else if (Character.isLetter(c) || c == '_') {
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
							|| text.charAt(i) == '.')) {
						i++;
					}
				} else {
					throw error();
				}
				tokens.add(text.substring(start, i));
			}
		}
	}
}
