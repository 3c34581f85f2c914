package com.quarofen.core.request;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class WCURLRequestTest {

	@Test
	public void multipartSendsTextFieldsAsTheyAre() throws Exception {
		PennyHost.launch();
		List<JsonObject> uploads = PennyHost.server().uploads();
		int before = uploads.size();
		WCURLRequest request = new WCURLRequest(PennyHost.server().appUrl() + "upload");
		request.setHttpMethod(WCURLRequest.HttpMethod.POST);
		request.setParameter("note", "Omzet & winst");
		request.setFile("file", "week.txt", "text/plain", "12".getBytes(StandardCharsets.UTF_8));
		request.performAsyncRequest();
		for (int i = 0; i < 40 && uploads.size() == before; i++) {
			PennyHost.idle();
		}

		assertEquals("Omzet & winst", uploads.get(before).getAsJsonObject("fields").get("note").getAsString());
	}
}
