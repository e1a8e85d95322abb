/*
 * Read-only snapshot of a call session, built by RGTalkStateManager.getTalkStateValue. The target
 * fields carry what the manager holds as friend fields, and _currentReengoState carries one of its
 * REENGO_STATE_ codes (0 idle, 1 ringing, 2 off-hook). With no setters, the constructor fixes
 * every field, so the field initializers are always overwritten.
 */
package com.melvodor.reengo.value;

public class RGTalkStateValue {
	private String _targetFacebookId = null;
	private String _callId = null;
	private String _myGlobalIpAddress = null;
	private int _myUdpPort = 0;
	private String _targetGlobalIpAddress = null;
	private int _targetUdpPort = 0;
	private String _targetIpAddress = null;
	private byte[] _myDeviceId = null;
	private byte[] _targetDeviceId = null;
	private boolean _isCaller = false;
	private String _streamingServerIpAddress = null;
	private int _streamingServerPort;
	private int _currentReengoState = 0;

	/**
	 * Stores arguments as given, byte arrays included; the manager passes fresh clones, so the
	 * arrays returned by getMyDeviceId and getTargetDeviceId belong to this snapshot alone.
	 */
	public RGTalkStateValue(
			String targetFacebookId,
			String callId,
			String myGlobalIpAddress,
			int myUdpPort,
			String targetGlobalIpAddress,
			int targetUdpPort,
			String targetIpAddress,
			byte[] myDeviceId,
			byte[] targetDeviceId,
			boolean isCaller,
			String streamingServerIpAddress,
			int streamingServerPort,
			int currentReengoState) {
		_targetFacebookId = targetFacebookId;
		_callId = callId;
		_myGlobalIpAddress = myGlobalIpAddress;
		_myUdpPort = myUdpPort;
		_targetGlobalIpAddress = targetGlobalIpAddress;
		_targetUdpPort = targetUdpPort;
		_targetIpAddress = targetIpAddress;
		_myDeviceId = myDeviceId;
		_targetDeviceId = targetDeviceId;
		_isCaller = isCaller;
		_streamingServerIpAddress = streamingServerIpAddress;
		_streamingServerPort = streamingServerPort;
		_currentReengoState = currentReengoState;
	}

	public String getTargetFacebookId() {
		return _targetFacebookId;
	}

	public String getCallId() {
		return _callId;
	}

	public String getTargetIpAddress() {
		return _targetIpAddress;
	}

	public String getMyGlobalIpAddress() {
		return _myGlobalIpAddress;
	}

	public int getMyUdpPort() {
		return _myUdpPort;
	}

	public String getTargetGlobalIpAddress() {
		return _targetGlobalIpAddress;
	}

	public int getTargetUdpPort() {
		return _targetUdpPort;
	}

	public boolean isCaller() {
		return _isCaller;
	}

	public byte[] getMyDeviceId() {
		return _myDeviceId;
	}

	public byte[] getTargetDeviceId() {
		return _targetDeviceId;
	}

	public int getStreamingServerPort() {
		return _streamingServerPort;
	}

	public String getStreamingServerIpAddress() {
		return _streamingServerIpAddress;
	}

	public int getCurrentReengoState() {
		return _currentReengoState;
	}
}
