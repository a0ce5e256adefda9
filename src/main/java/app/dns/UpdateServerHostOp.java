/*
 * Replaces the saved server-host list for one preset host. It deletes every row with that
 * presetHost, stamps the carrier onto each new entry, then inserts them all in the same
 * transaction.
 */
package app.dns;

import android.database.DatabaseUtils;

import app.db.DatabaseHelper;
import app.db.InsertOptions;
import app.db.TransactionBlock;
import app.device.ids.DeviceIdHelper;

import com.heytap.httpdns.serverHost.ServerHostInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateServerHostOp implements TransactionBlock {
  public final String presetHost;
  public final List<ServerHostInfo> serverHosts;
  public final String carrier;

  public UpdateServerHostOp(String presetHost, List<ServerHostInfo> serverHosts,
                            String carrier) {
    this.presetHost = presetHost;
    this.serverHosts = serverHosts;
    this.carrier = carrier;
  }

  @Override public boolean run(@NotNull InsertOptions db) {
    Intrinsics.checkNotNullParameter(db, "db");
    ((DatabaseHelper.DbOperator) db).deleteRows(
      "presetHost = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.presetHost)), ServerHostInfo.class);
    for (ServerHostInfo serverHostInfo : this.serverHosts) {
      // This changes the caller's own objects; a null carrier goes through nullToEmpty before it
      // is set.
      serverHostInfo.setCarrier(DeviceIdHelper.nullToEmpty(this.carrier));
    }
    ((DatabaseHelper.DbOperator) db).insertAll(this.serverHosts,
      InsertOptions.ConflictType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    // Returns true on every path that finishes.
    return true;
  }
}
