/*
 * Turns a track's points into a line chart of average altitude per whole minute since the track's
 * start. execute walks the points once, keeping a running average for the current minute and
 * emitting it as one data point when a point from a later minute arrives. It also tracks the
 * lowest and highest emitted averages. Those bounds, padded by 200, set the y range, and the last
 * minute reached sets the x range and label count.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AltitudeChart extends AbstractChart{

	private final String TAG = "AltitudeChart";
	/**
	 * Seeds for the running max and min: max starts at the low value and min at the high one, so
	 * the first emitted average replaces both.
	 */
	private final double LOWEST_ALTITUDE = -1385;
	private final double HIGHEST_ALTITUDE = 29035;
	private Track mTrack;

	public AltitudeChart(Track track){
		mTrack = track;
	}

	@Override
	public GraphicalView execute(Context ctx){
		String[] titles = new String[] {"Altitude"};
		List<Double> x = new ArrayList<Double>();
		List<Double> y = new ArrayList<Double>();

		int countMins = 0;
		double avgAltitude = 0, maxAltitude = LOWEST_ALTITUDE, minAltitude = HIGHEST_ALTITUDE;
		int countPoints = 0;
		boolean firstRun = true;

		for(TrackPoint tp : mTrack.getPoints()){
			//Check time since start 
			double elapsed = (tp.getTime().getTime() / 1000.0) - mTrack.getStartTime().getTimeInMillis() / 1000.0;
			//Check to see if new minute, if so add point
			int elapsedMins = (int)Math.floor(elapsed / 60.0);

			Log.d(TAG, "Elapsed time is " + elapsed + " elapsed minutes is " + elapsedMins);

			//If new minute, add new data point,  Floor the minutes so we measure minutes in full chunks
			if(elapsedMins > countMins){
				// Minutes with no counted points emit nothing, so skipped minutes leave gaps in x
				// rather than zero values; the collected average is plotted at the new minute's
				// index.
				if(countPoints > 0){
					Log.d(TAG, "New data point saving x="+elapsedMins + " y=" + avgAltitude);
					//add new data point
					x.add(new Double(elapsedMins));
					y.add(new Double(avgAltitude));

					//Calculate min / maxs as we go (for the chart metadata)
					if(avgAltitude > maxAltitude)
						maxAltitude = avgAltitude;
					if(avgAltitude < minAltitude)
						minAltitude = avgAltitude;
				}

				//Roll over / reset counters
				countPoints = 0;
				avgAltitude = 0;
				countMins = elapsedMins;
			} 

			//Recalculate altitude based on this new point now
			Log.d(TAG, "Recalculating average with new altitude "+tp.getAltitude() );
			// The first point of the track is not counted and only clears firstRun. Later points
			// update the running mean: with 2 points averaging 100 and a new altitude of 130,
			// (2*100+130)/3 = 110.
			if(!firstRun){
				if(countPoints > 0)
					avgAltitude = ( ( countPoints * avgAltitude ) + tp.getAltitude() ) / (countPoints + 1);
				else
					avgAltitude = tp.getAltitude();
				countPoints++;
			}
			else{
				firstRun = false;
			}
		}

		List<List<Double>> xSet = new ArrayList<List<Double>>();
		xSet.add(x);
		List<List<Double>> ySet = new ArrayList<List<Double>>();
		ySet.add(y);

		int[] colors = new int[] { Color.BLUE };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE};
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);

		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}

		//Chart parameters based on minimum / maximum altitude discovered
		Log.d(TAG, "Plotting x from 0 to " + (countMins));
		Log.d(TAG, "Plotting y from 0 to " + (maxAltitude)+"200");
		// If no point was ever emitted, min and max keep their seeds and the y range passed is
		// 28835 to -1185.
		setChartSettings(renderer, "Altitude", "Minutes", "Feet",
				0, countMins+1, minAltitude-200, maxAltitude+200, Color.LTGRAY, Color.GRAY);    

		renderer.setXLabels(countMins+1);
		renderer.setYLabels(10); 
		renderer.setShowGrid(true);

		return ChartFactory.getLineChartView(ctx, buildDataset(titles, xSet, ySet), renderer);
	}

	@Override
	public String getDesc() {
		return "Altitude";
	}

	@Override
	public String getName() {
		return "Altitude";
	}


}
