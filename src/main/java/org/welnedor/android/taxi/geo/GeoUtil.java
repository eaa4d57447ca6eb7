package org.welnedor.android.taxi.geo;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class GeoUtil {
	
	private static Geo2Area geo2Area=null;

	public static Geo2Area getGeo2Area(Context ctx) throws IOException {
		// Built once and cached for the whole process. Later calls ignore ctx and reuse the first
		// instance.
		if (geo2Area == null) {
			AssetManager am = ctx.getAssets();
			InputStream is = am.open("twTown1982.wkb");
			geo2Area = new Geo2Area(ctx, is);
		}
		return geo2Area;
	}
}
