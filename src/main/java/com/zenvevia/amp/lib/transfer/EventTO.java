package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

import java.util.List;

/**
 * A row of Event: one occurrence of an event item. Start and end come as date-time offsets,
 * {"DateTime":"/Date(1400000000000-0500)/","OffsetMinutes":-300}, and are stored as two columns
 * each. StartTime holds the start in epoch milliseconds for sorting; LocationIds is stored as
 * text such as "[12]".
 */
public class EventTO extends ObjectTO {
	private int itemId;
	private DateTimeOffsetTO startTimeWithOffset;
	private DateTimeOffsetTO endTimeWithOffset;
	private List<Integer> locationIds;

	public static class DateTimeOffsetTO {
		private String dateTime;
		private int offsetMinutes;
	}

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ItemId]", itemId);
		values.put("[StartTimeWithOffsetDateTime]", startTimeWithOffset.dateTime);
		values.put("[StartTimeWithOffsetOffsetMinutes]", startTimeWithOffset.offsetMinutes);
		values.put("[EndTimeWithOffsetDateTime]", endTimeWithOffset.dateTime);
		values.put("[EndTimeWithOffsetOffsetMinutes]", endTimeWithOffset.offsetMinutes);
		values.put("[StartTime]", getMillis(startTimeWithOffset.dateTime));
		values.put("[LocationIds]", getLocationIdsText());
	}

	/**
	 * The milliseconds in "/Date(<ms>[+-zone])/".
	 */
	private static long getMillis(String dateTime) {
		int start = dateTime.indexOf('(') + 1;
		int end = start;
		if (end < dateTime.length() && dateTime.charAt(end) == '-') {
			end++;
		}
		while (end < dateTime.length() && Character.isDigit(dateTime.charAt(end))) {
			end++;
		}
		return Long.parseLong(dateTime.substring(start, end));
	}

	private String getLocationIdsText() {
		StringBuilder sb = new StringBuilder("[");
		if (locationIds != null) {
			for (int i = 0; i < locationIds.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(locationIds.get(i));
			}
		}
		return sb.append(']').toString();
	}
}
