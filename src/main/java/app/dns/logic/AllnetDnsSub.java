/*
 * Resolves one host's IP list for the external DNS path through three levels of lookup. The first
 * is an in-memory map keyed by host plus carrier. That map is filled from the database on the
 * first call. When the map has nothing usable, a signed HTTP request is sent. Server replies go
 * into the map at once and are written back to the database on the executor, so a later instance
 * over the same database can load them. The logger, executor, device config, URL parser and
 * resolver are lazy values built on first use from the injected environment and device resources.
 */
package app.dns.logic;

import app.cache.Logger;
import app.db.query.QueryOptions;
import app.device.ids.DeviceIdHelper;
import app.dns.HttpDnsManager;
import app.dns.InsertIpInfoOp;
import app.dns.serverhost.DefaultLastHostProvider;
import app.dns.serverhost.EnvLastHostProvider;
import app.dns.serverhost.HostListProvider;
import dns.serverhost.HttpDnsResolver;
import app.dns.serverhost.RetryIpListProvider;
import dns.serverhost.ServerHostConfig;
import dns.serverhost.ServerHostRequestBuilder;
import app.net.callback.Config;
import app.net.callback.UrlParser;
import net.rentarex.UrlInfo;
import app.text.TextHelper;
import app.util.TimeSource;

import c.m.i;

