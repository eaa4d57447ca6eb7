/*
 * Builds a 512-pixel online tile source and installs it on a map view, scaling osmdroid's global
 * tile size to screen density.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class TileSource extends OnlineTileSourceBase {

	public TileSource(Context ctx) {
		super("Wikimedia@2x", 0, 20, 512, "",
				new String[] { "https://maps.tiles.example/osm-intl/" });
	}

	@Override
	public String getTileURLString(long aTile) {
		return getBaseUrl() + MapTileIndex.getZoom(aTile) + "/" + MapTileIndex.getX(aTile) + "/"
				+ MapTileIndex.getY(aTile) + "@2x.png";
	}

	public static void initTileSource(MapView view, Context ctx) {
		TileSource tileSource = new TileSource(ctx);
		view.setTileSource(tileSource);
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Half the 512-pixel source size times density, truncated: a density of 2.0 gives 512 and
		// 1.5 gives 384.
		TileSystem.setTileSize((int) (tileSource.getTileSizePixels() * scale * 0.5));
	}

}
