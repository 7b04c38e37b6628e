package com.zenvevia.amp.lib.map.tiled;

import com.zenvevia.amp.lib.map.gps_map.tile.ZippedTileMapActivity;

/**
 * The tiled map that is not a GPS map: the map's tile package, downloaded and shown over a
 * plain cover instead of the base map (ZippedTileMapActivity).
 */
public class TileMapActivity extends ZippedTileMapActivity {
}
