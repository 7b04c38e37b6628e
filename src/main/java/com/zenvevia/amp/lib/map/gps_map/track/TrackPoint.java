/*
 * Holds one sample of a track: a location as an integer microdegree point, a timestamp, altitude,
 * a track group number, the distance and speed since the previous sample, and accuracy. Text
 * fields for a distance label and instructions, and an optional list of sub-track points, are set
 * only through their setters.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.List;

public class TrackPoint {
	private GeoPoint gp;
	private Date timestamp;
	private double altitude;
	private int trackGroup;
	private double speedSinceLast;
	private double distanceSinceLast;
	private String distanceSinceLastString;
	private String instructions;
	private List<GeoPoint> subTrack;
	private float accuracy;

	public TrackPoint(GeoPoint gp, Date timestamp, double altitude, int trackGroup, double distance, double speed){
		this.gp = gp;
		this.timestamp = timestamp;
		this.altitude = altitude;
		this.trackGroup = trackGroup;
		this.distanceSinceLast = distance;
		this.speedSinceLast = speed;
		// Accuracy always starts at 0 and is set later through setAccuracy.
		this.accuracy = 0.0f;
	}
	
	/**
	 * Takes the current time and zeroes every numeric field.
	 */
	public TrackPoint(GeoPoint gp){
		this.gp = gp;
		this.timestamp = new Date();
		this.altitude = 0.0;
		this.trackGroup = 0;
		this.distanceSinceLast = 0.0;
		this.speedSinceLast = 0.0;
		this.accuracy = 0.0f;
	}
	
	public int getTrackGroup() {
		return trackGroup;
	}

	public void setTrackGroup(int trackGroup) {
		this.trackGroup = trackGroup;
	}

	public GeoPoint getPoint() {
		return gp;
	}
	
	public LatLng getLatLng() {
		// Microdegrees become degrees, so 51500000 gives 51.5.
		double latitude = gp.getLatitudeE6() / 1E6;
		double longitude = gp.getLongitudeE6() / 1E6;
		return new LatLng(latitude, longitude);
	}

	public void setPoint(GeoPoint gp) {
		this.gp = gp;
	}

	public Date getTime() {
		return timestamp;
	}

	public void setTime(Date timestamp) {
		this.timestamp = timestamp;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setSpeed(double speed) {
		this.speedSinceLast = speed;
	}

	public double getSpeed() {
		return speedSinceLast;
	}

	public void setDistance(double distance) {
		this.distanceSinceLast = distance;
	}

	public double getDistance() {
		return distanceSinceLast;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public String getDistanceString() {
		return distanceSinceLastString;
	}

	public void setDistanceString(String distanceSinceLastString) {
		this.distanceSinceLastString = distanceSinceLastString;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getInstructions() {
		return instructions;
	}

	/**
	 * Stores the given list, replacing any earlier one.
	 */
	public void addSubTrack(List<GeoPoint> subTrack) {
		this.subTrack = subTrack;
	}
	
	public List<GeoPoint> getSubTrack() {
		return subTrack;
	}
	
	@Override
	public String toString() {
		// Date.getSeconds gives only the seconds within the minute, from 0 to 59; a null point or
		// timestamp makes this throw.
		return "TrackPoint [gp=" + gp.getLatitudeE6() +","+ gp.getLongitudeE6() + ", timestamp="
				+ timestamp.getSeconds() + ", altitude=" + altitude
				+ ", trackGroup=" + trackGroup + ", speedSinceLast="
				+ speedSinceLast + ", distanceSinceLast="
				+ distanceSinceLast + ", distanceSinceLastString="
				+ distanceSinceLastString + ", instructions=" + instructions
				+ ", accuracy=" + accuracy +"]";
	}
	
	
}
