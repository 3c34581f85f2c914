/*
 * Checked exception declared by DocumentHandler's path and URL parse methods.
 */
package com.quarofen.core.document.exception.document;

public class DocumentParsingException extends Exception 
{
	private static final long serialVersionUID = -7830021233563729854L;
}
