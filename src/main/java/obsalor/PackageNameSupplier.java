package obsalor;

/**
 * Supplies the package name of the reporter's context each time it is invoked.
 */
public final class PackageNameSupplier extends c.p.b.g implements c.p.a.a<String> {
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
