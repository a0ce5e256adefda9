/*
 * Receives loaded HostEntity records and copies each host's strategy into the ObsaLorCache map,
 * overwriting earlier values for the same host. After logging the whole map, it replays a sync
 * that ObsaLorCache deferred while the map was empty. An empty list changes nothing and skips both
 * steps.
 */
package net.torlato;

import app.cache.Logger;
import app.text.TextHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.heytap.ipswitcher.config.HostEntity;

import java.util.Iterator;
import java.util.List;

public final class ObsaLorLoadCallback extends Lambda<Unit> implements Function1<List<? extends HostEntity>, Unit> {


    public final ObsaLorCache manager;

    @Override
    public Unit invoke(List<? extends HostEntity> entities) {
        List it = entities;
        Intrinsics.checkNotNullParameter(it, "it");
        if (!it.isEmpty()) {
            Iterator<HostEntity> iterator = it.iterator();
            while(iterator.hasNext()) {
                HostEntity entity = iterator.next();
                // ConcurrentHashMap rejects null keys and values, so an entity with a null host or
                // strategy throws here.
                manager.hostStrategies.put(entity.getHost(), entity.getStrategy());
            }
            Logger.info(manager.getLogger(), manager.TAG, TextHelper.newBuilder("list of strategy is ").append(manager.hostStrategies).toString(), null, null, 12);
            if (manager.needSync) {
                manager.syncHostStrategy();
            }
        }
        return Unit.INSTANCE;
    }

    public ObsaLorLoadCallback(ObsaLorCache manager) {
        super(1);
        this.manager = manager;
    }
}
