/*
 * Robolectric tests of AppInfo against the test application: the naming getters must reflect the
 * app's package and label, and getInstallReferrer must emit what a stub install-referrer service
 * answers or fail when no service can be bound. JUnit builds a fresh instance for each test, so
 * the app and appInfo fields start new in every test.
 */
package us.valtelor.down.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppInfo appInfo = new AppInfo(app);

    @Test
    public void namesTheApp() {
        assertEquals(app.getPackageName(), appInfo.getPackageName());
        assertEquals(app.getPackageName(), appInfo.getAppName());
        // The label is set only after the first getAppName call, so the next assertion shows the
        // name is read at call time rather than fixed when AppInfo was built.
        app.getApplicationInfo().nonLocalizedLabel = "Down";
        assertEquals("Down", appInfo.getAppName());
        assertEquals("facebook", appInfo.getReferrerSourceId());
        assertEquals("1.0.5", appInfo.getSDKVersion());
    }

    @Test
    public void emitsTheReferrerThatThePlayStoreAnswers() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // Installing the store package and then registering its service and intent filter lets the
        // shadow package manager resolve the bind intent.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                // The stub echoes the requested package name, so the expected result, the app's
                // package name, also proves that the request carried it.
                details.putString("install_referrer", request.getString("package_name"));
                return details;
            }
        });
        List<Throwable> undelivered = new ArrayList<>();
        // Undeliverable errors are collected here so the later disconnect can be checked not to
        // raise one.
        RxJavaPlugins.setErrorHandler(undelivered::add);

        TestObserver<String> referrer = appInfo.getInstallReferrer().test();
        // Idling runs the queued service connection callbacks before the result is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        referrer.assertResult(app.getPackageName());

        shadowOf(app).getUnboundServiceConnections().get(0).onServiceDisconnected(service);
        assertTrue(undelivered.isEmpty());

        // No looper idle follows, so this failure must be signalled while subscribing.
        shadowOf(app).setThrowInBindService(new SecurityException());
        appInfo.getInstallReferrer().test().assertError(NullPointerException.class);
    }

    @Test
    public void failsWithoutThePlayStore() {
        // No store package or service is registered in this test.
        TestObserver<String> referrer = appInfo.getInstallReferrer().test();
        shadowOf(Looper.getMainLooper()).idle();
        referrer.assertError(NullPointerException.class);
    }
}
