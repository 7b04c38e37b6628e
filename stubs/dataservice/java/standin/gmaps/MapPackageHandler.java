package standin.gmaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.dataservice.DataService;

/**
 * Stand-in for the web server that hosts the zoo's tile map packages (the maps' "mappath"
 * setting points here: "{dataservice}gmaps/maps/NAME.zip"): GET gmaps/maps/NAME answers the file
 * NAME of data/gmaps/maps/, a zip of PNG tiles named ZOOM/X/Y.png with TMS rows.
 */
public class MapPackageHandler implements DataService.Handler {
	private static final File FOLDER = new File("stubs/dataservice/data/gmaps/maps");

	@Override
	public String prefix() {
		return "/gmaps/maps/";
	}

	@Override
	public byte[] handle(String method, String path, String query, String body) throws IOException {
		File file = new File(FOLDER, path.substring(prefix().length()));
		if (!file.isFile() || !file.getParentFile().equals(FOLDER)) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}
}
