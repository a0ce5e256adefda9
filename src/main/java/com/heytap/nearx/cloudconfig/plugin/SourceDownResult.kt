/*
 * Holds one download outcome: a validity flag, the path of the gzip temp file, and the updated
 * ConfigInfo. Equality and hashing cover all three fields.
 */
package com.heytap.nearx.cloudconfig.plugin

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

class SourceDownResult(
  /**
   * 数据是否有效的标志，
   * true：表明是有效的数据。
   */
  val isDataValid: Boolean = false,
  /**
   * gzip 压缩的临时配置文件路径
   */
  val tempConfigFile: String? = "",
  /**
   * 得到更新的任务配置
   */
  val updateConfig: ConfigInfo? = null
) {
  /**
   * Null fields contribute 0, so a valid result with both fields null hashes to 31 * (31 * 1) =
   * 961.
   */
  override fun hashCode(): Int {
    var result = if (isDataValid) 1 else 0
    result = 31 * result + (tempConfigFile?.hashCode() ?: 0)
    result = 31 * result + (updateConfig?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    return this === other
        || other is SourceDownResult
        && isDataValid == other.isDataValid
        && tempConfigFile == other.tempConfigFile
        && updateConfig == other.updateConfig
  }

  override fun toString() =
    "SourceDownRet(isDataValid=$isDataValid, tempConfigFile=$tempConfigFile, updateConfig=$updateConfig)"
}
