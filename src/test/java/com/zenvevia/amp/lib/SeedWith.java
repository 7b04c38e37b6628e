package com.zenvevia.amp.lib;

import com.zenvevia.amp.launch.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.dataservice.DataService;

/**
 * The data service stand-in over a copy of the seed (stubs/dataservice/data) with more rows that
 * a test adds, e.g. app-domain settings that pick another home screen. Rows added here use ids
 * from 11000 up.
 */
public class SeedWith {
	private final File folder;
	private DataService service;

	public SeedWith() throws IOException {
		folder = Files.createTempDirectory("seed").toFile();
		for (File file : new File("stubs/dataservice/data").listFiles((dir, name) -> name.endsWith(".json"))) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** App-domain settings rows: name, value, name, value... */
	public SeedWith settings(String... nameValues) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < nameValues.length; i += 2) {
			json.append(i > 0 ? "," : "").append("{\"Id\":").append(11000 + i / 2).append(",\"Revision\":1,\"Name\":\"")
					.append(nameValues[i]).append("\",\"Value\":\"").append(nameValues[i + 1]).append("\"}");
		}
		return rows("appdomainsettings", json.append("]").toString());
	}

	/** More rows of a service, as a JSON array in the wire form. */
	public SeedWith rows(String service, String json) throws IOException {
		Files.writeString(new File(folder, service + ".test.json").toPath(), json);
		return this;
	}

	/** Starts the stand-in and points the app at it; returns its base URL. */
	public String start(AppHost host) throws IOException {
		service = new DataService(folder);
		service.start(0);
		host.pointDataServiceAt(service.getBaseUrl());
		return service.getBaseUrl();
	}

	public void stop() {
		if (service != null) {
			service.stop();
		}
	}

}
