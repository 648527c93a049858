/*
 * Holds a playback position in milliseconds plus a list of URL strings, filled either from a JSON
 * object or from a Parcel. The Parcel constructor reads back exactly what writeToParcel writes, in
 * the same order: long, int length, string array. Parse errors inside deserializeFromObj are
 * caught and printed, so a failed parse can leave fields partly set.
 */
package com.millennialmedia.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

class VideoLogEvent implements Parcelable, Serializable {
	long position;
	String[] activities;
	
	VideoLogEvent() {
		
	}

	VideoLogEvent(org.json.JSONObject logObject) throws org.json.JSONException {
		deserializeFromObj(logObject);
	}
	
	
	VideoLogEvent(Parcel in) {
		try {
			position = in.readLong();
			int len = in.readInt();
			activities = new String[len];
			in.readStringArray(activities);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void deserializeFromObj(org.json.JSONObject logObject)
        throws org.json.JSONException {
		try {
			if(logObject.has("time")) {
				// The JSON "time" is in seconds and is scaled to milliseconds, so 5 becomes 5000;
				// if "time" is absent, position keeps its prior value, which is 0 for a new
				// object.
				position = logObject.getInt("time") * 1000;
			}
			
			if (logObject.has("urls")) {
				org.json.JSONArray jsonArray = logObject.getJSONArray("urls");
				activities = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					activities[i] = jsonArray.getString(i);
				}
			} else {
				// An empty array rather than null lets writeToParcel read activities.length when
				// "urls" is absent.
				activities = new String[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(position);
		// The length goes out first so the Parcel constructor can size the array before
		// readStringArray fills it.
		dest.writeInt(activities.length);
		dest.writeStringArray(activities);
	}
	
	public static final Parcelable.Creator<VideoLogEvent> CREATOR = new Parcelable.Creator<VideoLogEvent>() {
		public VideoLogEvent createFromParcel(Parcel in) {
			return new VideoLogEvent(in);
		}
		
		public VideoLogEvent[] newArray (int size) {
			return new VideoLogEvent[size];
		}
	};

}
