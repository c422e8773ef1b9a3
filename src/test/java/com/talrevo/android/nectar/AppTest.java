package com.talrevo.android.nectar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talrevo.android.nectar.utility.NectarApplication;

import loyalty.LoyaltyServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app runs under Robolectric against the loyalty service's replacement,
 * and its background work is waited for.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/** Starts the service before any app class reads its address; the sandbox shares that one server. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			// Started before any test class runs, so the app reads a running server's address.
			LoyaltyServer.shared();
		}

		/**
		 * Classes in "loyalty" load outside the sandbox class loader, so every sandbox sees the
		 * same static server.
		 */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("loyalty").build();
		}
	}

	protected static LoyaltyServer server() {
		return LoyaltyServer.shared();
	}

	/** A phone names its networks: the host gives the app a connected WIFI and MOBILE. */
	@Before
	public void nameNetworks() {
		// Clears points saved by an earlier test, so each test starts logged out.
		NectarApplication.savePoints(null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
	}

	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo takes no type name, so it is set by reflection to the name the app
		// reads.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Starts the app as a phone does and returns the screen that the splash opens once its sync ends. */
	protected static <T extends Activity> T startApp() {
		NectarActivity splash = Robolectric.buildActivity(NectarActivity.class).setup().get();
		// The splash finishes only after its background sync ends.
		waitUntil(() -> splash.isFinishing());
		return next(splash);
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Twenty seconds at most; the loop then fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs posted main-thread work such as AsyncTask results, then sleeps 20 ms to let
			// worker threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last pass runs anything posted in the same moment the condition came true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts, as the host would, the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		try {
			// The started class comes from the intent's component, so an implicit intent fails
			// here.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
