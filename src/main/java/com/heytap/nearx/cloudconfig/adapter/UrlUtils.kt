package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.util.UrlPaths

/**
 * @Description 根据区域bean，拼接出对应的url
 */
fun AreaHost.areaUrl(): String  = host() + UrlPaths.path()
