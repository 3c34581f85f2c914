/*
 * Stand-in for the Play Store's purchase screen, which PlayStoreBillingService's buy intent opens
 * and which is not here: the user pays for nothing, so it ends at once with a cancelled purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayStoreBuyActivity extends Activity {
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
		finish();
	}
}
