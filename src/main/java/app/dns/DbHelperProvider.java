/*
 * Lazily builds the database helper for an HttpDnsManager. When invoked, it reads the manager's
 * context and its resolved database name, and opens a schema at version 1 over the DNS entity
 * classes. Because it is a Function0, the helper is created only when the caller first asks for
 * it, not when the manager is constructed.
 */
package app.dns;

import app.db.DatabaseConfig;
import app.db.DatabaseHelper;

import com.heytap.httpdns.dnsList.AddressInfo;
import com.heytap.httpdns.domainUnit.DomainUnitEntity;
import com.heytap.httpdns.serverHost.ServerHostInfo;
import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import okhttp3.httpdns.IpInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DbHelperProvider extends Lambda<DatabaseHelper> implements Function0<DatabaseHelper> {
  public final HttpDnsManager dao;

  @Override public DatabaseHelper invoke() {
    HttpDnsManager httpDnsManager = this.dao;
    return new DatabaseHelper(httpDnsManager.context,
      new DatabaseConfig((String) httpDnsManager.dbNameLazy.getValue(), 1,
        new Class[]{DomainUnitEntity.class, DomainWhiteEntity.class, ServerHostInfo.class, IpInfo.class, DomainUnitEntity.class,
          AddressInfo.class}));
  }

  public DbHelperProvider(HttpDnsManager dao) {
    super(0);
    this.dao = dao;
  }
}
