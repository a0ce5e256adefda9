/*
 * Supplies the package name of the reporter's context; StatReporter wraps it in a lazy value, so
 * the lookup runs only when packageName is first read.
 */
package obsalor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PackageNameSupplier extends Lambda<String> implements Function0<String> {
    public final StatReporter reporter;

    @Override
    public String invoke() {
        return reporter.context.getPackageName();
    }

    public PackageNameSupplier(StatReporter reporter) {
        super(0);
        this.reporter = reporter;
    }
}
