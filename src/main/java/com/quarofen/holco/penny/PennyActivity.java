/*
 * Concrete activity whose whole behaviour comes from PennyBaseActivity.
 */
package com.quarofen.holco.penny;

import com.quarofen.holco.penny.activity.PennyBaseActivity;

public class PennyActivity extends PennyBaseActivity {

	public PennyActivity() {
		super();
	}
}
