/*
 * Checks two parts of the ContextUtils singleton: the order in which it asks resume and
 * back-button interceptors, and its root view lookup. The private Interceptor appends each call it
 * receives to the test's calls list, so one assertion can read the exact order. Each test undoes
 * the changes it made to the instance in a finally block, so later tests that call getInstance do
 * not see them.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.quarofen.holco.penny.PennyTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PennyTestRunner.class)
public class ContextUtilsTest {
	private final List<String> calls = new ArrayList<>();

	/**
	 * Implements both interceptor interfaces from one pair of flags: responds decides whether the
	 * interceptor is asked at all, and consumes is what its handler returns.
	 */
	private class Interceptor implements OnResumeInterceptor, OnBackButtonInterceptor {
		private final String name;
		private final boolean responds;
		private final boolean consumes;

		Interceptor(String name, boolean responds, boolean consumes) {
			this.name = name;
			this.responds = responds;
			this.consumes = consumes;
		}

		public boolean respondsToResume() {
			return responds;
		}

		public boolean onResume() {
			calls.add(name + " resume");
			return consumes;
		}

		public boolean respondsToBackButton() {
			return responds;
		}

		public boolean onBackButtonPressed() {
			calls.add(name + " back");
			return consumes;
		}
	}

	@Test
	public void onlyTheInterceptorsThatRespondAreAskedOnce() {
		Interceptor first = new Interceptor("first", true, false);
		Interceptor quiet = new Interceptor("quiet", false, false);
		Interceptor last = new Interceptor("last", true, true);
		ContextUtils utils = ContextUtils.getInstance();
		for (Interceptor interceptor : new Interceptor[] {first, quiet, last}) {
			utils.addOnResumeInterceptor(interceptor);
		}
		// Back-button interceptors are added in the reverse of the resume order. The expected list
		// still has first before last, so back interceptors are asked starting from the one added
		// most recently.
		for (Interceptor interceptor : new Interceptor[] {last, quiet, first}) {
			utils.addOnBackButtonInterceptor(interceptor);
		}
		try {
			utils.checkOnResumeInterceptor();
			utils.checkOnBackButtonInterceptor();
		} finally {
			// Removing the interceptors in finally keeps them off the shared instance even when a
			// check throws.
			for (Interceptor interceptor : new Interceptor[] {first, quiet, last}) {
				utils.removeOnResumeInterceptor(interceptor);
				utils.removeBackButtonInterceptor(interceptor);
			}
		}
		// quiet never appears because it does not respond. first does not consume the event, so
		// the check moves on to last.
		assertEquals(Arrays.asList("first resume", "last resume", "first back", "last back"), calls);
	}

	@Test
	public void theRootViewIsNullWithoutAMainActivity() {
		ContextUtils utils = ContextUtils.getInstance();
		Context main = utils.getMainActivityContext();
		// A current activity is set, so the only thing missing for getRootViewGroup is the main
		// activity context, which is nulled next and restored afterwards.
		utils.setCurrentActivityContext(Robolectric.buildActivity(Activity.class).setup().get());
		utils.setMainActivityContext(null);
		try {
			assertNull(utils.getRootViewGroup());
		} finally {
			utils.setMainActivityContext(main);
		}
	}
}
