/*
 * Holds one call-log entry: call id, timestamp in epoch milliseconds, caller and callee ids, a
 * direction marker and a status text. Values are set only by the public constructor and read
 * through getters.
 */
package com.melvodor.reengo.value;

public class RGCallLogValue {
	private String _callId;
	private long _datetime;
	private long _callerFacebookId;
	private long _calleeFacebookId;
	/**
	 * startTalking fills _callMe with ME or FRIENDS, and _statue with SUCCESS.
	 */
	private String _callMe;
	private String _statue;

	private RGCallLogValue() {
	}

	public RGCallLogValue(String callId, long datetime, long callerFacebookId,
			long calleeFacebookId, String callMe, String statue) {
		_callId = callId;
		_datetime = datetime;
		_callerFacebookId = callerFacebookId;
		_calleeFacebookId = calleeFacebookId;
		_callMe = callMe;
		_statue = statue;
	}

	public String getCallId() {
		return _callId;
	}

	public long getDatetime() {
		return _datetime;
	}

	public long getCallerFacebookId() {
		return _callerFacebookId;
	}

	public long getCalleeFacebookId() {
		return _calleeFacebookId;
	}

	public String getCallMe() {
		return _callMe;
	}

	public String getStatue() {
		return _statue;
	}
}
