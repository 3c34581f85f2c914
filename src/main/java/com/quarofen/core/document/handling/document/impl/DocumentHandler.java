/*
 * Turns XML from a URL string, a URL or an input stream into a Document. It feeds SAX events into
 * the single DocumentParser held by the handler and reads the result from it afterwards. The
 * strict flag selects the platform's standard SAX parser; otherwise TagSoup, which tolerates
 * malformed markup, is used. The parse methods turn failures into a printed stack trace and an
 * empty Document rather than an exception.
 */
package com.quarofen.core.document.handling.document.impl;

import android.content.Context;

import com.quarofen.core.document.exception.document.DocumentParsingException;
import com.quarofen.core.document.handling.document.parse.impl.DocumentParser;
import com.quarofen.core.document.model.document.Document;
import org.ccil.cowan.tagsoup.jaxp.SAXParserImpl;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DocumentHandler 
{
	/**
	 * This one content handler is reused by every parse on this instance; each result is read from
	 * it right after the latest parse.
	 */
	private DocumentParser parser = new DocumentParser();
	private boolean strict;

	public DocumentHandler(boolean strict)
	{
		this.strict = strict;
	}

	public Document parse(String path)throws DocumentParsingException
	{
		Document doc;
		URL newURL;
		try 
		{
			// A malformed or null path ends in the catch below with an empty Document.
			newURL = new URL(path);
			doc = this.parse(newURL);
		} 
		catch (MalformedURLException muEx) 
		{
			muEx.printStackTrace();
			doc = new Document();
		}
		return doc;
	}

	public Document parse(URL url) throws DocumentParsingException
	{
		InputSource is = new InputSource();
		try 
		{
			is = new InputSource(url.openStream());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		Document doc = new Document();
		if(strict)
		{
			doc = getStrictDocument(is);
		}
		else
		{
			doc = getDocument(is);
		}
		return doc;
	}

	public Document parse(InputStream inputStream)
	{
		Document doc = new Document();
		if(strict)
		{
			doc = getStrictDocument(new InputSource(inputStream));
		}
		else
		{
			doc = getDocument(new InputSource(inputStream));
		}
		return doc;
	}
	
	public boolean isStrict() 
	{
		return strict;
	}

	public void setStrict(boolean strict) 
	{
		this.strict = strict;
	}

	private Document getDocument(InputSource is) 
	{
		Document doc = new Document();
		try
		{
			// No extra TagSoup features are set here.
			SAXParserImpl parser = SAXParserImpl.newInstance(null);
			parser.parse(is, this.parser);
			doc = this.parser.getDocument();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return doc;
	}

	private Document getStrictDocument(InputSource is) 
	{
		Document doc = new Document();
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser(); 
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities; ignored where the reader lacks support
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(SAXException ignored)
			{
			}
			xr.setContentHandler(this.parser);
			xr.parse(is);
			// The result is read only after parse returns; if parsing throws, the fresh empty
			// Document above is returned instead.
			doc = this.parser.getDocument();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Repeats FileHandler.getRawResourceXML with a new non-strict handler, so this instance's
	 * strict flag and parser are not used.
	 */
	public Document parseRawResource(Context context, String resourceName) {
		Document document = null;
		DocumentHandler xmlConfigurationHandler;

		try {
			int configID = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
			InputStream is = context.getResources().openRawResource(configID);
			xmlConfigurationHandler = new DocumentHandler(false);
			document = xmlConfigurationHandler.parse(is);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return document;
	}
}
