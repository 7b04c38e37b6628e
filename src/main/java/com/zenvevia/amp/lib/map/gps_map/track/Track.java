/*
 * Holds one recorded track: an ordered list of TrackPoint samples with its name, notes, visibility
 * and timing, plus summary figures. Points added through addNewPoint update the maximum speed, a
 * running average speed and the total distance as they arrive, while addPoint and the setters
 * change the list or figures directly. Elapsed time comes from the start and end Calendars; the
 * readable duration is instead built from a seconds count set separately.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Track {
	private final String TAG = "Track";
	private int id;
	private String name = "";
	private Calendar startTime;
	private Calendar endTime;
	private List<TrackPoint> points;
	private double distance;
	private double avgSpeed;
	private double maxSpeed;
	private String duration;
	private boolean visible;
	private boolean hasPhotos;
	private String notes;
	private String timezoneId;
	private int durationSeconds;

	/**
	 * Unit sizes used by getDurationString to split the seconds count.
	 */
	private final int SECONDS_IN_DAY = 86400;
	private final int SECONDS_IN_HOUR = 3600;
	private final int SECONDS_IN_MINUTE = 60;
	
	public Track(){
		points = new ArrayList<TrackPoint>();
		name = "";
		// The start time defaults to the moment of construction, and timezoneId is taken from that
		// calendar's default zone.
		startTime = new GregorianCalendar();
		startTime.getTimeZone().getID(); 
		timezoneId = startTime.getTimeZone().getID();
		notes = "";
		id = 0;
		distance = 0.0;
		avgSpeed = 0.0;
		maxSpeed = 0.0;
		visible = true;
		hasPhotos = false;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Calendar  getStartTime() {
		return startTime;
	}
	public void setStartTime(Calendar date) {
		startTime = date;
	} 
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public List<TrackPoint> getPoints() {
		return points;
	}
	public boolean isValid(){
		return points.size() > 0;
	}
	/**
	 * An empty track yields a new placeholder point at 0,0 with the current time and zero values;
	 * it is not added to the list.
	 */
	public TrackPoint getStartPoint(){
		return points.size() > 0 ? points.get(0) : new TrackPoint(new GeoPoint(0, 0), new Date(), 0, 0, 0, 0);
	}
	
	public TrackPoint getEndPoint(){
		return points.size() > 0 ? points.get(points.size() - 1) : new TrackPoint(new GeoPoint(0, 0), new Date(), 0, 0, 0, 0);
	}
	public void setPoints(List<TrackPoint> points) {
		this.points = points;
	}
	public void addNewPoint(TrackPoint point){
		if(point.getSpeed() > maxSpeed){
			maxSpeed = point.getSpeed();
		}
		// The average covers each point after the first: speeds 5, 4 and 6 give 4 after the second
		// point and (4 + 6) / 2 = 5 after the third. A negative speed leaves the average
		// unchanged, although the point is still added.
		if((points.size() > 0) && (point.getSpeed() >= 0)){
			avgSpeed = (avgSpeed*(points.size() -1) + point.getSpeed())/points.size();
		}
		// Each point carries its distance since the previous point, so the total is their sum.
		distance = distance + point.getDistance();
		points.add(point);
		
	}
	/**
	 * Unlike addNewPoint, leaves the distance and speed figures unchanged.
	 */
	public void addPoint(TrackPoint point){
		points.add(point);
	}
	public void setDistance(float distance) {
		this.distance = distance;
	} 
	public double getDistance() {
		return distance;
	}
	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	public double getAvgSpeed() {
		return avgSpeed;
	}
	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public double getMaxSpeed() {
		return maxSpeed;
	}
	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}
	public Calendar  getEndTime() {
		return endTime;
	}
	
	public void setTimezoneId(String tzId){
		timezoneId = tzId;
	}
	
	public String getTimezoneId(){
		return timezoneId;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	public boolean isVisible(){
		return visible;
	}
	
	public void setHasPhotos(boolean hasPhotos){
		this.hasPhotos = hasPhotos;
	}
	
	public boolean hasPhotos(){
		return hasPhotos;
	}
	public long getElapsedTime(){
		// Without an end time the track counts as still running and is measured up to now, in
		// milliseconds.
		return endTime != null ? endTime.getTimeInMillis() - startTime.getTimeInMillis()
				: new Date().getTime() - startTime.getTimeInMillis();
	}
	/**
	 * Set duration as string
	 */
	public void setDuration(String duration)
	{
		this.duration = duration;
	}
	/**
	 * Set duration in seconds
	 */
	public void setDurationSeconds(int seconds)
	{
		this.durationSeconds = seconds;
	}
	/**
	 * get duration as formatted string
	 */
	public String getDurationString(){
		
		// Seconds are never shown: 90061 seconds gives days and hours only, 3725 seconds gives one
		// hour and two minutes, and under a minute gives an empty string.
		StringBuilder durationString = new StringBuilder();
		
		int seconds = durationSeconds;
		
		// Counts the units appended so far, so the early return below can tell when both days and
		// hours are present.
		int componentCount = 0; // to track which items are going to be added in the string
		
		// check if number of seconds is at least 1 day, then break time into days
		if(seconds >= SECONDS_IN_DAY){
			
			int days = seconds/SECONDS_IN_DAY;
			seconds = seconds % SECONDS_IN_DAY;
			
			durationString.append(days).append(" day ");
			componentCount++;
		}
		
		// check if number of seconds is at least 1 hour, then break seconds in hours
		if(seconds >= SECONDS_IN_HOUR){
			
			int hours = seconds/SECONDS_IN_HOUR;
			seconds = seconds % SECONDS_IN_HOUR;
			
			durationString.append(hours +"  hour ");
			componentCount++;
		}
		
		if(componentCount >= 2) // if at least two places are used then only show days and hours
			return durationString.toString();
		
		// we are here so at most one place is used, then lets add minutes
		
		// check if number of seconds is at least 1 min
		if(seconds >= SECONDS_IN_MINUTE){
						
			int minutes = seconds/SECONDS_IN_MINUTE;
			seconds = seconds % SECONDS_IN_MINUTE;
			
			durationString.append(minutes +"  minute ");
			componentCount++;
		}
		
		return durationString.toString();
	}
	@Override
	public String toString() {
		return "Track [TAG=" + TAG + ", id=" + id + ", startTime="
				+ startTime + ", endTime=" + endTime + ", points=" + points
				+ ", distance=" + distance + ", avgSpeed="
				+ avgSpeed + ", maxSpeed=" + maxSpeed + "]";
	}	
}
