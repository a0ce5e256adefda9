/*
 * Reports an integer weight for the implementing object.
 */
package app.net.callback;

public interface Weighted {
    int weight();
}
