/*
 * Holds the app-wide objects: onCreate records this application as the static instance, reads the
 * billing flag and builds the licence database, licence manager and Features, while the
 * ResourceManager is built only on first request. The static helpers reach everything through that
 * instance, so they work only after onCreate has run. Both Features and isFreeVersion answer from
 * the licence manager's isLicensed.
 */
package org.solvonex.recognizer;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.android.vending.billing.StoreStandIn;

import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseManager;

public class RecognizerApplication extends Application {
    private static final String TAG = RecognizerApplication.class.getSimpleName();

    /**
     * Assigned in onCreate and null before it; isFreeVersion and getVersionName dereference it.
     */
    private static RecognizerApplication instance;

    /**
     * Static copy of R.bool.billing_enabled, read once at startup.
     */
    private static boolean billingEnabled;

    private LicenseManager licenseManager;

    private LicenseDatabase licenseDatabase;

    private ResourceManager resourceManager;

    private Features features;

    /**
     * Paid features are enabled by a license, and by nothing else.
     */
    public class Features {
        public boolean isFeatureEnabled(Context ctx) {
            // The given context is passed on to isLicensed, and a feature is on exactly when that
            // returns true.
            return getLicenseManager().isLicensed(ctx);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance() already returns this application while the objects
        // below are being built.
        instance = this;
        billingEnabled = getResources().getBoolean(R.bool.billing_enabled);
        licenseDatabase = new LicenseDatabase(this);
        licenseManager = new LicenseManager(this);
        features = new Features();
    }

    public static RecognizerApplication getInstance() {
        return instance;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public LicenseDatabase getLicenseDatabase() {
        return licenseDatabase;
    }

    /**
     * Synchronized so that two threads asking at once still share a single ResourceManager, built
     * on the first call.
     */
    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager(this);
        }
        return resourceManager;
    }

    public Features getFeatures() {
        return features;
    }

    public static boolean isBillingEnabled() {
        return billingEnabled;
    }

    public static boolean isFreeVersion() {
        // The inverse of isLicensed, checked with the application itself as context; called before
        // onCreate it throws NullPointerException.
        return !instance.getLicenseManager().isLicensed(instance);
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found: " + e.getMessage(), e);
            // Returns an empty string rather than null, so callers need no null check.
            return "";
        }
    }

    /**
     * True when the store supports in-app billing for this app, so owned purchases can be restored.
     */
    public static boolean canRestoreTransactions(Context ctx) {
        // Only an exact RESULT_OK counts as supported; any other result code gives false.
        return StoreStandIn.isBillingSupported(ctx.getPackageName(), StoreStandIn.ITEM_TYPE_INAPP) == StoreStandIn.RESULT_OK;
    }
}
