/*
 * Checks RESTClient against the test server: a POST stores the query as JSON under the resource
 * name and answers with it, and a GET of the same resource returns that answer.
 */
package com.quarofen.services.rest;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.quarofen.core.request.WCURLRequest.HttpMethod;
import com.quarofen.holco.penny.PennyBuilderSettings;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class RESTClientTest {

	@Test
	public void callsReachTheServerWithTheQueryEncoded() throws Exception {
		RESTClient client = new RESTClient(PennyHost.server().apiUrl() + "rest/", PennyBuilderSettings.PENNY_USERNAME, PennyBuilderSettings.PENNY_PASSWORD);
		// Insertion order keeps Gson's JSON in the order the pairs were added.
		Map<String, String> query = new LinkedHashMap<>();
		query.put("item", "groene thee & honing");
		// The key holds '=' and the values hold '&', '?' and non-ASCII text, all of which must be
		// encoded to arrive unchanged.
		query.put("size=", "½ kg?");

		String posted = new String(client.createRequest("basket", query, HttpMethod.POST).performSyncRequest().getResponseBytes(), "UTF-8");
		assertEquals(new Gson().toJson(query), PennyHost.server().restResources().get("basket"));
		assertEquals(new Gson().toJson(query), posted);
		assertEquals(posted, new String(client.createRequest("basket", HttpMethod.GET).performSyncRequest().getResponseBytes(), "UTF-8"));
	}
}
