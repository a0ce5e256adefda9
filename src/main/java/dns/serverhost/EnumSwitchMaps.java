/*
 * Holds four lookup tables indexed by a HttpDnsManager.Mode ordinal, each filled once in the
 * static initializer and then only read. Each table has three slots, and a slot left at 0 matches
 * no case.
 */
package dns.serverhost;

import app.dns.HttpDnsManager;

/**
 * Ordinal mappings used when switching over {@link HttpDnsManager.Mode}.
 */
public final class EnumSwitchMaps {
    public static final int[] $SwitchMap$app$net$dns$HttpDnsManager$Mode;
    public static final int[] $SwitchMap$app$net$dns$HttpDnsManager$Mode$;
    public static final int[] $SwitchMap$app$net$dns$HttpDnsManager$Mode$$;
    public static final int[] $SwitchMap$app$net$dns$HttpDnsManager$Mode$$$;

    static {
        // Calling values() makes the Mode enum initialize before its table is filled.
        HttpDnsManager.Mode.values();
        $SwitchMap$app$net$dns$HttpDnsManager$Mode = new int[3];
        // Ordinal 1 maps to 1 and ordinal 2 maps to 2, while ordinal 0 keeps the default 0.
        $SwitchMap$app$net$dns$HttpDnsManager$Mode[1] = 1;
        $SwitchMap$app$net$dns$HttpDnsManager$Mode[2] = 2;
        HttpDnsManager.Mode.values();
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$ = new int[3];
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$[1] = 1;
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$[2] = 2;
        HttpDnsManager.Mode.values();
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$$ = new int[3];
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$$[1] = 1;
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$$[2] = 2;
        HttpDnsManager.Mode.values();
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$$$ = new int[3];
        // Only ordinal 1 is set in this last table, so ordinals 0 and 2 both read 0.
        $SwitchMap$app$net$dns$HttpDnsManager$Mode$$$[1] = 1;
    }
}
