/*
 * Property bag keyed by string that Plist fills while parsing and walks while writing. It also
 * holds the raw bytes it was parsed from and an optional signing certificate and private key. The
 * typed getters cast whatever value is stored, so asking for the wrong type throws
 * ClassCastException, while a missing key gives null.
 */
package com.quarofen.plist;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Payload {
	/**
	 * HashMap, so writing does not keep insertion order, and putting an existing key replaces its
	 * value.
	 */
	private Map<String, Object> _properties = new HashMap<String, Object>();
	/**
	 * Plist.fromByteArray sets this to the bytes as received, before any signature is stripped.
	 */
	private byte[] _original;
	private X509Certificate _signUsingCertificate;
	private PrivateKey _signUsingPrivateKey;
	
	public byte[] getOriginal() {
		return _original;
	}
	
	public void setOriginal(byte[] original) {
		_original = original;
	}
	
	public X509Certificate getSignUsingCertificate() {
		return _signUsingCertificate;
	}

	public void setSignUsingCertificate(X509Certificate signUsingCertificate) {
		this._signUsingCertificate = signUsingCertificate;
	}
	
	public PrivateKey getSignUsingPrivateKey() {
		return _signUsingPrivateKey;
	}

	public void setSignUsingPrivateKey(PrivateKey signUsingPrivateKey) {
		this._signUsingPrivateKey = signUsingPrivateKey;
	}
	
	/**
	 * Plist.toByteArray signs only when both of these are non-null.
	 */
	public void setSignUsingCertificateAndPrivateKey(X509Certificate signUsingCertificate, PrivateKey signUsingPrivateKey) {
		this._signUsingCertificate = signUsingCertificate;
		this._signUsingPrivateKey = signUsingPrivateKey;
	}

	public void putProperty(String key, Object value) {
		_properties.put(key, value);
	}
	
	public String getStringProperty(String key){
		return (String)getProperty(key);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getStringListProperty(String key){
		return (List<String>)getProperty(key);
	}

	public byte[] getDataProperty(String key){
		return (byte[])getProperty(key);
	}
	
	public Payload getPayloadProperty(String key){
		return (Payload)getProperty(key);
	}
	
	/**
	 * Each call wraps the stored list in a new CombinedPayload, whose list is a separate copy. An
	 * element that is not a Payload makes toArray throw ArrayStoreException. A non-list value or a
	 * missing key gives null.
	 */
	@SuppressWarnings("unchecked")
	public CombinedPayload getCombinedPayloadProperty(String key) {
		Object value = getProperty(key);
		
		if (value instanceof List<?>) {
			return new CombinedPayload(((List<Payload>)value).toArray(new Payload[]{}));
		}
		
		return null;
	}

	private Object getProperty(String key){
		return _properties.get(key);
	}
	
	/**
	 * Protected and final, so subclasses read and change the live map itself.
	 */
	protected final Map<String, Object> getProperties(){
		return this._properties;
	}
}
