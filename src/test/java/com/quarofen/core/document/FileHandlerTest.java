/*
 * Checks that XML parsed by FileHandler or DocumentHandler maps onto plain Java objects through
 * XMLObjectHandler. Child element names match field names, a nested element fills an object field,
 * and repeated elements fill a List field. The raw-resource test serves the XML from an overridden
 * Resources object so no resource file is needed.
 */
package com.quarofen.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.quarofen.core.document.handling.document.impl.DocumentHandler;
import com.quarofen.core.document.handling.document.object.XMLObjectHandler;
import com.quarofen.core.document.model.document.Document;
import com.quarofen.holco.penny.PennyTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class FileHandlerTest {
	/**
	 * One shop with a label, a nested owner and two items named a and b.
	 */
	private static final String SHOP = "<shop><label>Penny</label><owner><name>Ann</name></owner>"
			+ "<items><item><name>a</name></item><item><name>b</name></item></items></shop>";

	public static class Item {
		public String name;
	}

	public static class Shop {
		/**
		 * The field is private, and the mapping is still expected to fill it.
		 */
		private String label;
		public Item owner;
		/**
		 * The list field is filled from the item elements inside items.
		 */
		public List<Item> items;
	}

	@Test
	public void rawResourceMapsOntoFields() throws Exception {
		final Resources resources = RuntimeEnvironment.getApplication().getResources();
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String type, String packageName) {
						// Only the raw resource "shop" resolves, to ID 1; every other lookup gives
						// 0.
						return name.equals("shop") && type.equals("raw") ? 1 : 0;
					}

					@Override
					public InputStream openRawResource(int id) {
						// The ID is ignored. Replacing "a</name>" with "a" leaves the first item's
						// name element unclosed, so the raw-resource path is fed malformed XML.
						return new ByteArrayInputStream(SHOP.replace("a</name>", "a").getBytes());
					}
				};
			}
		};

		Document document = FileHandler.getRawResourceXML(context, "shop");
		Shop shop = XMLObjectHandler.objectFromElement(document.getElementByName("shop"), Shop.class);

		assertEquals("Penny", shop.label);
		assertEquals("Ann", shop.owner.name);
		// The second item must still read "b" even though the first item is broken.
		assertEquals("b", shop.items.get(1).name);
	}

	@Test
	public void strictParseMapsWellFormedXmlOnly() throws Exception {
		// The handler is built with true, which the test name calls strict parsing.
		DocumentHandler handler = new DocumentHandler(true);

		Shop shop = XMLObjectHandler.objectFromElement(handler.parse(new ByteArrayInputStream(SHOP.getBytes())).getElementByName("shop"), Shop.class);

		assertEquals("Penny", shop.label);
		assertEquals(2, shop.items.size());
		// Malformed XML gives a document with no elements instead of an exception.
		assertTrue(handler.parse(new ByteArrayInputStream("<shop><label></shop>".getBytes())).getElements().isEmpty());
	}
}
