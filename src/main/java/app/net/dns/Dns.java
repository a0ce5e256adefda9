package app.net.dns;

/**
 * Adds no methods beyond intercept inherited from Interceptor2.
 */
public interface Dns extends Interceptor2 {
}
