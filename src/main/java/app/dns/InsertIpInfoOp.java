/*
 * Runs inside a caller's database transaction to persist a freshly resolved IP list, clearing old
 * rows first and then writing all new rows in one batch.
 */
package app.dns;

import android.database.DatabaseUtils;

import app.db.DatabaseHelper;
import app.db.InsertOptions;
import app.db.TransactionBlock;
import app.text.TextHelper;

import java.util.List;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

// Replaces the stored rows of each host, carrier and DNS type with the given list.
public final class InsertIpInfoOp implements TransactionBlock {
  public final List<IpInfo> ipInfoList;

  public InsertIpInfoOp(List<IpInfo> ipInfoList) {
    this.ipInfoList = ipInfoList;
  }

  @Override public boolean run(@NotNull InsertOptions db) {
    Intrinsics.checkNotNullParameter(db, "db");
    // Every delete runs before any insert. Two entries that share host, carrier and dnsType are
    // therefore both kept, and an empty list deletes no rows.
    for (IpInfo ipInfo : this.ipInfoList) {
      StringBuilder builder = TextHelper.newBuilder("host = ");
      builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getHost())));
      builder.append(" AND ");
      builder.append("carrier = ");
      builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getCarrier())));
      builder.append(" AND");
      builder.append(" dnsType = ");
      // Each value is quoted by sqlEscapeString after String.valueOf, so a null field matches the
      // stored text null.
      builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(ipInfo.getDnsType())));
      ((DatabaseHelper.DbOperator) db).deleteRows(builder.toString(), IpInfo.class);
    }
    ((DatabaseHelper.DbOperator) db).insertAll(this.ipInfoList,
      InsertOptions.ConflictType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    // Returns true after the insert on every path that finishes.
    return true;
  }
}
