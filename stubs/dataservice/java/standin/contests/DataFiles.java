package standin.contests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading of the data files of the contests stand-ins: JSON arrays of rows, and times written
 * relative to today ("day-1 09:00") as in the events of the data service.
 */
final class DataFiles {
	static final File DATA = new File("stubs/dataservice/data");
	static final File FOLDER = new File(DATA, "contests");
	private static final Pattern RELATIVE_DAY = Pattern.compile("day([+-]\\d+)? (\\d{1,2}):(\\d{2})");

	private DataFiles() {
	}

	/** The rows of one file, or of all files "NAME.json" and "NAME.*.json" of a folder. */
	static List<JsonObject> rows(File folder, String name) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		File[] files = folder.listFiles((dir, file) -> file.equals(name + ".json") || (file.startsWith(name + ".") && file.endsWith(".json")));
		for (File file : files) {
			try {
				for (JsonElement row : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
					rows.add(row.getAsJsonObject());
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return rows;
	}

	static JsonArray array(List<JsonObject> rows) {
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}

	/** Epoch ms of "day+N HH:MM" in this machine's time zone. */
	static long millis(String relative) {
		Matcher m = RELATIVE_DAY.matcher(relative);
		if (!m.matches()) {
			throw new IllegalArgumentException("not a relative time: " + relative);
		}
		int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
		return LocalDate.now().plusDays(days).atTime(LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))))
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
