/*
 * Copies the given payloads, in order, into its own list. Plist returns one when a document yields
 * more than one outermost dict.
 */
package com.quarofen.plist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents an array of other payloads
 */
public class CombinedPayload extends Payload {
	private List<Payload> _payloads;

	public CombinedPayload(Payload... payloads) {
		_payloads = new ArrayList<Payload>();
		_payloads.addAll(Arrays.asList(payloads));
	}
	
	public List<Payload> getPayloads() {
		return _payloads;
	}
}
