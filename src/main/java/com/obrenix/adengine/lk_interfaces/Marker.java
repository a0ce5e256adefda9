/*
 * Declares an empty interface with no methods that types can implement.
 */
package com.obrenix.adengine.lk_interfaces;

public interface Marker {
}
