/*
 * Returns the fixed configuration URL given at construction; attaching to a CloudConfig does
 * nothing.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.AreaHost

class ConfigUrlProvider(private val configUrl:String):AreaHost {

    override fun attach(cloudConfig: CloudConfig) {
    }

    override fun getConfigUrl(): String {
        return configUrl
    }
}
