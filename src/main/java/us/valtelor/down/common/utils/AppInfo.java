/*
 * Reads the app's package name and display label from the Context given at construction, and wraps
 * the Play Install Referrer lookup in an RxJava Single. The lookup starts when the Single is
 * subscribed: it emits the referrer string if setup reports OK, errors on any other setup result
 * or on a service disconnect, and ends the client connection through the emitter's cancellable.
 */
package us.valtelor.down.common.utils;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.reactivex.Single;

public class AppInfo {

    private Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public Single<String> getInstallReferrer() {
        return Single.create(emitter -> {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            // Registered before startConnection so the connection is closed whenever the emitter
            // is disposed, including after it emits a result or an error.
            emitter.setCancellable(referrerClient::endConnection);
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            ReferrerDetails details = null;
                            try {
                                details = referrerClient.getInstallReferrer();
                                emitter.onSuccess(details.getInstallReferrer());
                            } catch (RemoteException e) {
                                emitter.onError(e);
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            emitter.onError(null);
                            break;
                        default:
                        // Because default shares this branch, any unlisted response code takes the
                        // same error path as an unavailable service.
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            emitter.onError(null);
                            // Connection couldn't be established.
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // tryOnError is used because the Single may already have finished; a plain
                    // onError after that would be sent to RxJava's global error handler.
                    emitter.tryOnError(null);
                }
            });
        });
    }

    /**
     * Returns a fixed value that does not depend on the Context.
     */
    public String getReferrerSourceId() {
        return "facebook";
    }

    public String getSDKVersion() {
        return "1.0.5";
    }


}
