package app.net.dns;

/**
 * Adds no methods beyond intercept inherited from DnsInterceptor.
 */
public interface Dns extends DnsInterceptor {
}
