/*
 * Records failure statistics on stored IP rows. For each entry it sets failCount, failTime and
 * failMsg on the rows whose host, carrier, dnsType, ip, port and dn_unit_set all equal the entry's
 * values, within the caller's transaction, and logs each entry when a logger is present.
 */
package app.dns;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import app.cache.Logger;
import app.db.DatabaseHelper;
import app.db.InsertOptions;
import app.db.TransactionBlock;

import java.util.List;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateIpInfoOp implements TransactionBlock {
  public final HttpDnsManager dao;
  public final List<IpInfo> ipInfoList;

  public UpdateIpInfoOp(HttpDnsManager dao, List<IpInfo> ipInfoList) {
    this.dao = dao;
    this.ipInfoList = ipInfoList;
  }

  @Override public boolean run(@NotNull InsertOptions db) {
    Intrinsics.checkNotNullParameter(db, "db");
    for (IpInfo ipInfo : this.ipInfoList) {
      // Only the three failure columns are written; the six address columns act solely as the
      // match key and are not rewritten.
      ContentValues values = new ContentValues();
      values.put("failCount", Integer.valueOf(ipInfo.getFailCount()));
      values.put("failTime", Long.valueOf(ipInfo.getFailTime()));
      values.put("failMsg", ipInfo.getFailMsg());
      // Each key value goes through String.valueOf and sqlEscapeString. A port of 443 is therefore
      // compared as the quoted text '443', and a null field as 'null'.
      StringBuilder sb = new StringBuilder();
      sb.append("host = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getHost())));
      sb.append(" ");
      sb.append("AND ");
      sb.append("carrier = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getCarrier())));
      sb.append(" ");
      sb.append("AND ");
      sb.append("dnsType = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getDnsType())));
      sb.append(" ");
      sb.append("AND ");
      sb.append("ip = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getIp())));
      sb.append(" ");
      sb.append("AND ");
      sb.append("port = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getPort())));
      sb.append(" ");
      sb.append("AND ");
      sb.append("dn_unit_set = ");
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getDnUnitSet())));
      ((DatabaseHelper.DbOperator) db).updateRows(values, sb.toString(), IpInfo.class);
      Logger logger = this.dao.logger;
      if (logger != null) {
        Logger.d(logger, "HttpDnsDao", "updateIpInfo " + ipInfo + " result 0",
          null, null, 12);
      }
    }
    // Returns true after all entries are processed, however many rows matched.
    return true;
  }
}
