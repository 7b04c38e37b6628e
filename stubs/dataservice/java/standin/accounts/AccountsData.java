package standin.accounts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reading of the data files of the accounts stand-ins in stubs/dataservice/data/accounts. */
final class AccountsData {
	static final File FOLDER = new File("stubs/dataservice/data/accounts");

	private AccountsData() {
	}

	/** The rows of the JSON array in FOLDER/NAME.json. */
	static List<JsonObject> rows(String name) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		try {
			for (JsonElement row : JsonParser.parseString(Files.readString(new File(FOLDER, name + ".json").toPath())).getAsJsonArray()) {
				rows.add(row.getAsJsonObject());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}
}
