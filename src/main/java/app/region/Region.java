/*
 * Defines the four region constants CN, EU, SA and SEA.
 */
package app.region;

public enum Region {

  CN,
  EU,
  SA,
  SEA
}
