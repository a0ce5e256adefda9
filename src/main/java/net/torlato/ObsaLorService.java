/*
 * Declares one call that returns the HostEntity list wrapped in c_2.
 */
package net.torlato;

import com.heytap.ipswitcher.config.HostEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ObsaLorService {

    @NotNull
    com.heytap.nearx.cloudconfig.f.c_2<List<HostEntity>> fetchHostEntities();

}
