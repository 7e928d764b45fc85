// The start: does the host's part for the plugin. Builds the stand-in host from a site file, creates the
// plugin's components as the plugin system would (constructor injection, in dependency order), starts them
// and serves on 127.0.0.1 the REST resources, the pages, the front-end translations, /support and /perfstats.
package com.almworks.structure.deliver.example

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.extension.StructureCoreExtension
import com.almworks.jira.structure.api.job.StandInJobManager
import com.almworks.jira.structure.api.perfstats.NodeInfo
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider
import com.almworks.jira.structure.api.standin.StandInStructure
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.JiraComponents
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.commons.license.CertificateManager
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.commons.rest.NoCacheRestInterceptor
import com.almworks.structure.commons.web.KotlinWebAction
import com.almworks.structure.deliver.ao.CfdSimulationRepository
import com.almworks.structure.deliver.ao.DeliverAODatabaseProvider
import com.almworks.structure.deliver.ao.DeliveryRepository
import com.almworks.structure.deliver.ao.StructureConfigRepository
import com.almworks.structure.deliver.ao.TeamRepository
import com.almworks.structure.deliver.lifecycle.DeliverAOInitializer
import com.almworks.structure.deliver.lifecycle.DeliverAppLifecycle
import com.almworks.structure.deliver.lifecycle.DeliverCoreExtension
import com.almworks.structure.deliver.lifecycle.DeliverI18nTransformer
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import com.almworks.structure.deliver.lifecycle.PLUGIN_KEY
import com.almworks.structure.deliver.perfstats.CfdSimulationPerformanceProvider
import com.almworks.structure.deliver.rest.CfdResource
import com.almworks.structure.deliver.rest.ConfigurationsResource
import com.almworks.structure.deliver.rest.DeliveryResource
import com.almworks.structure.deliver.rest.TeamResource
import com.almworks.structure.deliver.rest.UIResource
import com.almworks.structure.deliver.rest.ViewResource
import com.almworks.structure.deliver.rest.interceptor.CortexRestInterceptor
import com.almworks.structure.deliver.service.ConfigService
import com.almworks.structure.deliver.service.DeliveryService
import com.almworks.structure.deliver.service.IssueLoaderService
import com.almworks.structure.deliver.service.MessageBusService
import com.almworks.structure.deliver.service.PermissionsService
import com.almworks.structure.deliver.service.SimulationService
import com.almworks.structure.deliver.service.TeamService
import com.almworks.structure.deliver.web.DeliverConsole
import com.almworks.structure.deliver.web.DeliverLicenseDetails
import com.atlassian.activeobjects.standin.StandInActiveObjects
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.standin.Site
import com.atlassian.jira.standin.StandInJira
import com.atlassian.plugin.servlet.DownloadableResource
import com.atlassian.plugin.standin.StandInPluginAccessor
import com.atlassian.plugin.webresource.QueryParams
import com.atlassian.plugin.webresource.WebResourceIntegration
import com.atlassian.plugin.webresource.transformer.TransformableResource
import com.atlassian.plugin.webresource.transformer.TransformerParameters
import com.atlassian.plugin.webresource.url.UrlBuilder
import com.atlassian.plugins.rest.standin.InterceptorChainDispatchAdapter
import com.atlassian.upm.api.license.StandInPluginLicenseManager
import com.sun.jersey.api.container.ContainerFactory
import com.sun.jersey.api.core.DefaultResourceConfig
import com.sun.jersey.api.core.ResourceConfig
import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.app.event.ReferenceInsertionEventHandler
import org.apache.velocity.runtime.RuntimeConstants
import org.apache.velocity.runtime.log.NullLogChute
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader
import org.codehaus.jackson.jaxrs.JacksonJsonProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Context prefix for Jersey. HttpServer matches contexts by path prefix, so every resource URL
 * under it reaches the one REST handler, and main prints it as the service URL.
 */
const val REST_PATH = "/rest/deliver/1.0"
/**
 * This path and the next are keys of pages; start serves each one as its own context through
 * pageHandler.
 */
const val CONSOLE_PATH = "/secure/DeliverConsole.jspa"
const val LICENSE_DETAILS_PATH = "/secure/admin/DeliverLicenseDetails.jspa"
/** The translations: web resource `i18n` of the plugin, its resource `i18n.js` (source: classpath `js/i18n.js`). */
const val I18N_PATH = "/download/resources/$PLUGIN_KEY:i18n/i18n.js"
/**
 * Plain-text contexts: this one answers with supportText and the next with perfstatsText, both
 * computed anew on each request.
 */
