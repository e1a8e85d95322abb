/*
 * Keeps one process-wide record of the current call session: both sides' network endpoints and
 * device ids, the call id, the caller role and the streaming server. It also tracks two states,
 * the app's own call state and the phone's call state. init must run first, because it stores the
 * Context used by the broadcasts in startTalking and fallback and registers this object as a
 * call-state listener so that onCallStateChanged keeps _currentDeviceState up to date. Setters
 * fill in the session piece by piece, getTalkStateValue hands out a copied snapshot, and initState
 * clears the session fields.
 */
package com.melvodor.reengo.talk;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGTalkStateValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 通話セッションに関係する情報を一元管理するためのクラス<br />
 * セッション終了時に一括してデータを破棄する
 * 
 */
public class RGTalkStateManager extends PhoneStateListener {
	/**
	 * App-side call states held in _currentReengoState; isTalking and isReengging treat only 0 as
	 * idle.
	 */
	public static final int REENGO_STATE_IDEL = 0;
	public static final int REENGO_STATE_RINGING = 1;
	public static final int REENGO_STATE_OFFHOOK = 2;
	/**
	 * Aliases of the TelephonyManager call-state codes, so values delivered to onCallStateChanged
	 * compare directly with these constants.
	 */
	public static final int DEVICE_STATIS_IDEL = TelephonyManager.CALL_STATE_IDLE;
	public static final int DEVICE_STATIS_RINGING = TelephonyManager.CALL_STATE_RINGING;
	public static final int DEVICE_STATIS_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;

	/**
	 * Eagerly created singleton; with the private constructor, getInstance is the only way in and
	 * every caller shares the same session fields.
	 */
	private static RGTalkStateManager _instance = new RGTalkStateManager();
	/**
	 * Set only by init; startTalking and fallback call sendBroadcast on it, so both need init to
	 * have run.
	 */
	private Context _context;

	private boolean _isCaller = false;

	private String _callId = null;
	private String _streamingServerIpAddress = null;
	private int _streamingServerPort = 0;

	private String _myGlobalIpAddress = null;
	private int _myUdpPort = 0;
	private byte[] _myDeviceId = null;

	private String _friendFacebookId = null;
	private String _friendGlobalIpAddress = null;
	private int _friendUdpPort = 0;
	private String _friendIpAddress = null;
	private byte[] _friendDeviceId = null;

	/**
	 * Changed by startTalking to REENGO_STATE_OFFHOOK and by setCurrentReengoState; initState does
	 * not reset it.
	 */
	private int _currentReengoState = REENGO_STATE_IDEL;
	private int _currentDeviceState = DEVICE_STATIS_IDEL;

	private TelephonyManager _telephonyManager = null;

	private RGTalkStateManager() {
	}

	public static RGTalkStateManager getInstance() {
		return _instance;
	}

	public void init(Context context) {
		_context = context;
		_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Listens for call-state changes only; the getCallState read that follows covers a call
		// already in progress before any callback arrives.
		_telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);

