/*
 * Pairs each event id with one handler, kept in a static map that is created on first use. A
 * waiting thread blocks on the ConditionVariable until resultReceived opens it.
 */
package com.quarofen.web.webview;

import android.os.ConditionVariable;

import java.util.HashMap;
import java.util.Map;

public class WCEventHandler {
	
	private static Map<String, WCEventHandler> _instances;
	public final ConditionVariable _waitingForResult = new ConditionVariable();
	public int _openCount = 0;
	public int _blockCount = 0;
	
	public static synchronized WCEventHandler getEventHandler(String eventId) {
		if (_instances == null) {
			_instances = new HashMap<String, WCEventHandler>();
		}
		if (!_instances.containsKey(eventId)) {
			_instances.put(eventId, new WCEventHandler());
		}
		return _instances.get(eventId);
	}
	
	public void resultReceived() {
		_waitingForResult.open();
		_openCount++;
	}
	
	/**
	 * Closes the condition after waking so the next wait blocks again, and reopens it when opens
	 * outnumber waits: two results before the first wait give 2 > 0 + 1, so it reopens, and the
	 * second wait then sees 2 > 2 is false.
	 */
	public void waitForResult() {
		_waitingForResult.block();
		_waitingForResult.close();
		if (_openCount > _blockCount + 1) {
			_waitingForResult.open();
		}
		_blockCount++;
	}
	
	/**
	 * A wait that times out still increments _blockCount, exactly like one that received a result.
	 */
	public void waitForResult(int timeoutMilliseconds) {
		_waitingForResult.block(timeoutMilliseconds);
		_waitingForResult.close();
		if (_openCount > _blockCount + 1) {
			_waitingForResult.open();
		}
		_blockCount++;
	}
	
}
