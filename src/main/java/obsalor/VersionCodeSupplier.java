/*
 * Looks up the app's version code from the package manager using the reporter's context, backing
 * StatReporter's lazy versionCode.
 */
package obsalor;

import android.content.pm.PackageInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VersionCodeSupplier extends Lambda<Integer> implements Function0<Integer> {
    public final StatReporter reporter;

    @Override
    public Integer invoke() {
        PackageInfo packageInfo = null;
        // Any Throwable, such as a package that cannot be found, leaves packageInfo null, so the
        // result is 0 instead of an exception.
        try {
            packageInfo = this.reporter.context.getPackageManager().getPackageInfo(this.reporter.context.getPackageName(), 0);
        } catch (Throwable ignored) {
        }
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public VersionCodeSupplier(StatReporter reporter) {
        super(0);
        this.reporter = reporter;
    }
}
