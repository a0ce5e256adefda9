/*
 * Declares an empty class with no members in package app.dns.
 */
package app.dns

class DnsUnionConstants
