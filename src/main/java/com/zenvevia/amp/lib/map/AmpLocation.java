/*
 * Serializable record of a named point with latitude, longitude, an item id, an icon path and
 * keywords, plus a ten-slot ring buffer of recent bearings that getAverageBearing averages. It
 * converts itself to an Android Location and gives the distance in miles to another Location.
 */
package com.zenvevia.amp.lib.map;

import android.location.Location;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AmpLocation implements Serializable {
	private static final long serialVersionUID = -791076746420388907L;
	private String name;
	private double latitude;
	private double longitude;
	private float bearing;
	private float distance;
	private float[] bearingBuffer;
	private int bufferIndex;
	private String iconPath;
	private List<String> keywords;
	
	private int itemId;
	private final String TAG = "AmpLocation";
	
	public AmpLocation(String inName, float inLatitude, float inLongitude, int itemId)
	{
		name = inName;
		latitude = inLatitude;
		longitude = inLongitude;
		this.itemId = itemId;
		
		// Ten slots, so the average covers at most the last ten bearings.
		this.bearingBuffer = new float[10];
	}
	
	public AmpLocation(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public void setLatitude(float latitude){
		this.latitude = latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public void setLongitude(float longitude){
		this.longitude = longitude;
	}
	
	public void setItemId(int itemId){
		this.itemId = itemId;
	}
	
	public int getItemId(){
		return itemId;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		
		// Writes at the current slot and wraps to 0 after the tenth, overwriting the oldest value.
		this.bearingBuffer[bufferIndex] = bearing;
		this.bufferIndex++;
		if(this.bufferIndex >= this.bearingBuffer.length)
			this.bufferIndex = 0;
	}
	
	public float getAverageBearing(){
		int total = 0;
		int count = 0;
		float average = 0;
		
		for(float b : this.bearingBuffer){
			// Zero entries count as empty slots and are skipped; e.g. 90 and 180 with eight zeros
			// give total 270, count 2 and average 135.
			if(b != 0){
				total += b;
				count ++;
			}
		}
		
		if(count > 0)
			average = total / count;
		
		Log.d(TAG,"name: "+this.name+" total:"+total+" count:"+count+" average:"+average);
			return average;
	}

	public void setDistance(float distance) {
	    this.distance = distance;
	}
	
	public float getDistance() {
	    return distance;
	}

	/**
	 * distanceTo returns meters, and dividing by 1609.344 meters per mile converts them; 3218.688
	 * m gives 2.0.
	 */
	public double getDistanceToLocation(Location loc){
		Location loc2 = new Location("null");
		loc2.setLatitude(this.getLatitude());
		loc2.setLongitude(this.getLongitude());
		
		// meters to miles
		double dist = (loc.distanceTo(loc2) / 1609.344);
		
		return dist;
	}
	
	public Location getLocation(){
		Location loc = new Location("none");
		loc.setLatitude(this.latitude);
		loc.setLongitude(this.longitude);
		
		return loc;
	}
	
	public void addKeyword(String keyword){
		// The list is created on first use; null keywords are not added.
		if(this.keywords == null)
			this.keywords = new ArrayList<String>();
		
		if(keyword != null)
			this.keywords.add(keyword);
	}
	
	public List<String> getKeywords(){
		if(this.keywords == null)
			keywords = new ArrayList<String>();
		
		// Returns the live list, so changes made by the caller change this object.
		return this.keywords;
	}

	public void setKeywords(List<String> keywords) {
		// Null keeps the existing list.
		if(keywords != null)
			this.keywords = keywords;
	}
	
	public void setIconPath(String path){
		this.iconPath = path;
	}
	
	public String getIconPath(){
		return this.iconPath;
	}
	
	

}
