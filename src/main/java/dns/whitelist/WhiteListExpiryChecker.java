package dns.whitelist;

/**
 * Lets the cached fetch run only after the 7-day pull interval has passed.
 */
public final class WhiteListExpiryChecker extends c.p.b.g implements c.p.a.a<Boolean> {
    public final WhiteDnsLogic owner;

    @Override
    public Boolean invoke() {
        return this.owner.isListExpired();
    }

    public WhiteListExpiryChecker(WhiteDnsLogic owner) {
        super(0);
        this.owner = owner;
    }
}
