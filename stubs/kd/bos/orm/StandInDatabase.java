/*
 * Stub-only class with no platform counterpart: the in-memory database that every stand-in reads. Entities are
 * lists of DynamicObject rows keyed by entity name (case-insensitive), loaded from JSON files or put by tests.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class StandInDatabase {

	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

	/** Unmodifiable row lists keyed by lower-cased entity name. */
	private static final Map<String, List<DynamicObject>> ENTITIES = new ConcurrentHashMap<>();

	private StandInDatabase() {
	}

	/** Clears the database, then loads every {@code <entity>.json} file (a JSON array of objects) of the folder. */
	public static void load(Path folder) {
		clear();
		List<Path> files = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.json")) {
			for (Path file : stream) {
				files.add(file);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot list data folder " + folder, e);
		}
		Collections.sort(files);
		for (Path file : files) {
			String fileName = file.getFileName().toString();
			put(fileName.substring(0, fileName.length() - ".json".length()), readRows(file));
		}
	}

	private static List<DynamicObject> readRows(Path file) {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);
			if (!root.isJsonArray()) {
				throw new IllegalArgumentException("expected a JSON array of objects");
			}
			List<DynamicObject> rows = new ArrayList<>();
			for (JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) {
					throw new IllegalArgumentException("expected a JSON object but found " + element);
				}
				rows.add((DynamicObject) toValue(element));
			}
			return rows;
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read data file " + file, e);
		} catch (JsonParseException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Bad data file " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converts JSON to stand-in values: object -> DynamicObject, array -> DynamicObjectCollection (primitive
	 * elements wrapped as a DynamicObject with property id), whole number -> Long, other number -> BigDecimal,
	 * "yyyy-MM-dd" -> Date at local midnight, other string -> String, boolean -> Boolean, null -> null.
	 */
	public static Object toValue(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return null;
		}
		if (e.isJsonObject()) {
			DynamicObject object = new DynamicObject();
			for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
				object.set(member.getKey(), toValue(member.getValue()));
			}
			return object;
		}
		if (e.isJsonArray()) {
			JsonArray array = e.getAsJsonArray();
			DynamicObjectCollection collection = new DynamicObjectCollection();
			for (JsonElement element : array) {
				if (element.isJsonObject()) {
					collection.add((DynamicObject) toValue(element));
				} else {
					DynamicObject wrapper = new DynamicObject();
					wrapper.set("id", toValue(element));
					collection.add(wrapper);
				}
			}
			return collection;
		}
		JsonPrimitive primitive = e.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			if (number.signum() == 0 || number.stripTrailingZeros().scale() <= 0) {
				try {
					return number.longValueExact();
				} catch (ArithmeticException tooBig) {
					return number;
				}
			}
			return number;
		}
		String text = primitive.getAsString();
		if (DATE.matcher(text).matches()) {
			try {
				return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException bad) {
				throw new IllegalArgumentException("invalid date " + text, bad);
			}
		}
		return text;
	}

	/** Replaces the rows of an entity. */
	public static void put(String entity, List<DynamicObject> rows) {
		ENTITIES.put(key(entity), Collections.unmodifiableList(new ArrayList<>(rows)));
	}

	/** The rows of an entity (unmodifiable), or an empty list for an unknown entity. */
	public static List<DynamicObject> rows(String entity) {
		List<DynamicObject> rows = ENTITIES.get(key(entity));
		return rows == null ? Collections.<DynamicObject>emptyList() : rows;
	}

	public static void clear() {
		ENTITIES.clear();
	}

	private static String key(String entity) {
		return entity.toLowerCase(Locale.ROOT);
	}
}
