/*
 * Checks two reactions of core singletons to system events: the connectivity manager following the
 * active network, and the stack pile dropping other tabs on a memory warning. Robolectric's shadow
 * ConnectivityManager supplies the network states, and SimpleNotificationCenter's shared instance
 * carries both the connectivity notice the test listens for and the memory warning it posts
 * itself.
 */
package com.quarofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarofen.core.KMConnectivityManager.KMConnectivityState;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.bridge.WCModuleStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(PennyTestRunner.class)
public class KMConnectivityManagerTest {

	@Test
	public void noticesFollowTheActiveNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		List<String> notices = new ArrayList<>();
		// The listener keeps only the notice name. It is registered before
		// startConnectivityUpdates, so both of the changes below are counted.
		SimpleNotificationCenter.getInstance().register((name, error) -> notices.add(name), KMConnectivityManager.NETWORK_CHANGED_NOTICE);
		// The manager is the shared instance, so any state it holds carries over to other tests in
		// the same run.
		KMConnectivityManager manager = KMConnectivityManager.getInstance();
		manager.startConnectivityUpdates();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The fixed sleep gives the manager time to see the new active network, so the check
		// assumes a change is noticed within 1.5 seconds.
		Thread.sleep(1500);
		assertEquals(KMConnectivityState.NoConnectivity, manager.getConnectivityState());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Thread.sleep(1500);
		assertEquals(KMConnectivityState.WiFi, manager.getConnectivityState());
		// One notice for each change: a switch to disconnected and then to WiFi gives exactly two.
		assertEquals(2, notices.size());
	}

	@Test
	public void memoryWarningLeavesTheStackPileOnlyItsCurrentTab() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		StackPileViewController stackPile = (StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile");
		// The URL of the web view in the first tab names that tab, so the test can ask later
		// whether it still exists.
		WCURLRequest home = new WCURLRequest(stackPile.getCurrentTabController().getActiveWebView().getUrl());
		stackPile.showContentTab(new WCURLRequest(PennyHost.server().appUrl() + "other"));
		PennyHost.finishPages(activity);
		// Opening a second content tab must keep the first one, so the later check shows that the
		// warning removed it.
		assertTrue(stackPile.hasExistingTabController(home));

		// The warning is posted directly, with true as its second argument, and no real memory
		// pressure is needed.
		SimpleNotificationCenter.getInstance().notify(KMMemoryManager.WARNING_NOTICE, true);
		PennyHost.idle();

		// After the idle the tab for the home URL is gone, and only the "other" tab, which is
		// current, is left.
		assertFalse(stackPile.hasExistingTabController(home));
	}
}
