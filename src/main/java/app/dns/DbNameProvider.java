package app.dns;

import app.text.TextHelper;

import c.p.a.a;

public final class DbNameProvider extends c.p.b.g implements a<String> {
  public final HttpDnsManager dao;

  @Override public String invoke() {
    HttpDnsManager httpDnsManager = this.dao;
    String str = httpDnsManager.dbSuffix;
    // A null or empty dbSuffix falls back to "net_okhttp_v3.db"; otherwise the suffix sits between
    // "net_okhttp_v3_" and ".db".
    return (str == null || str.length() == 0 ? 1 : 0) == 0 ? TextHelper.appendTwoToString(TextHelper.newBuilder(
      "net_okhttp_v3_"), httpDnsManager.dbSuffix, ".db") : "net_okhttp_v3.db";
  }

  public DbNameProvider(HttpDnsManager dao) {
    super(0);
    this.dao = dao;
  }
}
