/*
 * Plain settings object that a caller fills in before LogSdk.Builder.build reads it. build
 * requires a non-empty productName and turns logDir into a per-process path; init turns
 * retentionDays into milliseconds and copies the levels onto the Logger. Unset fields keep empty
 * strings, level 1, seven-day retention, and a device provider that returns empty strings.
 */
package app.logging;

import com.ixtavio.cmn.an.log.upload.api.LogUploader;

public class Config {

    /**
     * 产品应用名称（必填）
     */
    public String productName = "";

    /**
     * 日志存储目录（一定要填写有读写权限的目录）（必填）
     */
    public String logDir = "";

    /**
     * 日志Tag
     */
    public String tag = "";

    /**
     * 额外信息（自定义日志上传的网络回调）
     */
    public LogUploader uploader;

    /**
     * 额外配置信息
     */
    public String extraInfo = "";

    public String channel = "";

    /**
     * 控制台日志等级
     */
    public int consoleLevel = 1;

    /**
     * 需要收集的日志等级
     */
    public int fileLevel = 1;

    /**
     * default 7 days
     */
    public int retentionDays = 7;

    public StringSupplier owner;

    /**
     * Default provider answers every query with an empty string, so callers get a non-null value
     * until a real provider replaces it.
     */
    public DeviceInfoProvider deviceInfo = new DeviceInfoProvider() {
        @Override
        public final String getModel() {
            return "";
        }

        @Override
        public final String getBrand() {
            return "";
        }

        @Override
        public final String getVersion() {
            return "";
        }
    };

    public interface StringSupplier {
        String get();
    }

    public interface DeviceInfoProvider {

        /**
         * 获取当前机型
         *
         * @return 当前机型
         */
        String getModel();

        /**
         * 获取当前品牌(手机厂商)
         *
         * @return 当前品牌
         */
        String getBrand();

        /**
         * 获取系统版本号
         *
         * @return 系统版本号
         */
        String getVersion();
    }
}
