/*
 * Transaction step that deletes the stored domain-unit rows of one host, narrowed to one carrier
 * when a carrier is given, and then logs how many rows were removed.
 */
package app.dns;

import android.database.DatabaseUtils;

import app.cache.Logger;
import app.db.DatabaseHelper;
import app.db.InsertOptions;
import app.db.TransactionBlock;
import app.device.ids.DeviceIdHelper;
import app.text.TextHelper;

import com.heytap.httpdns.domainUnit.DomainUnitEntity;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteDomainUnitOp implements TransactionBlock {
  public final HttpDnsManager dao;
  public final String carrier;
  public final String host;

  @Override public boolean run(@NotNull InsertOptions db) {
    Intrinsics.checkNotNullParameter(db, "db");
    String carrier;
    // With an empty carrier the filter matches on host alone; otherwise it also matches the aug
    // column. Both values are quoted by sqlEscapeString, and String.valueOf turns a null host into
    // the text null before quoting.
    int deleteCount = ((DatabaseHelper.DbOperator) db).deleteRows(
      (carrier = DeviceIdHelper.nullToEmpty(this.carrier)).length() == 0
          ? TextHelper.newBuilder("host = ")
              .append(DatabaseUtils.sqlEscapeString(String.valueOf(this.host)))
              .toString()
          : TextHelper.newBuilder("host=")
              .append(DatabaseUtils.sqlEscapeString(String.valueOf(this.host)))
              .append(
                  " and aug=")
              .append(DatabaseUtils.sqlEscapeString(carrier))
              .toString(),
      DomainUnitEntity.class);
    // The logger is optional, so a manager without one deletes silently.
    Logger logger = this.dao.logger;
    if (logger != null) {
      logger.log("HttpDnsDao",
        TextHelper.newBuilder("updateDnUnitSet del ")
            .append(this.host)
            .append(": ")
            .append(deleteCount)
            .toString(), null);
    }
    // Returns true on every path that finishes, whatever the delete count, including zero.
    return true;
  }

  public DeleteDomainUnitOp(HttpDnsManager dao, String carrier, String host) {
    this.dao = dao;
    this.carrier = carrier;
    this.host = host;
  }
}