		_currentDeviceState = _telephonyManager.getCallState();
	}

	/**
	 * True when either side is busy: with the app state REENGO_STATE_IDEL and the phone ringing
	 * this returns true, while isReengging returns false for the same state.
	 */
	public boolean isTalking() {
		if (_currentReengoState != REENGO_STATE_IDEL || _currentDeviceState != DEVICE_STATIS_IDEL) {
			return true;
		}

		return false;
	}

	/**
	 * Reengoとして待機状態以外かどうかを返すメソッド
	 */
	public boolean isReengging() {
		if (_currentReengoState != REENGO_STATE_IDEL) {
			return true;
		}

		return false;
	}

	/**
	 * Marks the session as off-hook, announces it with a START_TALKING broadcast, then writes a
	 * SUCCESS call log. Needs init, a Long under facebook_user_id in the datastore, and a friend
	 * id set as a decimal string, since Long.parseLong throws on null or non-numeric text.
	 */
	public void startTalking() {
		// 通話状態変更
		_currentReengoState = REENGO_STATE_OFFHOOK;

		Intent broadcastIntent = new Intent("com.melvodor.reengo.intent.action.START_TALKING");
		_context.sendBroadcast(broadcastIntent);

		// 通話ログを記録する
		long myFacebookId = (Long) RGDatastoreManager.getInstance().getValue("facebook_user_id");
		// Caller and callee swap on _isCaller: with my id 100 and friend "200", a caller logs 100
		// to 200 marked ME, and a callee logs 200 to 100 marked FRIENDS.
		RGCallLogValue log = new RGCallLogValue(_callId,                                      // 通話ID
				System.currentTimeMillis(),                                 // 日時
				_isCaller ? myFacebookId : Long.parseLong(_friendFacebookId),       // 発信
				_isCaller ? Long.parseLong(_friendFacebookId) : myFacebookId,       // 着信
				_isCaller ? "ME" : "FRIENDS",                                       // 発着信
				"SUCCESS");
		RGDatastoreManager.getInstance().setCallLog(log);
	}

	/**
	 * Reports a fallback for the current call to the server with status 0, sending the stored user
	 * id as a string plus the device id bytes; an RGHttpClientException becomes a NETWORK_ERROR
	 * broadcast.
	 */
	public void fallback() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		long facebookId = (Long) RGDatastoreManager.getInstance().getValue("facebook_user_id");
		byte[] deviceId = (byte[]) RGDatastoreManager.getInstance().getValue("device_id");

		// Takes the call id from a snapshot of this same singleton, so setCallId must have run for
		// the request to carry an id.
		RGTalkStateValue state = RGTalkStateManager.getInstance().getTalkStateValue();
		String callId = state.getCallId();
		int status = 0;     // fallback

		params.put("fb_user_id", String.valueOf(facebookId));
		params.put("device_id", deviceId);
		params.put("call_id", callId);
		params.put("status", status);

		try {
			RGHttpClient.getInstance().fallback(params);
		}
		catch (RGHttpClientException httpClientE) {
			// ネットワークエラーを通知
			Intent communicationError = new Intent("com.melvodor.reengo.intent.action.NETWORK_ERROR");
			_context.sendBroadcast(communicationError);
		}
		catch (RGInvalidCertificateException e) {
		}
	}

	/**
	 * Builds a detached copy: strings are copied, byte arrays cloned, and null stays null, so
	 * later setter calls or initState leave a snapshot already handed out unchanged.
	 */
	public synchronized RGTalkStateValue getTalkStateValue() {
		return new RGTalkStateValue(
				_friendFacebookId == null ? null : new String(
						_friendFacebookId),
				_callId == null ? null : new String(_callId),
				_myGlobalIpAddress == null ? null : new String(
						_myGlobalIpAddress),
				_myUdpPort,
				_friendGlobalIpAddress == null ? null : new String(
						_friendGlobalIpAddress),
				_friendUdpPort,
				_friendIpAddress == null ? null : new String(_friendIpAddress),
				_myDeviceId == null ? null : _myDeviceId.clone(),
				_friendDeviceId == null ? null : _friendDeviceId.clone(),
				_isCaller,
				_streamingServerIpAddress == null ? null : new String(_streamingServerIpAddress),
				_streamingServerPort,
				_currentReengoState);
	}

	/**
	 * Returns every session field to its declared default; _currentReengoState and
	 * _currentDeviceState keep their values.
	 */
	public void initState() {
		_isCaller = false;
		_callId = null;
		_streamingServerIpAddress = null;
		_streamingServerPort = 0;
		_myGlobalIpAddress = null;
		_myUdpPort = 0;
		_myDeviceId = null;

		_friendFacebookId = null;
		_friendGlobalIpAddress = null;
		_friendUdpPort = 0;
		_friendIpAddress = null;
		_friendDeviceId = null;
	}

	public void setCaller(boolean isCaller) {
		_isCaller = isCaller;
	}

	public void setCallId(String callId) {
		_callId = callId;
	}

	public void setStreamingServerIpAddress(String streamingServerIpAddress) {
		_streamingServerIpAddress = streamingServerIpAddress;
	}

	public void setStreamingServerPort(int streamingServerPort) {
		_streamingServerPort = streamingServerPort;
	}

	public void setMyGlobalIpAddress(String myGlobalIpAddress) {
		_myGlobalIpAddress = myGlobalIpAddress;
	}

	public void setMyUdpPort(int myUdpPort) {
		_myUdpPort = myUdpPort;
	}

	public void setMyDeviceId(byte[] myDeviceId) {
		_myDeviceId = myDeviceId;
	}

	public void setFriendFacebookId(String friendFacebookId) {
		_friendFacebookId = friendFacebookId;
	}

	public void setFriendGlobalIpAddress(String friendGlobalIpAddress) {
		_friendGlobalIpAddress = friendGlobalIpAddress;
	}

	public void setFriendUdpPort(int friendUdpPort) {
		_friendUdpPort = friendUdpPort;
	}

	public void setFriendIpAddress(String friendIpAddress) {
		_friendIpAddress = friendIpAddress;
	}

	public void setFriendDeviceId(byte[] friendDeviceId) {
		_friendDeviceId = friendDeviceId;
	}

	public void setCurrentReengoState(int currentReengoState) {
		this._currentReengoState = currentReengoState;
	}

	/**
	 * Called by the telephony service once init has registered this listener; it only records the
	 * new state code.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		_currentDeviceState = state;
	}
}
