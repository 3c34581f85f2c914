package com.quarofen.core.document.model.document;

import com.quarofen.core.document.model.document.element.Element;

/**
 * A parsed document. It is the unnamed element above the root, so the root element is its only
 * child; an empty Document has no children.
 */
public class Document extends Element
{
	public Document()
	{
		super(null);
	}
}
