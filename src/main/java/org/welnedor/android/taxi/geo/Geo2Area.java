package org.welnedor.android.taxi.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.InputStreamInStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.io.InputStream;

import org.welnedor.android.taxi.R;

public class Geo2Area {
	GeometryFactory geoFactory= new GeometryFactory();
	private GeometryCollection collection=null;
	private final String[] areaNames;

	public Geo2Area(Context ctx, InputStream wkbStream) {
		areaNames = ctx.getResources().getStringArray(R.array.area_name);
		WKBReader reader = new WKBReader();
		try {
			// The WKB data must hold a GeometryCollection, or this cast fails.
			collection = (GeometryCollection) reader.read(new InputStreamInStream(wkbStream));
			System.out.println("Count: "+collection.getNumGeometries());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getArea(double lat,double lng) {
		// JTS points are x/y, so longitude goes first and latitude second.
		Point point = geoFactory.createPoint(new Coordinate(lng,lat));
		for (int i = 0; i < collection.getNumGeometries(); i++) {
			Geometry part = collection.getGeometryN(i);
			if(part.contains(point)){
				// Names are matched to geometries by index, so area_name must list them in the
				// same order as the geometries in the WKB file.
				return areaNames[i];
			} 
		}
		// Null means no geometry contains the point. A point lying exactly on a border is not
		// contained.
		return null;

	}

}
