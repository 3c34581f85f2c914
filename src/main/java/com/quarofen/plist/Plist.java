/*
 * Converts between property-list XML and Payload trees, and strips or adds a signature through
 * CertificateHelper. fromByteArray reads in one pass and keeps parallel stacks: open dicts, open
 * arrays, markers naming the innermost kind of container, and pending keys. Each finished value is
 * attached to the innermost array, or to the innermost dict under the last key. toByteArray
 * reverses this through writePayload and writeArray, choosing the element by the value's class.
 */
package com.quarofen.plist;

import android.util.Base64;
import android.util.Xml;

import com.quarofen.core.security.CertificateHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Plist {
	private static final String WORKING_PARENT_PAYLOAD = "payload";
	private static final String WORKING_PARENT_ARRAY = "array";
	
	/**
	 * Writing always uses the first pattern. Parsing tries it first and falls back to the
	 * space-separated pattern with a numeric zone.
	 */
	private static final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final SimpleDateFormat gnuStepDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	static {
		// GMT makes the literal 'Z' of the first pattern correct. The second pattern's Z reads the
		// offset from the text instead.
		defaultDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		gnuStepDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	static public Payload fromByteArray(byte[] original, boolean signed) throws Exception{
		byte[] data = original;
		// Only the unsigned content is parsed. original is kept, so the returned payload carries
		// the signed bytes.
		if(signed == true){
			CertificateHelper signingHelper = new CertificateHelper(data);
			data = signingHelper.unsigned(data);
		}
		
		XmlPullParser plistReader = Xml.newPullParser();		
		// A null encoding lets the parser detect the encoding from the XML declaration.
		plistReader.setInput(new ByteArrayInputStream(data), null);

		// Tells which element the next TEXT event belongs to. It is cleared after that event, so
		// whitespace text between elements stores nothing.
		String lastStartedTag = null;		
		List<Payload> payloads = new ArrayList<Payload>();
		Stack<Payload> parsingPayloadsStack = new Stack<Payload>();
		Stack<List<Object>> parsingArrayStack = new Stack<List<Object>>();
		Stack<String> parsingWorkingParentStack = new Stack<String>();
		
		// A key is pushed when read and popped when its value is stored. It stays pending while
		// its dict or array value is still open. An empty stack when a dict ends therefore marks
		// an outermost dict.
		Stack<String> parsingValueKeyStack = new Stack<String>();
		
		while(plistReader.next() != XmlPullParser.END_DOCUMENT){
			if(plistReader.getEventType() == XmlPullParser.START_TAG){	
				lastStartedTag = plistReader.getName();
				
				Object endObject = null;
					
				// A dict starts an empty payload and a payload marker. The payload is filled as
				// its children arrive and attached when its end tag is read.
				if(StringUtils.equals(lastStartedTag, "dict")){			
					parsingPayloadsStack.push(new Payload());
					
					parsingWorkingParentStack.push(WORKING_PARENT_PAYLOAD);
				}else if(StringUtils.equals(lastStartedTag, "true") || StringUtils.equals(lastStartedTag, "false")){
					// A boolean is the element name itself, so <true/> yields Boolean.TRUE.
					endObject = StringUtils.equals(lastStartedTag, "true");						
				}else if(StringUtils.equals(lastStartedTag, "string")){
					// nextText reads up to the end tag, and answers "" for an empty string, which
					// has no TEXT event.
					endObject = plistReader.nextText();
				}else if(StringUtils.equals(lastStartedTag, "data")){
					// Read the same way, as empty data has no TEXT event either.
					endObject = Base64.decode(plistReader.nextText(), Base64.NO_WRAP);
				}else if(StringUtils.equals(lastStartedTag, "array")){
					parsingArrayStack.push(new ArrayList<Object>());
					
					parsingWorkingParentStack.push(WORKING_PARENT_ARRAY);
				}
				
				if(endObject != null){		
					// A finished value goes to the current array when the innermost marker is an
					// array, otherwise into the current dict under the last key. For example,
					// <key>a</key><string>x</string> inside a dict stores "a" as "x".
					if(parsingArrayStack.size() > 0 && StringUtils.equals(WORKING_PARENT_ARRAY, parsingWorkingParentStack.peek())){
						parsingArrayStack.peek().add(endObject);
					}else{
						parsingPayloadsStack.peek().putProperty(parsingValueKeyStack.pop(), endObject);
					}
					
					lastStartedTag = null;
				}
			}else if(plistReader.getEventType() == XmlPullParser.TEXT){
				if(lastStartedTag != null){
					Object endObject = null;
					
					if(StringUtils.equals(lastStartedTag, "key")){
						parsingValueKeyStack.push(plistReader.getText());
					}else if(StringUtils.equals(lastStartedTag, "integer")){
						// toInt gives 0 for text that is not an int, such as "12x" or
						// "3000000000", which is beyond int range.
						endObject = NumberUtils.toInt(plistReader.getText());
					}else if(StringUtils.equals(lastStartedTag, "date")){
						Calendar calendar = new GregorianCalendar();
						try{
							calendar.setTime(defaultDateFormat.parse(plistReader.getText()));
						}catch(ParseException e){
							// A ParseException from this second pattern propagates out of
							// fromByteArray.
							calendar.setTime(gnuStepDateFormat.parse(plistReader.getText()));
						}

						endObject = calendar;
					}

					if(endObject != null){
						// Same placement rule as for values read at their start tag.
						if(parsingArrayStack.size() > 0 && StringUtils.equals(WORKING_PARENT_ARRAY, parsingWorkingParentStack.peek())){
							parsingArrayStack.peek().add(endObject);
						}else{
							parsingPayloadsStack.peek().putProperty(parsingValueKeyStack.pop(), endObject);
						}
					}
					
					lastStartedTag = null;
				}
			}else if(plistReader.getEventType() == XmlPullParser.END_TAG){
				String payloadClosingTag = plistReader.getName();
				
				// A dict that ends with no pending key becomes a result. This includes dicts
				// directly inside a top-level array, because that array has no key.
				if(StringUtils.equals(payloadClosingTag, "dict") && parsingValueKeyStack.size() <= 0){
					payloads.add(parsingPayloadsStack.pop());
					parsingWorkingParentStack.pop();
				}else if(StringUtils.equals(payloadClosingTag, "array") && parsingWorkingParentStack.size() > 1){
					// Removes the closing array's marker so the peek below sees its parent. A
					// nested array is appended to the outer one, and any other array is stored
					// under the pending key. A top-level array only held top-level dicts.
					parsingWorkingParentStack.pop();
									
					if(StringUtils.equals(WORKING_PARENT_ARRAY, parsingWorkingParentStack.peek())){
						List<Object> popped = parsingArrayStack.pop();
						parsingArrayStack.peek().add(popped);
					}else{
						Object popped = parsingArrayStack.pop();
						
						parsingPayloadsStack.peek().putProperty(parsingValueKeyStack.pop(), popped);
					}
				}else if(StringUtils.equals(payloadClosingTag, "dict")){
					parsingWorkingParentStack.pop();
					
					if(StringUtils.equals(WORKING_PARENT_ARRAY, parsingWorkingParentStack.peek())){
						parsingArrayStack.peek().add(parsingPayloadsStack.pop());
					}else{
						Object popped = parsingPayloadsStack.pop();
						
						parsingPayloadsStack.peek().putProperty(parsingValueKeyStack.pop(), popped);
					}
				}
			}
		}
		
		Payload returnPayload = null;
		
		// Several outermost dicts are wrapped in a CombinedPayload, and a single one is returned
		// as is. None gives null, as for a plist whose root is a string.
		if (payloads.size() > 1) {
			returnPayload = new CombinedPayload(payloads.toArray(new Payload[]{}));
		}
		else if (payloads.size() > 0) {
			returnPayload = payloads.get(0);
		}
		
		if (returnPayload != null) {			
			// Uses original rather than data, so a signed input keeps its signature bytes.
			returnPayload.setOriginal(original);
		}
		
		return returnPayload;
	}
	
	/**
	 * Writes the payloads as a root array of dicts. The whole document is signed only with the
	 * certificate and key set on the combined payload itself, not those of its children.
	 */
	static public byte[] toByteArray (CombinedPayload payload) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		XmlSerializer plistWriter = Xml.newSerializer();
		plistWriter.setOutput(bout, "UTF-8");
		plistWriter.startDocument("UTF-8", false);
		// docdecl writes its text right after "<!DOCTYPE", so the leading space separates the two.
		plistWriter.docdecl(" plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
		
		{				
			plistWriter.startTag("", "plist");
			plistWriter.attribute("", "version", "1.0");

			writeCombinedPayload(payload, plistWriter);
			
			plistWriter.endTag("", "plist");
		}
		
		plistWriter.endDocument();
		
		byte[] response = bout.toByteArray();
		bout.close();
		
		if(payload.getSignUsingCertificate() != null && payload.getSignUsingPrivateKey() != null){
			CertificateHelper signer = new CertificateHelper(payload.getSignUsingCertificate(), payload.getSignUsingPrivateKey());
			response = signer.sign(response);
		}
		
		return response;
	}

	
	static public byte[] toByteArray(Payload payload) throws Exception{
		byte[] response;

		// The check is by exact class, so a subclass of CombinedPayload takes the plain branch and
		// is written as a dict.
		if (CombinedPayload.class.equals(payload.getClass())) {
			response = toByteArray((CombinedPayload)payload);
		} else {		
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			XmlSerializer plistWriter = Xml.newSerializer();
			plistWriter.setOutput(bout, "UTF-8");
			plistWriter.startDocument("UTF-8", false);
			plistWriter.docdecl(" plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
			
			{				
				plistWriter.startTag("", "plist");
				plistWriter.attribute("", "version", "1.0");

				writePayload(payload, plistWriter);
				
				plistWriter.endTag("", "plist");
			}
			
			plistWriter.endDocument();
			
			response = bout.toByteArray();
			bout.close();
			
			if(payload.getSignUsingCertificate() != null && payload.getSignUsingPrivateKey() != null){
				CertificateHelper signer = new CertificateHelper(payload.getSignUsingCertificate(), payload.getSignUsingPrivateKey());
				response = signer.sign(response);
			}
		}
		
		return response;
	}
	
	private static void writeCombinedPayload (CombinedPayload payload, XmlSerializer plistWriter) throws Exception {
		writeArray(payload.getPayloads(), plistWriter);
	}
	
	/**
	 * Writes a list as fromByteArray reads an array: payloads as dicts, lists as arrays, and any
	 * other value as a string.
	 */
	private static void writeArray(List<?> values, XmlSerializer plistWriter) throws Exception{
		plistWriter.startTag("", "array");
		
		for(Object value : values){
			if(value instanceof Payload){
				writePayload((Payload)value, plistWriter);
			}else if(value instanceof List){
				writeArray((List<?>)value, plistWriter);
			}else{
				// Any other value is written as its text, so Integer 5 becomes <string>5</string>
				// and reads back as the String "5". A null element becomes "null".
				plistWriter.startTag("", "string");
				plistWriter.text(String.valueOf(value));
				plistWriter.endTag("", "string");
			}
		}
		
		plistWriter.endTag("", "array");
	}
	
	private static void writePayload(Payload payload, XmlSerializer plistWriter) throws Exception{
		plistWriter.startTag("", "dict");
		
		// A null value skips the entry entirely, key included, so that key is absent after a round
		// trip.
		for(Entry<String, Object> entry : payload.getProperties().entrySet()){
			Object objectValue = entry.getValue();
			
			if(objectValue != null){				
				plistWriter.startTag("", "key");
				plistWriter.text(entry.getKey());
				plistWriter.endTag("", "key");
				
				// Types are matched by exact class, so subclasses and other types take none of these
				// branches; only a list, as fromByteArray reads an array, is matched as any List.
				if(objectValue.getClass().equals(String.class)){
					plistWriter.startTag("", "string");
					plistWriter.text((String)objectValue);
					plistWriter.endTag("", "string");
				}else if(objectValue.getClass().equals(Calendar.class) || objectValue.getClass().equals(GregorianCalendar.class)){
					plistWriter.startTag("", "date");
					plistWriter.text(defaultDateFormat.format(((Calendar)objectValue).getTime()));
					plistWriter.endTag("", "date");
				}else if(objectValue.getClass().equals(Integer.class) || objectValue.getClass().equals(int.class) || objectValue.getClass().equals(Long.class)){
					plistWriter.startTag("", "integer");
					plistWriter.text(String.valueOf(objectValue));
					plistWriter.endTag("", "integer");
				}else if(objectValue.getClass().equals(Boolean.class) || objectValue.getClass().equals(boolean.class)){
					// Written as an empty element named after the value, which is how
					// fromByteArray reads booleans.
					String booleanTag = (Boolean)objectValue ? "true" : "false";
					plistWriter.startTag("", booleanTag);
					plistWriter.endTag("", booleanTag);
				}else if(objectValue.getClass().equals(String[].class)){
					// A String[] is written as an array of strings, but it reads back as a List,
					// not an array.
					plistWriter.startTag("", "array");

					for(String value : (String[])objectValue){
						plistWriter.startTag("", "string");
						plistWriter.text(value);
						plistWriter.endTag("", "string");
					}
				
					plistWriter.endTag("", "array");
				}else if(objectValue.getClass().equals(byte[].class)){
					plistWriter.startTag("", "data");
					plistWriter.text(Base64.encodeToString((byte[])objectValue, Base64.NO_WRAP));
					plistWriter.endTag("", "data");
				}else if(objectValue.getClass().equals(TripleArrayPayload.class)){
					// Each row is wrapped in two arrays. For example, a row {"a","b"} gives
					// <array><array><array><string>a</string><string>b</string></array></array></array>,
					// and it reads back as nested lists.
					plistWriter.startTag("", "array");
					
					for(String[] stringArrays : ((TripleArrayPayload)objectValue).getValues()){
						plistWriter.startTag("", "array");
						plistWriter.startTag("", "array");
						
						for(String value : stringArrays){
							plistWriter.startTag("", "string");
							plistWriter.text(value);
							plistWriter.endTag("", "string");
						}
						
						plistWriter.endTag("", "array");
						plistWriter.endTag("", "array");
					}
					
					plistWriter.endTag("", "array");
				}else if(objectValue.getClass().equals(Payload.class)){									
					// A nested Payload becomes a dict value under the key, and a CombinedPayload
					// becomes an array of dicts.
					writePayload((Payload)objectValue, plistWriter);
				}else if(objectValue.getClass().equals(CombinedPayload.class)){
					writeCombinedPayload((CombinedPayload)objectValue, plistWriter);						
				}else if(objectValue instanceof List){
					writeArray((List<?>)objectValue, plistWriter);
				}	
			}
		}
	
		plistWriter.endTag("", "dict");
	}
}
