/*
 * Applies GSLB commands carried in a response header to the host of the request URL.
 * processGslbHeader drops empty input and hosts already being handled, then, on the executor,
 * turns each part into a CommandInfo and keeps only those newer than the stored global or per-host
 * version, split into a global and a host list. Code-5 global commands may persist the global
 * version under the lock. Host commands refresh the host scheduler, save a direct unit set, or
 * toggle a per-host forced-local-DNS flag, and each saves its version in SharedPreferences when it
 * succeeds. runningCommands allows one worker per host at a time.
 */
package app.dns.command;

import android.content.SharedPreferences;
import android.net.Uri;

import app.cache.Logger;
import app.device.ids.DeviceIdHelper;
import app.dns.ConfigFlagSupplier;
import app.dns.DeviceResource;
import app.dns.DnsManager;
import app.dns.HostScheduler;
import app.dns.unit.DnUnitLogic;
import app.text.TextHelper;
import app.util.TimeSource;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import c.t.k;

import com.heytap.httpdns.domainUnit.DomainUnitEntity;
import com.obrenix.adengine.lk_sdk.b0;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public final class GslbCommandHandler {

    /**
     * Holds no state; the constructor ignores its argument.
     */
    public static final Companion Companion = new Companion((c.p.b.e_2) null);

    @NotNull
    public final DnsManager core;

    public final Logger logger;

    public final ExecutorService executor;

    /**
     * Maps a host to the header value being applied for it. An entry exists from the worker's
     * putIfAbsent until its finally block, and while it exists, further headers for that host are
     * dropped.
     */
    public final ConcurrentHashMap<String, String> runningCommands;

    public final SharedPreferences prefs;

    /**
     * Guards only the global-version write, so concurrent workers do not interleave it; host
     * command execution runs outside this lock.
     */
    public final Object lock = new Object();

    public final DeviceResource deviceResource;

    /**
     * Logger, executor and prefs are read from the manager's device resource once here, so
     * reassigning those fields later is not seen by this handler.
     */
    public GslbCommandHandler(@NotNull DnsManager dnsManager) {
        Intrinsics.checkNotNullParameter(dnsManager, "httpDnsCore");
        this.core = dnsManager;
        this.deviceResource = dnsManager.deviceResource;
        this.logger = this.deviceResource.logger;
        this.executor = this.deviceResource.executor;
        this.runningCommands = new ConcurrentHashMap<>();
        this.prefs = this.deviceResource.prefs;
    }

    /**
     * Returns without doing any work when the host is null or empty, when k.s yields no parts, or
     * when the host already has a header in flight. In the last case the new header is dropped,
     * not queued.
     */
    public final void processGslbHeader(@NotNull final Uri uri, @NotNull final String headerValue) {
        Intrinsics.checkNotNullParameter(uri, "url");
        Intrinsics.checkNotNullParameter(headerValue, "headerValue");
        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        Intrinsics.checkNotNullExpressionValue(host, "url.host ?: \"\"");
        final List<String> parts = k.s(headerValue, new String[]{";"}, false, 0, 6);
        if ((parts.isEmpty()) || (host.length() == 0)) {
            this.logger.warn("Glsb Command Handler", "gslb headerValue or host is null or empty ", null);
            return;
        }
        final String finalHost = host;
        // This early check only avoids queuing a task. It is not atomic with the claim, which is
        // why the worker repeats it with putIfAbsent.
        if (this.runningCommands.containsKey(finalHost)) {
            Logger.info(this.logger, "Glsb Command Handler", finalHost + " gslb cmd:" + this.runningCommands.get(finalHost) + " is running", (Throwable) null, (Object) null, 12);
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // A non-empty previous value means another worker claimed the host after both
                // passed the early check. Returning before the try leaves that worker's entry in
                // place, because the finally block is never entered.
                String lastCacheCommand = runningCommands.putIfAbsent(finalHost, headerValue);
                if (!(lastCacheCommand == null || lastCacheCommand.length() == 0)) {
                    return;
                }
                try {
                GslbCommandHandler handler = GslbCommandHandler.this;
                String urlHost = uri.getHost();
                Intrinsics.checkNotNull(urlHost);
                Intrinsics.checkNotNullExpressionValue(urlHost, "url.host!!");
                // The forced-local flag is the per-host preference that commands 2 and 6 write. It
                // seeds httpDnsEnabled, which gates commands 1, 3 and 4 while parsing.
                boolean forceLocalDns = handler.prefs.getBoolean("gslb_force_local_dns_" + urlHost, false);
                Logger.info(handler.logger, "Glsb Command Handler", TextHelper.concatList("origin commands is ", parts), (Throwable) null, (Object) null, 12);
                Logger.info(handler.logger, "Glsb Command Handler", "forceLocalDns status: " + forceLocalDns + ", hostVersion:" + handler.getHostVersion(urlHost) + ", global version:" + handler.getGlobalVersion(), (Throwable) null, (Object) null, 12);
                // Both versions read 0 when nothing is stored, so a command needs version 1 or
                // more to be taken. These locals rise as commands are accepted but are persisted
                // only per executed command further down.
                long hostVersion = handler.getHostVersion(urlHost);
                long globalVersion = handler.getGlobalVersion();
                boolean httpDnsEnabled = !forceLocalDns;
                Intrinsics.checkNotNullParameter(urlHost, "host");
                // Accepted commands are split by scope into hostCommands and globalCommands;
                // parsedCommands holds every part that yielded a code and a version.
                ArrayList<CommandInfo> hostCommands = new ArrayList<>();
                ArrayList<CommandInfo> globalCommands = new ArrayList<>();
                ArrayList<CommandInfo> parsedCommands = new ArrayList<>();
                for (String part : parts) {
                    List<String> fields = new c.t.f(",").b(part, 0);
                    // trailing empty fields are dropped
                    List trimmedFields = CollectionsKt.emptyList();
                    if (!fields.isEmpty()) {
                        ListIterator<String> iterator = fields.listIterator(fields.size());
                        while (iterator.hasPrevious()) {
                            if (iterator.previous().length() != 0) {
                                // After previous() the iterator's nextIndex is the index of the
                                // last non-empty field, so adding one gives the field count up to
                                // it. With fields a, b, "", "" that count is 2. If every field is
                                // empty, trimmedFields stays the empty list.
                                trimmedFields = c.m.e_2.v(fields, iterator.nextIndex() + 1);
                                break;
                            }
                        }
                    }
                    CommandInfo commandInfo = null;
                    // A part needs a code and a version, and parts with fewer fields are skipped.
                    // A non-numeric code or version throws NumberFormatException. Parsing finishes
                    // before anything runs, so no command from that header runs, and the finally
                    // block still frees the host.
                    if (trimmedFields.size() >= 2) {
                        int commandCode = Integer.parseInt((String) trimmedFields.get(0));
                        long version = Long.parseLong((String) trimmedFields.get(1));
                        // The two removals take the code and version off the front of args,
                        // leaving only the fields after them. The casts require C to return an
                        // ArrayList.
                        commandInfo = new CommandInfo(commandCode, version, c.m.e_2.C(trimmedFields));
                        ((ArrayList) commandInfo.args).remove(0);
                        ((ArrayList) commandInfo.args).remove(0);
                    }
                    if (commandInfo != null) {
                        parsedCommands.add(commandInfo);
                    }
                }
                // Commands are visited in the order CommandInfoComparator gives, which looks at
                // version alone.
                for (CommandInfo command : CollectionsKt.sortedWith(parsedCommands, new CommandInfoComparator<CommandInfo>())) {
                    Intrinsics.checkNotNullParameter(command, "commandInfo");
                    int code = command.commandCode;
                    long version = command.version;
                    List<String> args = command.args;
                    // global commands (5) and host commands track separate versions
                    if (code == 5) {
                        // A command is taken only if its version is strictly above the highest
                        // accepted so far in its scope, starting from the stored value. For
                        // example, with stored host version 3 and host commands seen as 2, 4, 4,
                        // the 2 and the second 4 are dropped. Unknown codes also raise the local
                        // version here, before the switch.
                        if (version <= globalVersion) {
                            continue;
                        } else {
                            globalVersion = version;
                        }
                    } else if (version <= hostVersion) {
                        continue;
                    } else {
                        hostVersion = version;
                    }
                    // enabled carries the forced-local state through the loop. While it is false,
                    // commands 1, 3 and 4 still pass the version check and raise the local version
                    // but are not collected; 2 and 6 always apply.
                    boolean enabled = httpDnsEnabled;
                    switch (code) {
                        case 1:
                            if (!enabled) {
                                break;
                            } else {
                                hostCommands.add(new CommandInfo(code, version, args));
                                break;
                            }
                        case 2:
                            // Force-local discards host commands collected earlier in this header,
                            // and until a later 6 re-enables, commands 1, 3 and 4 are left out.
                            hostCommands.clear();
                            hostCommands.add(new CommandInfo(code, version, args));
                            enabled = false;
                            break;
                        case 3:
                            if (!enabled) {
                                break;
                            } else {
                                // IpListCommandFilter matches code-3 entries up to this version;
                                // hostCommands and that predicate go to t before the new entry is
                                // appended.
                                c.m.e_2.t(hostCommands, new IpListCommandFilter(code, version));
                                hostCommands.add(new CommandInfo(code, version, args));
                            }
                            break;
                        case 4:
                            if (!enabled) {
                                break;
                            } else {
                                c.m.e_2.t(hostCommands, new DirectUnitSetCommandFilter(code, version));
                                hostCommands.add(new CommandInfo(code, version, args));
                            }
                            break;
                        case 5:
                            // Code 5 is the only global command and is collected whatever enabled
                            // says.
                            c.m.e_2.t(globalCommands, new DnListCommandFilter(code, version));
                            globalCommands.add(new CommandInfo(code, version, args));
                            break;
                        case 6:
                            hostCommands.add(new CommandInfo(code, version, args));
                            enabled = true;
                            break;
                    }
                    // The updated state carries into the next command, so a 2 followed by a 1 in
                    // the same header leaves the 1 out.
                    httpDnsEnabled = enabled;
                }
                // For global commands, only the version is acted on. A code-5 command stores its
                // version when ConfigFlagSupplier returns true; otherwise the stored global
                // version stays, and the same command passes the version check again on a later
                // header.
                List<CommandInfo> availableGlobalCommands = c.m.e_2.y(globalCommands);
                Logger.info(handler.logger, "Glsb Command Handler", TextHelper.concatList("available global commands is ", availableGlobalCommands), (Throwable) null, (Object) null, 12);
                for (CommandInfo globalCommand : availableGlobalCommands) {
                    Logger logger = handler.logger;
                    StringBuilder builder = TextHelper.newBuilder("execute Global Command:");
                    int code = globalCommand.commandCode;
                    // The name starts as the code-1 label, which case 1 keeps; codes outside 1 to
                    // 6 are logged by number.
                    String commandName = "CMD_RESET_DN_UNIT_SET_1";
                    switch (code) {
                        case 1:
                            break;
                        case 2:
                            commandName = "CMD_FORCE_LOCAL_DNS_2";
                            break;
                        case 3:
                            commandName = "CMD_RESET_IP_LIST_3";
                            break;
                        case 4:
                            commandName = "CMD_DIRECT_DN_UNIT_SET_4";
                            break;
                        case 5:
                            commandName = "CMD_RESET_DN_LIST_5";
                            break;
                        case 6:
                            commandName = "CMD_RESUME_HTTP_DNS_6";
                            break;
                        default:
                            commandName = String.valueOf(code);
                            break;
                    }
                    Logger.info(logger, "Glsb Command Handler", builder.append(commandName).append(" info:").append(globalCommand).toString(), (Throwable) null, (Object) null, 12);
                    synchronized (handler.lock) {
                        if (globalCommand.commandCode == 5) {
                            DnsManager dnsManager = handler.core;
                            Objects.requireNonNull(dnsManager);
                            if (new ConfigFlagSupplier(dnsManager, true).invoke()) {
                                SharedPreferences sharedPreferences = handler.prefs;
                                long newVersion = globalCommand.version;
                                Intrinsics.checkNotNullParameter(sharedPreferences, "$this$globalVersion");
                                sharedPreferences.edit().putLong("gslb_cmd_ver_global", newVersion).apply();
                            }
                        }
                    }
                }
                List<CommandInfo> availableHostCommands = c.m.e_2.y(hostCommands);
                Logger.info(handler.logger, "Glsb Command Handler", TextHelper.concatList("available host commands is ", availableHostCommands), (Throwable) null, (Object) null, 12);
                for (CommandInfo hostCommand : availableHostCommands) {
                    // Host commands need the host on the manager's white list. A rejected command
                    // is skipped without saving its version, so a later header can carry it again.
                    if (!handler.core.isWhiteHost(urlHost)) {
                        handler.logger.warn("Glsb Command Handler", "ignore host cmd by not in the white list", null);
                    } else {
                        Integer argCount = null;
                        Logger logger = handler.logger;
                        StringBuilder builder = TextHelper.newBuilder("will execute host cmd:");
                        int code = hostCommand.commandCode;
                        String commandName = "CMD_RESET_DN_UNIT_SET_1";
                        switch (code) {
                            case 1:
                                break;
                            case 2:
                                commandName = "CMD_FORCE_LOCAL_DNS_2";
                                break;
                            case 3:
                                commandName = "CMD_RESET_IP_LIST_3";
                                break;
                            case 4:
                                commandName = "CMD_DIRECT_DN_UNIT_SET_4";
                                break;
                            case 5:
                                commandName = "CMD_RESET_DN_LIST_5";
                                break;
                            case 6:
                                commandName = "CMD_RESUME_HTTP_DNS_6";
                                break;
                            default:
                                commandName = String.valueOf(code);
                                break;
                        }
                        Logger.info(logger, "Glsb Command Handler", builder.append(commandName).append(" info:").append(hostCommand).toString(), (Throwable) null, (Object) null, 12);
                        // Every branch that ends in continue leaves the stored host version
                        // untouched. Only reaching the save at the bottom records this command's
                        // version, so a failed refresh can be retried by a later header with the
                        // same version.
                        int hostCode = hostCommand.commandCode;
                        if (hostCode == 1) {
                            DnsManager dnsManager = handler.core;
                            Objects.requireNonNull(dnsManager);
                            Intrinsics.checkNotNullParameter(urlHost, "host");
                            HostScheduler scheduler = dnsManager.hostScheduler;
                            // A missing scheduler counts as failure. Codes 1 and 3 differ only in
                            // the fifth refresh argument, true here and false for code 3.
                            if (scheduler != null ? !HostScheduler.refresh(scheduler, urlHost, false, true, true, null, 16) : true) {
                                continue;
                            }
                        } else if (hostCode == 2) {
                            // Codes 2 and 6 only set the per-host forced-local flag, which is read
                            // at the start of the next header, and they always save their version.
                            handler.prefs.edit().putBoolean("gslb_force_local_dns_" + urlHost, true).apply();
                        } else if (hostCode == 3) {
                            DnsManager dnsManager = handler.core;
                            Objects.requireNonNull(dnsManager);
                            Intrinsics.checkNotNullParameter(urlHost, "host");
                            HostScheduler scheduler = dnsManager.hostScheduler;
                            if (scheduler != null ? !HostScheduler.refresh(scheduler, urlHost, false, true, false, null, 16) : true) {
                                continue;
                            }
                        } else if (hostCode == 4) {
                            List<String> args = hostCommand.args;
                            if (args != null) {
                                argCount = args.size();
                            }
                            // Code 4 needs at least three args, though only the first, the unit
                            // set, is used below. With null args the count stays null.
                            if (DeviceIdHelper.toIntOrZero(argCount) < 3) {
                                continue;
                            }
                            DnsManager dnsManager = handler.core;
                            List<String> unitArgs = hostCommand.args;
                            Intrinsics.checkNotNull(unitArgs);
                            String dnUnitSet = DeviceIdHelper.nullToEmpty(unitArgs.get(0));
                            // The expiry is now plus 3600000 ms, one hour; in this method it
                            // appears only in the debug log.
                            long expiredTime = TimeSource.currentTimeMillis() + 3600000L;
                            String type = String.valueOf(1);
                            Objects.requireNonNull(dnsManager);
                            Intrinsics.checkNotNullParameter(urlHost, "host");
                            Intrinsics.checkNotNullParameter(dnUnitSet, "dnUnitSet");
                            Intrinsics.checkNotNullParameter(type, "type");
                            HostScheduler scheduler = dnsManager.hostScheduler;
                            int saved;
                            if (scheduler != null) {
                                Intrinsics.checkNotNullParameter(urlHost, "host");
                                Intrinsics.checkNotNullParameter(dnUnitSet, "dnUnitSet");
                                Intrinsics.checkNotNullParameter(type, "type");
                                DnUnitLogic dnUnitLogic = scheduler.dnUnitLogic;
                                Objects.requireNonNull(dnUnitLogic);
                                Intrinsics.checkNotNullParameter(urlHost, "host");
                                Intrinsics.checkNotNullParameter(dnUnitSet, "dnUnitSet");
                                Intrinsics.checkNotNullParameter(type, "type");
                                // An empty host or unit set saves nothing, and saved stays 0, so
                                // neither the refresh nor the version save follows.
                                if (urlHost.length() != 0 && dnUnitSet.length() != 0) {
                                    Logger.debug((Logger) dnUnitLogic.loggerLazy.getValue(), "DnUnitLogic", "directSave. host:" + urlHost + ", dnUnitSet:" + dnUnitSet + ", expiredTime:" + expiredTime + ",type:" + type + " , sync:true", null, null, 12);
                                    // The entity takes aug and adg from the current providers. It
                                    // is stored under the hostKey value in the domain unit cache,
                                    // passed through b0.A, and is also added to entityCache.
                                    DomainUnitEntity entity = new DomainUnitEntity(dnUnitSet, 0L, urlHost, null, null, 0L, 56, null);
                                    String key = dnUnitLogic.hostKey(urlHost);
                                    entity.setAug(dnUnitLogic.augProvider.getAug());
                                    entity.setAdg(dnUnitLogic.env.adgProvider.getAdg());
                                    dnUnitLogic.getStorage().getDomainUnitCache().save(key, b0.A(entity));
                                    dnUnitLogic.entityCache.add(entity);
                                    saved = 1;
                                } else {
                                    saved = 0;
                                }
                            } else {
                                saved = 0;
                            }
                            boolean refreshed;
                            HostScheduler currentScheduler;
                            // The refresh runs only after a successful save, and its result
                            // decides whether the version is stored.
                            if (saved != 0 && (currentScheduler = dnsManager.hostScheduler) != null) {
                                Intrinsics.checkNotNull(currentScheduler);
                                refreshed = HostScheduler.refresh(currentScheduler, urlHost, false, true, false, null, 16);
                            } else {
                                refreshed = false;
                            }
                            if (!refreshed) {
                                continue;
                            }
                        } else if (hostCode == 6) {
                            handler.prefs.edit().putBoolean("gslb_force_local_dns_" + urlHost, false).apply();
                        } else {
                            // Any other code runs nothing and saves no version.
                            continue;
                        }
                        // Each executed command stores its own version for this host, so when
                        // several run, the last one saved wins.
                        handler.saveHostVersion(handler.prefs, urlHost, hostCommand.version);
                    }
                }
                } finally {
                // Frees the host for the next header, also when parsing or a command threw.
                GslbCommandHandler.this.runningCommands.remove(finalHost);
                }
            }
        });
    }

    /**
     * Returns the stored global version, 0 when the key is absent.
     */
    public final long getGlobalVersion() {
        return this.prefs.getLong("gslb_cmd_ver_global", 0L);
    }

    /**
     * Writes through the given preferences, not the handler's own, under gslb_cmd_ver_host_ plus
     * the host; apply() commits to disk asynchronously.
     */
    public final void saveHostVersion(@NotNull SharedPreferences preferences, @NotNull String host, long version) {
        Intrinsics.checkNotNullParameter(preferences, "$this$hostVersion");
        Intrinsics.checkNotNullParameter(host, "host");
        preferences.edit().putLong("gslb_cmd_ver_host_" + host, version).apply();
    }

    /**
     * Returns the per-host version, 0 when absent. The host is used verbatim in the key, so hosts
     * differing only in case get separate entries.
     */
    public final long getHostVersion(@NotNull String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        return this.prefs.getLong("gslb_cmd_ver_host_" + host, 0L);
    }

    public static final class Companion {
        public Companion(c.p.b.e_2 marker) {
        }
    }
}