const val SUPPORT_PATH = "/support"
const val PERFSTATS_PATH = "/perfstats"

/** Escapes what a view's references insert, as HTML. */
class EscapeHtml : ReferenceInsertionEventHandler {
  /**
   * & is replaced first so the entities added by the later replacements are not escaped again:
   * "<b>" becomes "&lt;b&gt;", whereas replacing & last would give "&amp;lt;b&amp;gt;". A null
   * value stays null. Velocity creates this class from the class name it is configured with, so it
   * keeps a no-argument constructor.
   */
  override fun referenceInsert(reference: String, value: Any?): Any? = value?.toString()
    ?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")?.replace("\"", "&quot;")?.replace("'", "&#39;")
}

/**
 * The host and the plugin's components, created in dependency order; [start] brings them up and serves them on
 * [requestedPort] (0: any free port, see [port]).
 */
class DeliverHost(val site: Site, private val requestedPort: Int = 2990) {
  // the host
  val jira = StandInJira(site)
  /**
   * Kotlin runs property initializers top to bottom, so each component here can only be given
   * properties declared above it, and the declaration order must stay the dependency order. helper
   * and structureManager are taken from this object, so every component below receives those same
   * instances.
   */
  val structure = StandInStructure(site, jira)
  val helper: StructurePluginHelper = structure.pluginHelper
  val structureManager: StructureManager = structure.structureManager
  /**
   * One instance of each of these host objects is passed to every component that needs it;
   * syncToolsFactory, for example, goes to all four services and the license manager.
   */
  val syncToolsFactory = SyncToolsFactory()
  val aoLock = AOLock()
  val activeObjects = StandInActiveObjects()
  val pluginAccessor = StandInPluginAccessor()
  val pluginLicenseManager = StandInPluginLicenseManager()
  val certificateManager = CertificateManager()
  /**
   * Built on the authentication context; CfdResource is the only resource given it.
   */
  val jobManager = StandInJobManager(jira.authenticationContext)

  // the plugin: storage
  val aoInitializer = DeliverAOInitializer(activeObjects)
  val databaseProvider = DeliverAODatabaseProvider(aoInitializer, activeObjects, aoLock, pluginAccessor)
  /**
   * All four repositories share this one helper from the database provider, which was built from
   * the initializer, the lock and activeObjects.
   */
  val aoHelper: AOHelper = databaseProvider.aoHelper
  val configRepository = StructureConfigRepository(aoHelper)
  val teamRepository = TeamRepository(aoHelper)
  val deliveryRepository = DeliveryRepository(aoHelper)
  val simulationRepository = CfdSimulationRepository(aoHelper)

  // services
  val messageBus = MessageBusService()
  val permissionsService = PermissionsService(helper, structureManager)
  /**
   * The services form a chain: simulation needs config and issue loading, delivery needs
   * simulation, and team needs delivery and simulation. permissionsService goes to all of them.
   */
  val configService = ConfigService(jira.applicationProperties, configRepository, messageBus, permissionsService, helper,
    syncToolsFactory)
  val issueLoaderService = IssueLoaderService(structure.attributeService, structure.forestService, structure.rowManager,
    helper, structure.luceneHelper, structure.greenHopperIntegration, jira.issueLinkManager)
  val simulationService = SimulationService(helper, simulationRepository, deliveryRepository, teamRepository, configService,
    issueLoaderService, messageBus, jira.constantsManager, jira.customFieldManager, permissionsService, syncToolsFactory)
  val deliveryService = DeliveryService(deliveryRepository, simulationService, structureManager, helper,
    jira.avatarService, messageBus, permissionsService, syncToolsFactory)
  val teamService = TeamService(teamRepository, deliveryService, simulationService, structureManager, helper, messageBus,
    permissionsService, syncToolsFactory)

  // licensing and lifecycle
  val licenseManager = DeliverLicenseManager(helper, jira.applicationProperties, jira.jiraLicenseManager,
    certificateManager, pluginLicenseManager, structure.appSupportStore, pluginAccessor, syncToolsFactory)
  val coreExtension = DeliverCoreExtension(licenseManager)
  /**
   * Started in start before the server accepts requests, and stopped last in stop.
   */
  val appLifecycle = DeliverAppLifecycle(pluginAccessor)
  /**
   * Built on the simulation repository; its logs are what perfstatsText prints.
   */
  val performanceProvider = CfdSimulationPerformanceProvider(simulationRepository)

