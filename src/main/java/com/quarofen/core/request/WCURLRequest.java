/*
 * Builds one HTTP request over HttpURLConnection from stored settings (method, URI, headers,
 * parameters, raw body or multipart files, per-host credentials), then runs it either blocking on
 * the caller's thread or on an AsyncTask that reports to a callback. Setters only fill fields;
 * prepareRequest turns them into a connection, posts the optional progress notification, passes
 * credentials to the HttpClientManager and copies headers, and it must run before any body is
 * written or status read. The async task writes the body, reads the status, and for 301, 302 or
 * 303 rewrites _uriString and calls performAsyncRequest again, so one instance is reused across a
 * redirect chain. The _cancelled and _beingRedirected flags are shared between cancel, the task
 * and its finally block.
 */
package com.quarofen.core.request;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import com.quarofen.core.R;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.http.HttpClientManager;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class WCURLRequest {
	public enum HttpMethod {
		GET, POST, PUT, DELETE,
	}
	
	public interface WCURLRequestCallback {
		/**
		 * On success e is null; responseBytes is non-null only for status 200. When prepareRequest
		 * throws, response and responseBytes are both null.
		 */
		public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception e);
	}
	
	/**
	 * Posting and cancelling both use this id, so every request with a progress notification
	 * shares one notification slot.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 18475;
	/**
	 * _redirectCount starts at 0 and must be below this to follow, so one instance follows at most
	 * 10 redirects; prepareRequest does not reset the count.
	 */
	private static final int MAX_REDIRECT_COUNT = 10;
	
	private NotificationManager _notificationManager;
	private NotificationCompat.Builder _notificationBuilder;
	protected HttpClientManager _httpClientManager;
	private String _uriString;
	
	private byte[] _body;
	private String _contentType;
	protected HttpMethod _httpMethod = HttpMethod.GET;
	/**
	 * Set by cancel and cleared by prepareRequest; while set, no callback is invoked and no
	 * redirect is followed.
	 */
	private boolean _cancelled;
	private boolean _supportNTLM = true;
	private boolean _supportBasicAuthentication = true;
	
	private int _redirectCount = 0;
	/**
	 * Decides whether the task's finally block disconnects or follows the Location header;
	 * prepareRequest clears it for each hop.
	 */
	private boolean _beingRedirected = false;
	
	private boolean _progressNotificationEnabled;
	private int _progressNotificationLogo;
	private String _progressNotificationTitle;
	private String _progressNotificationText;
	/**
	 * Seconds; createRequest multiplies by 1000 for the connect timeout only, and values of 0 or
	 * less leave the connection default.
	 */
	protected int _timeout;
	
	/**
	 * Keys are case-sensitive, so "cookie" and "Cookie" are separate entries;
	 * removeHeaderIgnoreCase clears every casing. User-Agent and Cache-Control are overwritten
	 * each time createRequest runs.
	 */
	private Map<String, String> _headers = new HashMap<String, String>();
	private Map<String, String> _parameters;
	/**
	 * Keyed by form field name; each value holds "filename", "type" and "data", which the
	 * multipart writer reads back by those keys.
	 */
	private Map<String, HashMap<String, Object>> _files;
	/**
	 * Caller-attached values carried with the request; they are never sent.
	 */
	private Map<String, Object> _objects;
	
	/**
	 * These three maps are keyed by the exact host string that Uri.getHost returns for the request
	 * URI, so credentials stored under a different host are not found.
	 */
	private Map<String, String> _credentialsHostUsername;
	private Map<String, String> _credentialsHostPassword;
	private Map<String, String> _credentialsHostDomain;
	
	/**
	 * Only performSyncRequest consults this; the async task reads the body on status 200
	 * regardless.
	 */
	private boolean _readResponseBytes;
	/**
	 * Replaced by every prepareRequest, including each redirect hop; cancel and getOrigin see
	 * whichever connection is current.
	 */
	protected HttpURLConnection _currentConnection;
	
	protected WCURLRequestCallback _callback;
	
	public WCURLRequest(String uriString) {
		this(KMApplication.getCurrent().getHttpClientManager(), uriString);
	}
	
	/**
	 * setFollowRedirects is static and affects every HttpURLConnection in the process, not only
	 * this request.
	 */
	public WCURLRequest(HttpClientManager httpClientManager, String uriString) {
		_httpClientManager = httpClientManager;
		_uriString = uriString;
		_parameters = new HashMap<String, String>();
		_files = new HashMap<String, HashMap<String, Object>>();
		_objects = new HashMap<String, Object>();
		_credentialsHostUsername = new HashMap<String, String>();
		_credentialsHostPassword = new HashMap<String, String>();
		_credentialsHostDomain = new HashMap<String, String>();
		_readResponseBytes = true;
		
		// Enable redirect
		HttpURLConnection.setFollowRedirects(true);
	}
	
	/**
	 * Setting the flag first means that, when disconnect makes an in-flight read throw, the task's
	 * catch block sees _cancelled and skips the callback. A later performAsyncRequest clears the
	 * flag again.
	 */
	public void cancel() {
		_cancelled = true;
		try {
			if (_currentConnection != null) {
				_currentConnection.disconnect();
			}
		} catch (Exception ignored) {
			
		}
	}
	
	public boolean isReadResponseBytes() {
		return _readResponseBytes;
	}
	
	public void setReadResponseBytes(boolean readResponseBytes) {
		_readResponseBytes = readResponseBytes;
	}
	
	public void setHttpMethod(HttpMethod httpMethod) {
		_httpMethod = httpMethod;
	}
	
	/**
	 * Stored in _headers. For POST or PUT a non-empty _contentType from setBody, the multipart
	 * type or the form type is set after the headers are copied, and replaces this value.
	 */
	public void setContentType(String contentType) {
		this.setHeader("Content-Type", contentType);
	}
	
	public String getHost() {
		Uri current = Uri.parse(_uriString);
		return current.getHost();
	}
	
	public Uri getUri() {
		return Uri.parse(_uriString);
	}
	
	/**
	 * Builds key=value pairs joined by "&" in HashMap order, so {a:"b c"} yields "a=b+c". A null
	 * key or value throws inside the loop, and the catch then returns null.
	 */
	public String getParameterQueryString() {
		String result = null;
		
		try {
	        StringBuilder sb = new StringBuilder();
	        for (Map.Entry<?, ?> entry : _parameters.entrySet()) {
	            if (sb.length() > 0) {
	                sb.append("&");
	            }
	            sb.append(String.format("%s=%s", URLEncoder.encode(entry.getKey().toString(), "UTF-8"), URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
	        }
	        result = sb.toString();
		} catch (Exception ignored) {
			
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getObject(String key, Class<T> clazz) {
		return (T) _objects.get(key);
	}
	
	public boolean hasObject(String key) {
		return _objects.containsKey(key);
	}
	
	public Object getObject(String key) {
		return _objects.get(key);
	}
	
	public void setObject(String key, Object object) {
		_objects.put(key, object);
	}
	
	public void removeObject(String key) {
		_objects.remove(key);
	}
	
	public void setParameter(String paramKey, String paramValue) {
		_parameters.put(paramKey, paramValue);
	}
	
	public void removeParameter(String paramKey) {
		_parameters.remove(paramKey);
	}
	
	/**
	 * Stores the caller's map itself, so later setParameter or removeParameter calls change that
	 * map too.
	 */
	public void setParameters(Map<String, String> parameters) {
		_parameters = parameters;
	}
	
	public byte[] getBody() {
		return _body;
	}
	
	public void setBody(byte[] body) {
		_body = body;
	}
	
	public void setBody(String body) {
		// Encodes with the platform default charset.
		_body = body == null ? null : body.getBytes();
	}
	
	/**
	 * This content type is applied only for POST or PUT with a raw body, and there it replaces any
	 * Content-Type header.
	 */
	public void setBody(String body, String contentType) {
		setBody(body);
		_contentType = contentType;
	}
	
	public void setHeader(String headerKey, String headerValue) {
		_headers.put(headerKey, headerValue);
	}
	
	/**
	 * Removal goes through the iterator so the key set can shrink during the loop without
	 * ConcurrentModificationException; every casing of the name is removed.
	 */
	private void removeHeaderIgnoreCase(String headerKey) {
		Iterator<String> iterator = _headers.keySet().iterator();
		while (iterator.hasNext()) {
			if (headerKey.equalsIgnoreCase(iterator.next())) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * A second file under the same paramName replaces the first.
	 */
	public void setFile(String paramName, String fileName, String fileType, byte[] fileBytes) {
		HashMap<String, Object> fileDict = new HashMap<String, Object>();
		fileDict.put("filename", fileName);
		fileDict.put("type", fileType);
		fileDict.put("data", fileBytes);
		_files.put(paramName, fileDict);
	}
	
	public void removeFile(String paramName) {
		_files.remove(paramName);
	}
	
	public void setCredentials(String host, String username, String password) {
		_credentialsHostUsername.put(host, username);
		_credentialsHostPassword.put(host, password);
	}
	
	public void setCredentials(String host, String username, String password, String domain) {
		_credentialsHostUsername.put(host, username);
		_credentialsHostPassword.put(host, password);
		_credentialsHostDomain.put(host, domain);
	}
	
	public void enableProgressNotification(String title) {
		enableProgressNotification(title, "");
	}
	
	public void enableProgressNotification(String title, int notificationLogo) {
		enableProgressNotification(title, "", notificationLogo);
	}
	
	public void enableProgressNotification(String title, String text) {
		enableProgressNotification(title, text, R.drawable.quarofen_logo);
	}
	
	/**
	 * Settings are only stored here; prepareRequest builds and posts the notification when the
	 * request starts.
	 */
	public void enableProgressNotification(String title, String text, int notificationLogo) {
		_progressNotificationEnabled = true;
		_progressNotificationTitle = title;
		_progressNotificationText = text;
		_progressNotificationLogo = notificationLogo;
	}
	
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}
	
	public void performAsyncRequest() {
		performAsyncRequest(null);
	}
	
	/**
	 * prepareRequest runs on the calling thread, and the task is created and started from a
	 * Runnable on the UI thread. From Honeycomb on, THREAD_POOL_EXECUTOR lets several requests run
	 * in parallel. Preparation failures reach the callback with null response and bytes. The
	 * redirect path calls this again from the background thread.
	 */
	public void performAsyncRequest(WCURLRequestCallback callback) {
		_callback = callback;
		try {
			// Prepare the request
			prepareRequest();
			
			// Perform the request
			ContextUtils.getInstance().runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new AsyncRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new AsyncRequestTask().execute();
					}
				}
			});
		} catch (final Exception ex) {
			if (_callback != null && !_cancelled) {
				_callback.response(WCURLRequest.this, null, null, ex);
			}
		}
	}
	
	/**
	 * Blocks the calling thread. No body or form fields are written here, so parameters reach the
	 * server only as the GET query string that createRequest builds. Failures are stored in the
	 * result rather than thrown.
	 */
	public WCURLRequestData performSyncRequest() {
		WCURLRequestData result = new WCURLRequestData();
		result.setRequest(this);
		
		WCURLResponse wcURLResponse = new WCURLResponse();
		try {
			// Prepare the request
			prepareRequest();
			
			// Set input because we want a response body
			_currentConnection.setDoInput(true);
			
			// Process the response
			wcURLResponse.setStatusCode(_currentConnection.getResponseCode());
			result.setResponse(wcURLResponse);
			
			// A 404 stores the status code with no bytes and no exception; a 200 with
			// _readResponseBytes false stores the status only.
			if (wcURLResponse.getStatusCode() == HttpURLConnection.HTTP_OK && _readResponseBytes) {
				byte[] data = IOUtils.toByteArray(_currentConnection.getInputStream());
				result.setResponseBytes(data);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			result.setException(ex);
		} finally {
			if (_progressNotificationEnabled && _notificationManager != null) {
				_notificationManager.cancel(PROGRESS_NOTIFICATION_ID);
			}
			
			if (_currentConnection != null) {
				try {
					_currentConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Basic credentials from WCBasicAuthentication go to the HttpClientManager first, then any
	 * per-host credentials, so for the same host the per-host values are passed last. The per-host
	 * branch runs only when both username and password are non-blank.
	 */
	private void checkCredentials() {
		// Parse URI string
		Uri current = Uri.parse(_uriString);
		
		// Special case for Basic authentication
		if (_supportBasicAuthentication) {
			String value = WCBasicAuthentication.getInstance().getBasicAuthenticationUsernameForUri(_uriString);
			if (value != null) {
				String username = value;
				String password = WCBasicAuthentication.getInstance().getBasicAuthenticationPasswordForUri(_uriString);
				
				_httpClientManager.setBasicAuthenticationCredentials(username, password, current.getHost());
			}
		}
				
		// Check credentials
		if (_credentialsHostUsername.containsKey(current.getHost())) {
			String username = _credentialsHostUsername.get(current.getHost());
			String password = _credentialsHostPassword.get(current.getHost());
			String domain = _credentialsHostDomain.get(current.getHost());
			
			if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
				if (_supportNTLM) {
					_httpClientManager.setNtlmCredentials(username, password, domain, domain, current.getHost());
				}
				
				if (_supportBasicAuthentication) {
					if (StringUtils.isNotEmpty(domain)) {
						username = domain + "\\" + username;
					}
					_httpClientManager.setBasicAuthenticationCredentials(username, password, current.getHost());
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty URI, which prepareRequest turns into an exception. Only GET puts
	 * parameters in the query; other methods leave them for the body that the async task writes.
	 */
	private HttpURLConnection createRequest() throws ProtocolException, MalformedURLException, IOException {
		HttpURLConnection result = null;
		
		if (StringUtils.isEmpty(_uriString)) {
			result = null;
		} else {
			// URL query string
			Uri.Builder uriBuilder = Uri.parse(_uriString).buildUpon();
			
			// GET request, add parmeters to URL
	        if (_httpMethod.equals(HttpMethod.GET) && _parameters.size() > 0) {
	        	// Add parameters
	        	for (Map.Entry<String, String> entry : _parameters.entrySet()) {
	        		// appendQueryParameter percent-encodes both key and value and keeps any query
	        		// already in the URI.
	        		uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
	        	}
	        }
	        
	        // Create request
	        URL urlInstance = new URL(uriBuilder.build().toString());
			// openConnection does not contact the server yet; the cast throws for a URL whose
			// connection is not HTTP, and that exception reaches the caller's catch block.
			_currentConnection = (HttpURLConnection)urlInstance.openConnection();
			_currentConnection.setInstanceFollowRedirects(true);
			
			// Request method
			switch (_httpMethod) {
				case GET: {
					_currentConnection.setRequestMethod("GET");
					break;
				}
				
				case POST: {
					_currentConnection.setRequestMethod("POST");
					break;
				}
				
				case PUT: {
					_currentConnection.setRequestMethod("PUT");
					break;
				}
				
				case DELETE: {
					_currentConnection.setRequestMethod("DELETE");
					break;
				}
				
				default: {
					break;
				}
			}
			
			// User-agent
			setHeader("User-Agent", AppUtils.getApplicationUserAgent());
			// These go into _headers, so they replace caller values with the same key and are
			// copied onto the connection later in prepareRequest.
			setHeader("Cache-Control", "no-cache");
			
			// The timeout
			if (_timeout > 0) {
				_currentConnection.setConnectTimeout(_timeout * 1000);
			}
			
			// Set result
			result = _currentConnection;
		}
		
		return result;
	}
	
	/**
	 * Null before the first prepareRequest; after a redirect it is the connection of the latest
	 * hop.
	 */
	public HttpURLConnection getOrigin() {
		return _currentConnection;
	}
	
	/**
	 * The connection must exist before the notification, credentials and headers are applied, and
	 * the headers must be set before anything connects. Clearing both flags lets a redirect hop
	 * start like a fresh request.
	 */
	private void prepareRequest() throws Exception {
		// Cancelled flag
		_cancelled = false;
		_beingRedirected = false;
		
		// Create request
		_currentConnection = createRequest();
		if (_currentConnection == null) {
			throw new Exception();
		}
		
		// Progress notification
		if (_progressNotificationEnabled) {
			_notificationManager = (NotificationManager)ContextUtils.getInstance().getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			_notificationBuilder = new NotificationCompat.Builder(ContextUtils.getInstance().getMainActivity());
			_notificationBuilder.setContentTitle(_progressNotificationTitle);
			_notificationBuilder.setContentText(_progressNotificationText);
			// Zero max with indeterminate true shows a spinning bar, since no byte progress is
			// tracked.
			_notificationBuilder.setProgress(0, 0, true);
			_notificationBuilder.setSmallIcon(_progressNotificationLogo);
			_notificationManager.notify(PROGRESS_NOTIFICATION_ID, _notificationBuilder.build());
		}
		
		// Check credentials
		checkCredentials();
		
		// Headers
		for (Map.Entry<String, String> entry : _headers.entrySet()) {
			_currentConnection.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}
	
	public boolean doesSupportNTLM() {
		return _supportNTLM;
	}

	public void setSupportNTLM(boolean supportNTLM) {
		_supportNTLM = supportNTLM;
	}
	
	public boolean doesSupportBasicAuthentication() {
		return _supportBasicAuthentication;
	}
	
	public void setSupportBasicAuthentication(boolean supportBasicAuthentication) {
		_supportBasicAuthentication = supportBasicAuthentication;
	}
	
	static class TaskContainer {
		public AsyncRequestTask asyncRequestTask;
	}
	
	/**
	 * Inner class that reads and writes the outer request's fields; each execution handles one hop
	 * of a redirect chain, and its String parameters are ignored.
	 */
	class AsyncRequestTask extends AsyncTask<String, Integer, Long> {
		// Sends the request, hands the response to the callback and follows redirects
		protected Long doInBackground(String... urls) {
			byte[] data = null;
			WCURLResponse wcURLResponse = new WCURLResponse();
			
			try {
				// Set input because we want a response body
				_currentConnection.setDoInput(true);
				
				// Write POST parameters
				if (_httpMethod.equals(HttpMethod.POST) || _httpMethod.equals(HttpMethod.PUT)) {
					// Raw body
					if (_body != null) {
						// Set output
						_currentConnection.setDoOutput(true);
						
						// Content type
						if (StringUtils.isNotEmpty(_contentType)) {
							// Set after prepareRequest copied the headers, so it replaces any
							// Content-Type from _headers.
							_currentConnection.setRequestProperty("Content-Type", _contentType);
						}
						
						// getOutputStream opens the connection, so request properties set after
						// this point would fail.
						BufferedOutputStream writer = new BufferedOutputStream(_currentConnection.getOutputStream());
						writer.write(_body);
						writer.close();
					} else if (_files.size() > 0) {
						// Set output
						_currentConnection.setDoOutput(true);
						
						// Uses multipart/form-data to upload files
						String boundary = "---------------------------14737809831466499882746641449";
						// Replaces any caller Content-Type; the same boundary string frames every
						// part below and the closing delimiter.
						_currentConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						BufferedOutputStream writer = new BufferedOutputStream(_currentConnection.getOutputStream());
						String requestBody = "";
			        	// Add parameters
			        	for (Map.Entry<String, String> entry : _parameters.entrySet()) {
			        		// For {k:"v"} each field becomes "\r\n--" + boundary + "\r\n" +
			        		// "Content-Disposition: form-data; name=\"k\"\r\n\r\nv". The CRLF
			        		// before the first delimiter counts as multipart preamble.
			        		String fileData = "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue();
			        		requestBody += "\r\n--" + boundary + "\r\n";
			        		requestBody += fileData;
			        	}
						// Text fields are encoded with the platform default charset, while file
						// bytes are written unchanged.
						writer.write(requestBody.getBytes());
						
						// Add files
						for (Map.Entry<String, HashMap<String, Object>> entry : _files.entrySet()) {
							String fileParamName = entry.getKey();
							HashMap<String, Object> fileInfo = entry.getValue();
							String fileName = (String)fileInfo.get("filename");
							byte[] fileData = (byte[])fileInfo.get("data");
							String fileType = (String)fileInfo.get("type");
							
							String fileInfoString = "Content-Disposition: form-data; name=\"" + fileParamName + "\"; filename=\"" + fileName + "\"\r\n";
							String fileTypeString = "Content-Type: " + fileType + "\r\n\r\n";
							String fileDataString = "\r\n--" + boundary + "\r\n";
							fileDataString += fileInfoString;
							fileDataString += fileTypeString;
							
							// Write
							writer.write(fileDataString.getBytes());
							// Raw bytes go straight after the part headers; the next part's
							// leading CRLF, or that of the closing delimiter, ends them.
							writer.write(fileData); // Write binary data
						}
						
						// Write closing boundary
						writer.write(("\r\n--" + boundary + "--\r\n").getBytes());
						
						// Close
						writer.close();
			        } else {
			        	// Set output
						_currentConnection.setDoOutput(true);
						
						// Normal POST request
						_currentConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			        	// Every pair gets a leading "&", and the first is dropped when written:
			        	// {a:"1", b:"x y"} builds "&a=1&b=x+y" and sends "a=1&b=x+y". Keys are not
			        	// encoded, null values are skipped, and no parameters send an empty body.
			        	String query = "";
			        	// Add parameters
			        	for (Map.Entry<String, String> entry : _parameters.entrySet()) {
			        		if (entry.getValue() != null) {
			        			query += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
			        		}
			        	}
			        	OutputStream stream = _currentConnection.getOutputStream();
				        BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
				        
				        // Write body
				        bufWriter.write(StringUtils.substring(query, 1));
				        
				        // Close stream
				        bufWriter.flush();
				        bufWriter.close();
				        stream.close();
			        }
				}
				
				// Process the response
				wcURLResponse.setStatusCode(_currentConnection.getResponseCode());
				
				// Only 200 reads the body, so a 201 or 204 reaches the callback with null bytes.
				if (wcURLResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
					data = IOUtils.toByteArray(_currentConnection.getInputStream());
				}
				
				// Only 301, 302 and 303 are handled here. Other 3xx codes go to the callback like
				// any other status. One without a Location, one of a cancelled request and one past
				// MAX_REDIRECT_COUNT are not followed either.
				if (wcURLResponse.getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP || wcURLResponse.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM || wcURLResponse.getStatusCode() == HttpURLConnection.HTTP_SEE_OTHER) {
					// The Location check matters because the finally block calls startsWith on
					// that header when following.
					_beingRedirected = !_cancelled && _redirectCount < MAX_REDIRECT_COUNT && _currentConnection.getHeaderField("Location") != null;
				}
				
				// The caller only sees the final response of a redirect chain. Once _redirectCount
				// reaches MAX_REDIRECT_COUNT, the 3xx response is delivered instead. While
				// _beingRedirected is clear, the finally block disconnects rather than follows.
				if (_callback != null && !_cancelled && !_beingRedirected) {
					_callback.response(WCURLRequest.this, wcURLResponse, data, null);
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
				
				if (_callback != null && !_cancelled) {
					_callback.response(WCURLRequest.this, wcURLResponse, data, ex);
				}
			} finally {
				// Runs on every hop; the next hop's prepareRequest posts the notification again.
				if (_progressNotificationEnabled && _notificationManager != null) {
					_notificationManager.cancel(PROGRESS_NOTIFICATION_ID);
				}
				
				if (_currentConnection != null && !_beingRedirected) {
					try {
						_currentConnection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (_beingRedirected && _currentConnection != null) {
					// Increase redirect count
					_redirectCount += 1;
					
					// Get headers
					String location = _currentConnection.getHeaderField("Location");
					// getHeaderField returns a single value, so only one Set-Cookie header is
					// carried to the next hop.
					String cookies = _currentConnection.getHeaderField("Set-Cookie");
					// Read before _uriString changes so the host comparison below uses the URL
					// that was actually requested.
					String previousHost = _currentConnection.getURL().getHost();
					
					// Set referer
					setHeader("Referer", _uriString);
					
					// Check if absolute URL?
					if (location.startsWith("http")) {
						// Any Location starting with "http" is taken as absolute.
						_uriString = location;
					} else {
						_uriString = _currentConnection.getURL().getProtocol() + "://" + _currentConnection.getURL().getAuthority() + (location.startsWith("/") ? "" : StringUtils.substringBeforeLast(_currentConnection.getURL().getPath(), "/") + "/") + location;
					}
					
					// Cookies and authorization only go along to the same host
					String nextHost = Uri.parse(_uriString).getHost();
					// Hosts match case-insensitively. On a host change, Cookie and Authorization
					// are removed from _headers, and checkCredentials looks up credentials again
					// for the new host.
					if (previousHost != null && previousHost.equalsIgnoreCase(nextHost)) {
						// Set cookie
						if (StringUtils.isNotBlank(cookies)) {
							setHeader("Cookie", cookies);
						}
					} else {
						removeHeaderIgnoreCase("Cookie");
						removeHeaderIgnoreCase("Authorization");
					}
					
					// The old connection closes before performAsyncRequest builds the next one,
					// posts a new task through the UI thread and installs the new connection; this
					// task returns right after.
					_currentConnection.disconnect();
					
					// Redirect
					performAsyncRequest(_callback);
				}
			}
			
			// Synchronizes on this task object, so only threads waiting on this task's monitor are
			// woken.
			synchronized (this) {
				// Notifies waiting threads that the request has been executed
				notifyAll();
			}
			
			// Constant result; no onPostExecute here consumes it.
			return (long)1;
	    }
	}
}
