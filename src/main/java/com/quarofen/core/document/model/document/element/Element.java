package com.quarofen.core.document.model.document.element;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed element: its name, its text and its child elements in document order.
 */
public class Element 
{
	private String name;
	private String content = "";
	private List<Element> elements = new ArrayList<Element>();

	public Element(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the first direct child with this name, or null. Deeper descendants are not searched.
	 */
	public Element getElementByName(String name)
	{
		for(Element element : elements)
		{
			if(element.name.equals(name))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * The element's own text, surrounding whitespace removed; "" when it has none. Text of child
	 * elements is not included.
	 */
	public String getContent() 
	{
		return content;
	}

	public void setContent(String content) 
	{
		this.content = content;
	}

	/**
	 * The held list itself.
	 */
	public List<Element> getElements() 
	{
		return elements;
	}
}
