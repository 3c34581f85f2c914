package com.quarofen.core.document.handling.document.parse.impl;

import com.quarofen.core.document.model.document.Document;
import com.quarofen.core.document.model.document.element.Element;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler building a Document from the parse events. Each parse starts a new Document, so one
 * instance may be reused; getDocument returns the one from the latest parse. Elements are named by
 * their qualified name and attributes are not kept.
 */
public class DocumentParser extends DefaultHandler
{
	private Document document = new Document();
	private Deque<Element> openElements = new ArrayDeque<Element>();
	private Deque<StringBuilder> openContents = new ArrayDeque<StringBuilder>();

	public Document getDocument()
	{
		return document;
	}

	@Override
	public void startDocument()
	{
		document = new Document();
		openElements.clear();
		openContents.clear();
		openElements.push(document);
		openContents.push(new StringBuilder());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		Element element = new Element(qName);
		openElements.peek().getElements().add(element);
		openElements.push(element);
		openContents.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		openContents.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		openElements.pop().setContent(openContents.pop().toString().trim());
	}
}