  // host-facing parts, as registered with the host: translations, the core extension, the performance log
  val i18nTransformer = DeliverI18nTransformer(jira.authenticationContext, jira.i18nBeanFactory, object : WebResourceIntegration {})
  /**
   * supportText and perfstatsText walk these lists, so an extension or provider added here shows
   * up in /support or /perfstats.
   */
  val coreExtensions: List<StructureCoreExtension> = listOf(coreExtension)
  val performanceProviders: List<PerformanceLogProvider> = listOf(performanceProvider)

  /** The page actions: each request creates its action with its dependencies; a result names its view. */
  private val pages = mapOf(
    CONSOLE_PATH to Page(
      { DeliverConsole(configService, permissionsService, helper, structure.greenHopperIntegration, licenseManager) },
      listOf("success", "disabled", "error").associateWith { "templates/deliver-console/$it.vm" }),
    LICENSE_DETAILS_PATH to Page(
      { DeliverLicenseDetails(licenseManager, jira.jiraLicenseManager, jira.salApplicationProperties, pluginAccessor) },
      mapOf("success" to "templates/license-details.vm")))

  /**
   * create runs once per request, so no action state carries over from one request to the next.
   * views maps each result string to a classpath template path.
   */
  private class Page(val create: () -> KotlinWebAction, val views: Map<String, String>)

