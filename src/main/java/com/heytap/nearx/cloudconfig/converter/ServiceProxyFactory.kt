/*
 * Creates dynamic proxies for service interfaces, turning every non-Object method call into a call
 * on a ServiceMethod that is built on first use and cached. It also keeps the registries these
 * calls rely on: annotation parsers, per-class config parser providers and cached results, and a
 * lazily built FileChangeRegistry. Interfaces assignable to ApiMarker receive that registry
 * instead of a proxy. A provider must be registered before getConfigParser is first asked about
 * its class, because the answer is cached for good.
 */
package com.heytap.nearx.cloudconfig.converter

import app.cache.Logger
import app.text.TextHelper
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.ApiMarker
import com.heytap.nearx.cloudconfig.adapter.ConfigParserProvider
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.areahost.FileChangeRegistry
import com.heytap.nearx.cloudconfig.util.ServiceUtils
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ServiceProxyFactory(private val cloudConfigCtrl: CloudConfig) : ConfigParserProvider {

    /**
     * This cache is filled only under the factory lock in loadServiceMethod, so each Method is
     * validated and built once.
     */
    private val serviceMethodCache = ConcurrentHashMap<Method, ServiceMethod<*>>()

    //CopyOnWriteArrayList add or set 都需要复制该集合的所有数据，所以开销较大，但是相较于Vector能避免对读写操作都进行同步
    @Suppress("UNCHECKED_CAST")
    private val annotationParsers =
            CopyOnWriteArrayList<AnnotationParser<out Any?, out Annotation>>()

    private val configParsers = ConcurrentHashMap<Class<*>, ConfigParserProvider>()
    /**
     * This holds the pair from the first lookup per class; registering a provider later never
     * replaces an entry here.
     */
    private val configServiceCache = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    /**
     * The registry is created on the first getApiEnv call; Kotlin's default lazy is synchronized,
     * so there is one instance per factory.
     */
    private val envLazy = lazy {
        FileChangeRegistry(cloudConfigCtrl, cloudConfigCtrl.registryContext())
    }

    fun <H> parseAnnotation(
        method: Method, index: Int,
        type: java.lang.reflect.Type, annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamConverter<H>? {

        @Suppress("UNCHECKED_CAST")
        val annoParser = annotationParsers.firstOrNull {
            it.supports(annotation)
        } as AnnotationParser<H, Annotation>?

        return annoParser?.parse(cloudConfigCtrl, method, index, type, annotations, annotation)
    }

    fun <T : Any> createService(
        service: Class<T>,
        productId: String? = null,
        cacheTag: Int = 1
    ): T {
        ServiceUtils.validateService(service)

        @Suppress("UNCHECKED_CAST")
        return if (ApiMarker::class.java.isAssignableFrom(service)) {
            // Every ApiMarker-derived interface gets the same shared registry, and the unchecked
            // cast is not verified here.
            getApiEnv() as T
        } else
            Proxy.newProxyInstance(service.classLoader, arrayOf(service),
                object : InvocationHandler {
                    // This array is used when reflection passes null args for a method without
                    // parameters, so callees never receive null.
                    private val emptyArgs = arrayOf<Any>()

                    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {

                        // Methods declared by Object are answered by the handler itself
                        return if (method.declaringClass == Any::class.java) {
                            // Methods such as toString, equals and hashCode run on the handler
                            // object itself, not through a service method.
                            method.invoke(this, *(args ?: emptyArgs))
                        } else {
                            val serviceMethod = loadServiceMethod(method)
                            // The productId captured when the proxy was created is sent with every
                            // call made through this proxy.
                            serviceMethod.invoke(productId, args ?: emptyArgs)
                        }
                    }
                }) as T
    }

    override fun getConfigParser(service: Class<*>): Pair<String, Int> {

        // Once a class is cached, later provider registrations for it have no effect on what is
        // returned.
        return if (configServiceCache.containsKey(service)) {
            configServiceCache[service]!!
        } else {
            val configParser = configParsers[service]
            // A class without a registered provider falls back to the default provider, and that
            // result is cached too.
            val parser = configParser ?: ConfigParserProvider.defaultProvider
            parser.getConfigParser(service).apply { configServiceCache[service] = this }
        }

    }

    fun registerConfigParsers(
        parsers: ConfigParserProvider?,
        apiEnv: ApiEnv,
        logger: Logger,
        vararg clazz: Class<*>
    ) {

        parsers?.apply {
            for (cl in clazz) {
                // This check only reports an empty code; the provider is still registered below.
                val code = getConfigParser(cl).first
                if (code.isNullOrEmpty()) {
                    ServiceUtils.reportError(
                        TextHelper
                            .newBuilder("custom configParser ")
                            .append(cl.name)
                            .append(" configCode must not be null or empty !!!")
                            .toString(), apiEnv, logger
                    )
                }
            }
        }

//        获取未被覆盖注册的类
        val shouldOverrideSet = clazz.filterNot { configParsers.containsKey(it) }
//   覆盖注册类
        shouldOverrideSet.forEach { cls ->
            configParsers[cls] = parsers ?: ConfigParserProvider.defaultProvider
        }
    }

    fun addAnnotationParser(@Suppress("UNCHECKED_CAST") annotationParser: AnnotationParser<out Any?, out Annotation>) {
        // A parser that equals one already present is not added twice; the order of addition
        // decides which parser parseAnnotation picks.
        if (!annotationParsers.contains(annotationParser)) annotationParsers.add(annotationParser)
    }

    fun getApiEnv(): FileChangeRegistry {
        return envLazy.value
    }

    private fun loadServiceMethod(method: Method): ServiceMethod<*> {

        // The factory lock makes lookup-and-create atomic, so concurrent first calls build one
        // ServiceMethod; if creation throws, nothing is cached and the next call retries.
        return synchronized(this) {
            var result = serviceMethodCache[method]
            if (null == result) {
                result = ServiceMethod.create<Any?>(cloudConfigCtrl, method)
                serviceMethodCache[method] = result
            }
            result
        }

    }
}
