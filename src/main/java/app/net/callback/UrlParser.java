package app.net.callback;

import net.rentarex.UrlInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 解析url */
public interface UrlParser {

    /**
     * Is ip
     *
     * @return boolean
     */
    boolean verifyAsIpAddress(@NotNull String domain);

    /**
     * parse data
     */
    @Nullable
    UrlInfo parse(@NotNull String url);

}