  /** The view engine: templates from the classpath, references HTML-escaped. */
  private val velocity = VelocityEngine().apply {
    // The loader is named class here, and the next property configures it through the matching
    // class. prefix, so the two names must agree.
    setProperty(RuntimeConstants.RESOURCE_LOADER, "class")
    setProperty("class.resource.loader.class", ClasspathResourceLoader::class.java.name)
    // Templates are read as UTF-8; getTemplate in pageHandler passes the same encoding.
    setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8")
    setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute::class.java.name)
    // Applies to every reference insert, so templates need no escaping of their own. A value that
    // already holds markup shows as text.
    setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, EscapeHtml::class.java.name)
    // Settings take effect at init, so every setProperty call stays before this one.
    init()
  }
  /**
   * The same empty parameters object is passed to both transformer calls.
   */
  private val noTransformerParameters = object : TransformerParameters {}

  // REST
  val noCacheInterceptor = NoCacheRestInterceptor()
  val cortexInterceptor = CortexRestInterceptor(helper)
  /**
   * Registered as Jersey singletons, so these same objects serve every request, concurrently on
   * the server's pool. Each one receives helper and licenseManager.
   */
  val resources = listOf(
    ConfigurationsResource(helper, licenseManager, configService),
    TeamResource(helper, licenseManager, teamService),
    DeliveryResource(helper, licenseManager, structureManager, deliveryService),
    CfdResource(helper, licenseManager, jobManager, simulationService, deliveryService),
    ViewResource(helper, licenseManager, teamService, deliveryService),
    UIResource(structure.greenHopperIntegration, helper, licenseManager, structureManager))

  /**
   * Null before start and after stop. port dereferences server with !!, so reading port at those
   * times throws NullPointerException.
   */
  private var server: HttpServer? = null
  private var executor: ExecutorService? = null

  /** The bound port, once started. */
  val port: Int get() = server!!.address.port

  /**
   * Runs after every property initializer above. It hands these five host objects to
   * JiraComponents under their interface types, so code that looks them up there gets the
   * instances the components were built with.
   */
  init {
    JiraComponents.register(JiraAuthenticationContext::class.java, jira.authenticationContext)
    JiraComponents.register(ConstantsManager::class.java, jira.constantsManager)
    JiraComponents.register(CustomFieldManager::class.java, jira.customFieldManager)
    JiraComponents.register(StructureManager::class.java, structureManager)
    JiraComponents.register(StructurePluginHelper::class.java, helper)
  }

  /**
   * Order matters here. The lifecycle starts messageBus and simulationService first, and every
   * context is registered before server.start. The base URL is set only after the bind, so with
   * requestedPort 0 it carries the port actually chosen. Returns this so main can chain the call.
   */
  fun start(): DeliverHost {
    appLifecycle.start(listOf(messageBus, simulationService))
    // Binds the loopback address only; a backlog of 0 lets the system pick its default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
    // A cached pool gives the server a thread for each concurrent exchange.
    executor = Executors.newCachedThreadPool().also { server.executor = it }
    serve(server, REST_PATH, restHandler())
    pages.forEach { (path, page) -> serve(server, path, pageHandler(page)) }
    serve(server, I18N_PATH, i18nHandler())
    serve(server, SUPPORT_PATH, textHandler { supportText() })
    serve(server, PERFSTATS_PATH, textHandler { perfstatsText() })
    server.start()
    // Stored only after start succeeds, since port reads from this field.
    this.server = server
    jira.setBaseUrl("http://127.0.0.1:$port")
    return this
  }

  /**
   * stop(0) does not wait for open exchanges, and shutdownNow interrupts running handlers. The
   * lifecycle is stopped last, after no more requests are dispatched.
   */
  fun stop() {
    server?.stop(0)
    executor?.shutdownNow()
    server = null
    appLifecycle.stop()
  }

  /** Jersey over the resource objects, with Jackson and the REST plugin's interceptor chains. */
  private fun restHandler(): HttpHandler {
    // The REST plugin's adapter asks for interceptors by class; a class that is not in this map
    // yields null.
    val interceptors = mapOf<Class<*>, Any>(
      NoCacheRestInterceptor::class.java to noCacheInterceptor,
      CortexRestInterceptor::class.java to cortexInterceptor)
    val config = DefaultResourceConfig()
    // No WADL description of the resources is generated.
    config.features[ResourceConfig.FEATURE_DISABLE_WADL] = true
    config.singletons.addAll(resources)
    config.singletons.add(JacksonJsonProvider())
    config.singletons.add(InterceptorChainDispatchAdapter(java.util.function.Function { interceptors[it] }))
    // Jersey builds a handler for the JDK HttpServer from this configuration.
    return ContainerFactory.createContainer(HttpHandler::class.java, config)
  }

  /** Runs the page's action as the action framework does (execute, result, view) and renders the view with `$action`. */
  private fun pageHandler(page: Page) = handler {
    val action = page.create()
    // execute returns a result name. A name without a view throws IllegalStateException, which
    // handler turns into a 500 with this message.
    val view = page.views[action.execute()] ?: error("no view for this result")
    // Templates see $action and $i18nUrl. The URL is built per request because the transformer
    // builds it for the user that SignIn set for this request.
    val context = VelocityContext().apply { put("action", action); put("i18nUrl", i18nUrl()) }
    // The page is rendered into a string first, so the whole body is known before the headers go
    // out. toByteArray encodes UTF-8, matching the declared charset.
    val html = StringWriter().also { velocity.getTemplate(view, "UTF-8").merge(context, it) }.toString()
    "text/html; charset=UTF-8" to html.toByteArray()
  }

  /** The translations' URL for the current user, with what the transformer's URL builder adds. */
  fun i18nUrl(): String {
    // The builder hands over name and value pairs, each part URL-encoded: name x with value "a b"
    // becomes x=a+b. With no parameters, the URL ends in a bare ?.
    val query = mutableListOf<String>()
    i18nTransformer.makeUrlBuilder(noTransformerParameters)
      .addToUrl(UrlBuilder { name, value -> query += URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") })
    return I18N_PATH + "?" + query.joinToString("&")
  }

  /** The web resource's source (classpath `js/i18n.js`), transformed for the URL's parameters. */
  private fun i18nHandler() = handler { exchange ->
    val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
      .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    // The query above is decoded back into a map. A missing query gives an empty map, empty pieces
    // are skipped, a name without = maps to "", and a repeated name keeps its last value: "a=1&&b"
    // gives a=1, b="". The script is read from the classpath each time it is streamed; if it is
    // missing, !! throws and the request answers 500.
    val source = object : DownloadableResource {
      override fun getContentType() = "application/javascript"
      override fun streamResource(out: OutputStream) {
        DeliverHost::class.java.getResourceAsStream("/js/i18n.js")!!.use { it.copyTo(out) }
      }
    }
    // The transformer looks parameters up through QueryParams, which answers null for a name that
    // is not in the query.
    val resource = i18nTransformer.makeResourceTransformer(noTransformerParameters)
      .transform(TransformableResource { source }, QueryParams { params[it] })
    // The transformed content is buffered whole, so handler knows its length before sending
    // headers.
    resource.contentType to ByteArrayOutputStream().also { resource.streamResource(it) }.toByteArray()
  }

  /** The app support info each registered core extension reports. */
  fun supportText(): String = coreExtensions.mapNotNull { it.appSupportInfo }.joinToString("") {
    "key: ${it.productKey}\nversion: ${it.productVersion}\nlicence: ${it.license}\nusers: ${it.userCount}\n"
  }

  /** The performance log of each provider, as indented text. */
  fun perfstatsText(): String = buildString {
    // Two spaces per level: a root sits at depth 0, its child is indented by two spaces and a
    // grandchild by four.
    fun print(node: NodeInfo, depth: Int) {
      append("  ".repeat(depth)).append(node.text).append('\n')
      node.children.forEach { print(it, depth + 1) }
    }
    // A provider with no logs adds nothing.
    performanceProviders.forEach { provider -> provider.logs?.let { print(it, 0) } }
  }

  /**
   * text runs on each request, so the answer reflects the current state.
   */
  private fun textHandler(text: () -> String) = handler { "text/plain; charset=UTF-8" to text().toByteArray() }

  /** Answers 200 with the content type and bytes [body] gives; a failure answers 500 with its text. */
  private fun handler(body: (HttpExchange) -> Pair<String, ByteArray>) = HttpHandler { exchange ->
    val (status, answer) = try {
      // Any Exception from body, including a missing view or template, becomes a 500 whose body is
      // its toString; an Error is not caught.
      200 to body(exchange)
    } catch (e: Exception) {
      500 to ("text/plain; charset=UTF-8" to "$e\n".toByteArray())
    }
    // Headers must be set before sendResponseHeaders sends them.
    exchange.responseHeaders.set("Content-Type", answer.first)
    // For HttpExchange, -1 means no body and 0 means a chunked body of any length, so an empty
    // answer is sent as -1. An answer of 12 bytes is sent with length 12.
    exchange.sendResponseHeaders(status, answer.second.size.toLong().takeIf { it > 0 } ?: -1)
    // Closing the body stream finishes the exchange.
    exchange.responseBody.use { it.write(answer.second) }
  }

  /** Serves a context behind the sign-in stand-in. */
  private fun serve(server: HttpServer, path: String, handler: HttpHandler) {
    // Each context gets its own SignIn, which runs before the handler.
    server.createContext(path, handler).filters.add(SignIn())
  }

  /**
   * Sign-in stand-in: HTTP Basic names the site user (the password is not checked); no header is anonymous;
   * an unknown user is refused. The user is set for the request's thread and cleared after.
   */
  private inner class SignIn : Filter() {
    override fun description() = "HTTP Basic sign-in stand-in"

    override fun doFilter(exchange: HttpExchange, chain: Chain) {
      // Only the first Authorization header counts.
      val header = exchange.requestHeaders.getFirst("Authorization")
      val user = header?.let { jira.userManager.getUserByName(basicUserName(it)) }
      // Refused requests get 401 without a body, and the handler is never called.
      if (header != null && user == null) {
        exchange.sendResponseHeaders(401, -1)
        exchange.close()
        return
      }
      val context = jira.authenticationContext
      // The finally clears the user even when the handler throws, so a pooled thread carries no
      // user into its next exchange.
      context.setLoggedInUser(user)
      try {
        chain.doFilter(exchange)
      } finally {
        context.setLoggedInUser(null)
      }
    }

    /**
     * "Basic " is six characters, so the credentials start at index 6. From the decoded
     * "name:password" the part before the colon is taken, and a value without a colon is taken
     * whole as the name. Any other scheme gives null.
     */
    private fun basicUserName(header: String): String? =
      if (!header.startsWith("Basic ", ignoreCase = true)) null
      else String(Base64.getDecoder().decode(header.substring(6).trim())).substringBefore(':')
  }
}

fun main(args: Array<String>) {
  // Without a site file, it fails with the usage text as an IllegalArgumentException.
  require(args.isNotEmpty()) { "usage: Example <site file> [port]" }
  // A port that is not a number throws NumberFormatException; 0 asks for any free port.
  val host = DeliverHost(Site.read(File(args[0])), args.getOrNull(1)?.toInt() ?: 2990).start()
  // The hook stops the server, the pool and the lifecycle when the JVM exits.
  Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
  // Prints the bound port, which differs from the argument when 0 was given.
  println("Deliver serves http://127.0.0.1:${host.port}$REST_PATH/")
}
