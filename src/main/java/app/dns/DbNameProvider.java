/*
 * Derives the SQLite file name for an HttpDnsManager from its dbSuffix.
 */
package app.dns;

import app.text.TextHelper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DbNameProvider extends Lambda<String> implements Function0<String> {
  public final HttpDnsManager dao;

  @Override public String invoke() {
    HttpDnsManager httpDnsManager = this.dao;
    String suffix = httpDnsManager.dbSuffix;
    // A null or empty suffix gives the fixed name net_okhttp_v3.db. A suffix such as test appends
    // to the prefix to give net_okhttp_v3_test.db, so each suffix gets its own file.
    return !(suffix == null || suffix.length() == 0) ? TextHelper.appendTwoToString(TextHelper.newBuilder(
      "net_okhttp_v3_"), httpDnsManager.dbSuffix, ".db") : "net_okhttp_v3.db";
  }

  public DbNameProvider(HttpDnsManager dao) {
    super(0);
    this.dao = dao;
  }
}