import com.heytap.nearx.taphttp.core.HeyCenter;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllnetDnsSub {
	public final String host;
	public final HttpDnsManager.AppEnvironment env;
	public final HttpDnsManager.DeviceResource deviceResource;
	public final HttpDnsManager database;
	/**
	 * Guards pendingCount for isBusy.
	 */
	public final Object lock;
	/**
	 * Read under lock by isBusy; any value above zero means busy.
	 */
	public int pendingCount;
	/**
	 * Set before the database read, so only the first getDnsList call of an instance reads the
	 * database. A failed read is not retried.
	 */
	public boolean cacheLoaded;
	/**
	 * Time of the last server request in milliseconds. It starts at 0 and is shared by every
	 * carrier this instance serves.
	 */
	public long lastRequestTime;
	/**
	 * Keyed by host followed directly by carrier, so host a.example with carrier 46000 gives the
	 * key a.example46000.
	 */
	public final Map<String, List<IpInfo>> ramCache = new LinkedHashMap<>();
	/**
	 * Each delegate computes its value on the first getValue and reuses it afterwards. The logger,
	 * executor and device config ones only forward fields of deviceResource.
	 */
	public final c.c logger$delegate = LazyKt.lazy(new DeviceLoggerProvider(this));
	public final c.c executor$delegate = LazyKt.lazy(new ExecutorProvider(this));
	public final c.c deviceInfo$delegate = LazyKt.lazy(new DeviceInfoProvider(this));
	/**
	 * Looked up from the HeyCenter service registry. A null result is handled in getDnsList by
	 * leaving the base URL null.
	 */
	public final c.c urlParser$delegate = LazyKt.lazy(HeyCenterConfigProvider.INSTANCE);
	public final c.c ipCall$delegate = LazyKt.lazy(new IpCallProvider(this));

	private static final class DeviceLoggerProvider extends Lambda<Logger> implements Function0<Logger> {
		final AllnetDnsSub owner;

		DeviceLoggerProvider(AllnetDnsSub allnetDnsSub) {
      super(0);
			this.owner = allnetDnsSub;
		}
		@Override
		public Logger invoke() {
      return this.owner.deviceResource.logger;
    }
	}

	private static final class ExecutorProvider extends Lambda<ExecutorService> implements
    Function0<ExecutorService> {
		final AllnetDnsSub owner;

		ExecutorProvider(AllnetDnsSub allnetDnsSub) {
      super(0);
			this.owner = allnetDnsSub;
		}
		@Override
		public ExecutorService invoke() {
      return this.owner.deviceResource.executor;
    }
	}

	private static final class DeviceInfoProvider extends Lambda<Config> implements Function0<Config> {
		final AllnetDnsSub owner;

		DeviceInfoProvider(AllnetDnsSub allnetDnsSub) {
      super(0);
			this.owner = allnetDnsSub;
		}
		@Override
		public Config invoke() {
      return this.owner.deviceResource.config;
    }
	}

	public static final class HeyCenterConfigProvider extends Lambda<UrlParser> implements Function0<UrlParser> {
		public static final HeyCenterConfigProvider INSTANCE
        = new HeyCenterConfigProvider();

    public HeyCenterConfigProvider() {
      super(0);
    }
		@Override
		public UrlParser invoke() {
      return (UrlParser) HeyCenter.Companion.getService(UrlParser.class);
    }
	}

	private static final class IpCallProvider extends Lambda<HttpDnsResolver> implements Function0<HttpDnsResolver> {
		final AllnetDnsSub owner;

		IpCallProvider(AllnetDnsSub allnetDnsSub) {
      super(0);
			this.owner = allnetDnsSub;
		}
		/**
		 * Assembles the server-host settings from the environment: a shared host-list provider, a
		 * last-host provider bound to the environment with a shared default, and a retry IP list
		 * bound to the environment. It then builds the resolver with the logger and device
		 * resources.
		 */
		@Override
		public HttpDnsResolver invoke() {
      AllnetDnsSub sub = this.owner;
      HttpDnsManager.AppEnvironment env = sub.env;
      Logger logger = sub.getLogger();
      HttpDnsManager.AppEnvironment configEnv = this.owner.env;
      Intrinsics.checkNotNullParameter(configEnv, "env");
      Intrinsics.checkNotNullParameter(configEnv, "env");
      ServerHostConfig.Builder builder = new ServerHostConfig.Builder();
      HostListProvider hostListCall = HostListProvider.INSTANCE;
      Intrinsics.checkNotNullParameter(hostListCall, "hostListCall");
      builder.hostListCall = hostListCall;
      EnvLastHostProvider lastHost = new EnvLastHostProvider(configEnv);
      Intrinsics.checkNotNullParameter(lastHost, "lastHost");
      builder.lastHost = lastHost;
      DefaultLastHostProvider defaultLastHost = DefaultLastHostProvider.INSTANCE;
      Intrinsics.checkNotNullParameter(defaultLastHost, "lastHost");
      builder.defaultLastHost = defaultLastHost;
      RetryIpListProvider retryIpList = new RetryIpListProvider(configEnv);
      Intrinsics.checkNotNullParameter(retryIpList, "retryIpList");
      builder.retryIpList = retryIpList;
      ServerHostConfig config = new ServerHostConfig(configEnv, builder, null);
      HttpDnsManager.DeviceResource deviceResource = this.owner.deviceResource;
      return new HttpDnsResolver(env, logger, null, config, deviceResource);
    }
	}

	public final Logger getLogger() {
    return (Logger) this.logger$delegate.getValue();
  }

	public final boolean isBusy() {
    synchronized (this.lock) {
      // Reading under lock makes a count written under the same lock by another thread visible
      // here.
      return this.pendingCount > 0;
    }
	}

	/**
	 * Returns the cached list when it has entries. Otherwise, unless endRunning is set or the last
	 * request was less than 60 seconds ago, it asks the server and returns an unmodifiable view of
	 * the reply. It returns null when no data is produced: an empty cache entry combined with a
	 * skipped request, or a null reply. path only supplies the scheme and port of the uri
	 * parameter, and appId and appSecret sign the request.
	 */
	public final List<IpInfo> getDnsList(String path, boolean endRunning,
			String appId, String appSecret) {
    // The device region code completes the cache key for this call.
    String carrier = ((Config) this.deviceInfo$delegate.getValue()).getRegionCode();
    if (!this.cacheLoaded) {
      this.cacheLoaded = true;
      HttpDnsManager dao = this.database;
      Objects.requireNonNull(dao);
      Map result;
      try {
        // Loads every stored row with dnsType 2 for all hosts, not only this one, so one read
        // fills the map for any host and carrier pair.
        Iterable rows = dao.getDatabase().queryList(
					new QueryOptions(false,
						null, "dnsType = ?", new String[]{String.valueOf(2)},
						null, null, null, null, 243),
					IpInfo.class);
        if (rows != null) {
          // group the stored rows by host and carrier
          LinkedHashMap grouped = new LinkedHashMap<>();
          result = grouped;
          for (Object row : rows) {
            IpInfo info = (IpInfo) row;
            // Uses the same host-plus-carrier concatenation as the lookup below, so the grouped
            // rows are found by that get.
            String key = info.getHost() + info.getCarrier();
            Object group = grouped.get(key);
            if (group == null) {
              group = new ArrayList<>();
              result.put(key, group);
            }
            ((List) group).add(row);
          }
        } else {
          result = i.a;
        }
      } catch (Exception sqliteException) {
        Logger logger = dao.logger;
        if (logger != null) {
          Logger.d(logger, "HttpDnsDao", "queryIpInfoByType sqlite error", null, null, 12);
        }
        result = i.a;
      }
      // putAll overwrites keys that already exist in the map and keeps entries whose keys the
      // database lacks.
      this.ramCache.putAll(result);
      Logger.e(getLogger(), "AllnetDnsSub",
        TextHelper.newBuilder("getDnsListImpl. read from db to cache. host:")
          .append(this.host)
          .append(',')
          .append(result)
          .append(",carrier:")
          .append(carrier)
          .toString(), null, null, 12);
	  }
    List<IpInfo> dnsList = this.ramCache.get(this.host + carrier);
    List cachedList = dnsList != null ? c.m.e.C(dnsList) : null;
    // A present but empty list is treated as a miss and falls through to the request logic.
    if (cachedList != null && !cachedList.isEmpty()) {
      Logger.e(getLogger(), "AllnetDnsSub",
        TextHelper.appendThreeToString(TextHelper.newBuilder("getDnsListImpl. got ram cache for host:"),
          this.host, ", carrier:", carrier), null, null, 12);
    } else {
      // endRunning means cache only: no network call is made, and the result is null.
      if (endRunning) {
				Logger.e(getLogger(), "AllnetDnsSub",
					TextHelper.appendThreeToString(TextHelper.newBuilder("getDnsListImpl. return for only cache. host:"),
            this.host, ", carrier:", carrier), null, null,
					12);
      } else if (
				TimeSource.currentTimeMillis() - this
					.lastRequestTime < 60_000) {
          Logger.e(getLogger(), "AllnetDnsSub", TextHelper.appendThreeToString(TextHelper.newBuilderTwo(
            "getDnsListImpl. return for ", "req gap less than 60_000 ms. host:"),
                  this.host, ", carrier:", carrier), null, null,
                    12);
      } else {
        Logger.e(getLogger(), "AllnetDnsSub", TextHelper.appendThreeToString(TextHelper.newBuilder(
          "getDnsListImpl. request from server. host:"), this.host, ", carrier:", carrier), null, null, 12);
        HttpDnsResolver httpDnsResolver = (HttpDnsResolver) ipCall$delegate
          .getValue();
        String hostName = this.host;
				UrlParser parser = (UrlParser) this.urlParser$delegate.getValue();
        String sign = "";
        UrlInfo urlInfo;
        String baseUrl;
        // The scheme and port come from the parsed path, but the host is always this.host.
        if (parser != null && (urlInfo = parser.parse(path)) != null) {
            String portPart = Intrinsics.areEqual(urlInfo.scheme, "http") && urlInfo.port == 80
              || Intrinsics.areEqual(urlInfo.scheme, "https") && urlInfo.port == 443 ? "" : ":" + urlInfo.port;
            baseUrl = urlInfo.scheme + "://" + hostName + portPart;
        } else {
            baseUrl = null;
        }
        String uri = DeviceIdHelper.nullToEmpty(baseUrl);
        ServerHostRequestBuilder build = new ServerHostRequestBuilder<>("/httpdns/get",
          false, null, null, true, 12);
        // NonEmptyListFilter is set as the request condition, so null or empty lists fail it;
        // ExtDnsResultParser is set as the action for this host.
        build.setCondition(NonEmptyListFilter.INSTANCE);
        build.setAction(new ExtDnsResultParser(this, hostName));
        // The one ts value is used both in the signed text and as the ts parameter.
        String ts = String.valueOf(TimeSource.currentTimeMillis());
        // The signed text is appId=…&appSecret=…&dn=host&ts=ts. The secret enters only the hash
        // and is not sent as a parameter.
        String signInput = TextHelper
          .newBuilderFive("appId=", appId, "&appSecret=", appSecret, "&dn=")
                .append(hostName)
                .append("&ts=")
                .append(ts)
                .toString();
        Intrinsics.checkNotNullParameter(signInput, "input");
        Charset charset = Charset.defaultCharset();
        Intrinsics.checkNotNullExpressionValue(charset, "Charset.defaultCharset()");
        // The bytes use the platform default charset, so ids with non-ASCII characters can hash
        // differently on platforms whose default charsets differ.
        byte[] bytes = signInput.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        Intrinsics.checkNotNullParameter(bytes, "data");
        try {
          MessageDigest instance = MessageDigest.getInstance("MD5");
          Intrinsics.checkNotNullExpressionValue(instance, "MessageDigest.getInstance(\"MD5\")");
          instance.update(bytes);
          byte[] digest = instance.digest();
          StringBuilder sbRet = new StringBuilder();
          // Builds lowercase hex with two digits per byte. Byte 0x0A becomes 10, which is under
          // 16, so 0 is written and then a, giving 0a. A 16-byte MD5 digest therefore yields 32
          // characters.
          for (byte byt : digest) {
            int unsigned = byt & 255;
            if (unsigned < 16) {
              sbRet.append("0");
            }
            sbRet.append(Integer.toString(unsigned, 16));
          }
          sign = sbRet.toString();
          Intrinsics.checkNotNullExpressionValue(sign, "sbRet.toString()");
        } catch (NoSuchAlgorithmException e) {
          // the sign stays empty
        }
        // The parameters sent are dn, ts, appId, sign, uri and f=json.
        build.putParam("dn", hostName);
        build.putParam("ts", ts);
        build.putParam("appId", appId);
        build.putParam("sign", sign);
        build.putParam("uri", uri);
        build.putParam("f", "json");
        final List responseList = (List) httpDnsResolver.resolve(build);
        // Stamped after every attempt, including one with a null reply, so a failed request also
        // starts the 60-second gap.
        this.lastRequestTime = TimeSource.currentTimeMillis();
        if (responseList != null && !responseList.isEmpty()) {
          Logger.e(getLogger(), "AllnetDnsSub",
                    TextHelper.appendThreeToString(TextHelper.newBuilder("getDnsListImpl. store to ram. host:"),
                            this.host, ", carrier:", carrier),
                    null, null, 12);
          // With no prior entry, a new list is created and stored under the host-plus-carrier key.
          // Otherwise the existing entry is emptied and refilled with the reply.
          if (cachedList == null) {
            cachedList = new ArrayList<>();
            this.ramCache.put(this.host + carrier, cachedList);
          }
          cachedList.clear();
          cachedList.addAll(responseList);
          Logger.e(getLogger(), "AllnetDnsSub",
                    TextHelper.appendThreeToString(TextHelper.newBuilder("getDnsListImpl. store to db. host:"),
              this.host, ", carrier:", carrier), null, null, 12);
          ((ExecutorService) this.executor$delegate.getValue()).execute(new Runnable() {
            @Override
            public final void run() {
              HttpDnsManager dao = AllnetDnsSub.this.database;
              List ipList = responseList;
              Objects.requireNonNull(dao);
              Intrinsics.checkNotNullParameter(ipList, "ipList");
              try {
                // InsertIpInfoOp replaces the rows for each host, carrier and dnsType of the reply
                // within one transaction.
                dao.getDatabase().runInTransaction(new InsertIpInfoOp(ipList));
              } catch (Exception insertException) {
                Logger logger = dao.logger;
                if (logger != null) {
                  Logger.d(logger, "HttpDnsDao", "insertOrReplaceIpInfo sqlite error", null, null, 12);
                }
              }
            }
          });
        }
        // A non-null but empty reply still returns an empty view here rather than null, and it
        // leaves the map unchanged.
        if (responseList != null) {
          return Collections.unmodifiableList(responseList);
        }
      }
      // Reached when the request was skipped or the reply was null.
      cachedList = null;
    }
    return cachedList;
  }

	/**
	 * All four arguments must be non-null; the lock used by isBusy is created here.
	 */
	public AllnetDnsSub(@NotNull String host, @NotNull HttpDnsManager.AppEnvironment env,
    @NotNull HttpDnsManager.DeviceResource deviceResource,
    @NotNull HttpDnsManager dao) {
		Intrinsics.checkNotNullParameter(host, "host");
		Intrinsics.checkNotNullParameter(env, "env");
		Intrinsics.checkNotNullParameter(deviceResource, "deviceResource");
		Intrinsics.checkNotNullParameter(dao, "database");
		this.host = host;
		this.env = env;
		this.deviceResource = deviceResource;
		this.database = dao;
		this.lock = new Object();
	}

	/**
	 * Mutable result record holding a return code, a message, a version, an IP list and three
	 * flags. Equality covers all seven fields.
	 */
	public static final class ExtDnsResult {
		public int ret;
		@Nullable
		public String msg;
		public int version;
		@NotNull
		public final List<IpInfo> list;
		public boolean white;
		public boolean black;
		public boolean ecFilter;

		// Each set bit of defaultsMask replaces the matching argument with its default value.
		public ExtDnsResult(int ret, String msg, int version, List<IpInfo> list,
                        boolean white, boolean black, boolean ecFilter, int defaultsMask) {
			// Bit 1 sets ret to -1, bit 2 clears msg and bit 4 zeroes version. Bit 8 supplies a
			// fresh empty list, and bits 0x10, 0x20 and 0x40 clear white, black and ecFilter.
			if ((defaultsMask & 1) != 0) {
				ret = -1;
			}
			if ((defaultsMask & 2) != 0) {
				msg = null;
			}
			if ((defaultsMask & 4) != 0) {
				version = 0;
			}
			if ((defaultsMask & 8) != 0) {
				list = new ArrayList<>();
			}
			// The list is checked after defaulting, so a null list is accepted only when bit 8 is
			// set.
			Intrinsics.checkNotNullParameter(list, "list");
			boolean whiteValue = (defaultsMask & 0x10) != 0 ? false : white;
			boolean blackValue = (defaultsMask & 0x20) != 0 ? false : black;
			boolean ecFilterValue = (defaultsMask & 0x40) != 0 ? false : ecFilter;
			this.ret = ret;
			this.msg = msg;
			this.version = version;
			this.list = list;
			this.white = whiteValue;
			this.black = blackValue;
			this.ecFilter = ecFilterValue;
		}

		public ExtDnsResult() {
			// 127 sets all seven bits. This yields ret -1, a null msg, version 0, an empty list
			// and all flags false, whatever the other arguments are.
			this(0, null, 0, null, false, false, false, 127);
		}

    @Override
		public boolean equals(@Nullable Object obj) {
			if (this == obj) {
        return true;
      }
			if (!(obj instanceof ExtDnsResult)) {
        return false;
      }
			final ExtDnsResult other = (ExtDnsResult) obj;
			if (!(this.ret == other.ret) || !Intrinsics.areEqual(this.msg, other.msg)) {
				return false;
			}
			else if (!(this.version == other.version)) {
				return false;
			}
			else if (!Intrinsics.areEqual(this.list, other.list)) {
				return false;
			}
			else if (!(this.white == other.white)) {
				return false;
			}
			else if (!(this.black == other.black)) {
				return false;
			}
			return this.ecFilter == other.ecFilter;
		}

		@Override
		public int hashCode() {
        // Folds the fields in order with multiplier 31, counting a null msg as 0. For example, ret
        // 1, msg null, version 0, a list whose hash is 0 and all flags false give 31^6 =
        // 887503681.
        int hashCode = this.ret * 31;
        String msg = this.msg;
        int hashCodeList = 0;
        int hashCodeMsg = 0;
        if (msg != null) {
            hashCodeMsg = msg.hashCode();
        }
        int version = this.version;
        List<IpInfo> list = this.list;
        if (list != null) {
            hashCodeList = list.hashCode();
        }
      boolean white = this.white;
      boolean black = this.black;
      boolean ecFilter = this.ecFilter;
      int whiteHash = white ? 1 : 0;
        int blackHash = black ? 1 : 0;
        int ecFilterHash = ecFilter ? 1 : 0;
      return ((((((hashCode + hashCodeMsg) * 31 + version) * 31 + hashCodeList) * 31 + whiteHash)
                * 31 + blackHash) * 31) + ecFilterHash;
		}

		@NotNull
		@Override
		public String toString() {
        StringBuilder sb = TextHelper.newBuilder("ExtDnsResult(ret=");
        sb.append(this.ret).append(", msg=").append(this.msg);
        sb.append(", version=").append(this.version).append(", list=");
        sb.append(this.list).append(", white=").append(this.white).append(", black=");
        sb.append(this.black).append(", ecFilter=").append(this.ecFilter);
        sb.append(')');
		  return sb.toString();
		}
  }
}
