/*
 * Tracks VRaptor @Resource classes and the routes built for each, and updates VRaptor's router and
 * servlet context when such a class changes. Instrumented VRaptor code feeds it: ResourceHandler's
 * constructor supplies handler, router and context through register, handle reports routes through
 * registerResource, and the filter calls enableReloadListeners after init and beforeRequest before
 * each request. register must have run before addResource or removeResource is used, because both
 * depend on the stored references.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import br.com.caelum.vraptor.Resource;
import br.com.caelum.vraptor.http.route.DefaultRouter;
import br.com.caelum.vraptor.http.route.PriorityRoutesList;
import br.com.caelum.vraptor.http.route.Route;
import br.com.caelum.vraptor.http.route.Router;
import br.com.caelum.vraptor.ioc.ResourceHandler;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.integration.vraptor.helper.VRaptorClassEventListener;

/**
 * Tracks VRaptor @Resource classes together with their routes and re-registers them when they change.
 */
public class VRaptorReloader {
  private final static Logger log = LoggerFactory.getInstance().productPrefix("VRaptor");
  /**
   * The minimum number of milliseconds between two change checks in beforeRequest; it is read
   * once, when the class is initialised.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Maps each tracked resource class to the routes VRaptor built for it, so that removal can find
   * exactly those routes. Its key set is the monitored set that beforeRequest passes to
   * ReloaderUtil.
   */
  private static final Map<Class<?>, Collection<Route>> vrResourceData = Collections.synchronizedMap(new HashMap<Class<?>, Collection<Route>> ());

  /**
   * Contains names of non-resource classes that were already loaded as components by the bootstrap
   * or registered by a scan; the classpath scan skips them
   */
  private static final Set<String> ignoredClasses = Collections.synchronizedSet(WeakUtil.<String>createWeakHashSet());

  private static RebelServletContext context;
  private static DefaultRouter router;
  private static ResourceHandler resourceHandler;
  private static volatile boolean listenersInitialized = false;

  /**
   * Starts at class-initialisation time, so the first check happens only after one full interval.
   */
  private static volatile long lastCheck = System.currentTimeMillis();

  public static Set<Class<?>> getMonitoredClasses() {
    // Returns the map's live key view rather than a snapshot, so it reflects later registrations
    // and removals.
    return vrResourceData.keySet();
  }

  public static void ignoreClass(Class<?> clazz) {
    // @Resource classes are left out so that, for them, isIgnored depends only on vrResourceData:
    // once removeResource drops one, the next scan treats it as new.
    if (clazz.isAnnotationPresent(Resource.class))
      return;

    ignoredClasses.add(clazz.getName());
  }

  public static boolean isIgnored(String className) {
    if (ignoredClasses.contains(className))
      return true;

    // resources that are already registered are skipped by the scan
    for (Class<?> clazz : vrResourceData.keySet()) {
      // Names are compared because the scan yields names, not classes; each lookup walks every
      // monitored class.
      if (clazz.getName().equals(className))
        return true;
    }

    return false;
  }

  // called before each request is processed; checks for changes at most once per check interval,
  // in one thread at a time
  public static synchronized void beforeRequest() {
    // With a 1000 ms interval and lastCheck at 5000, calls before 6000 return at once; a call at
    // 6000 or later runs the check.
    if ((lastCheck + CHECK_INTERVAL) > System.currentTimeMillis()) {
      return;
    }

    log.log("finding, checking and reloading classes...");
    Collection<Class<?>> monitoredClasses = getMonitoredClasses();
    // Changed classes are reloaded before the scan, so the scan's isIgnored sees the resource map
    // as it stands after this round.
    ReloaderUtil.checkAndReload(monitoredClasses);

    ClasspathScannerUtil.scanAndLoad();

    // Set after the work finishes, so the interval is counted from the end of the previous check.
    lastCheck = System.currentTimeMillis();

    log.log("finding, checking and reloading classes... done");
  }

  public static void register(ResourceHandler resourceHandler, Router router, Object servletContext) {
    // A router that is not a DefaultRouter, or a context that is not a RebelServletContext, makes
    // these casts throw ClassCastException.
    VRaptorReloader.context = (RebelServletContext) servletContext;
    VRaptorReloader.router = (DefaultRouter) router;
    VRaptorReloader.resourceHandler = resourceHandler;
  }

  public static void registerResource(Class<?> clazz, Collection<Route> routesList) {
    log.log("Registering @Resource: " + clazz.getName());
    // Replaces any earlier entry for the class, so only the latest route list is kept.
    vrResourceData.put(clazz, routesList);
  }

  public static void addResource(Class<?> clazz) {
    // Has VRaptor handle the class again; the instrumented rulesFor call inside handle then
    // reports the new routes to registerResource.
    resourceHandler.handle(clazz);
  }

  public static void removeResource(Class<?> clazz) {
    // The routes are read before the map entry is removed. The context attribute keyed by the
    // class's simple name is cleared as well.
    Collection<Route> routesList = vrResourceData.get(clazz);
    removeRoutes(routesList);
    context.removeAttribute(clazz.getSimpleName());
    vrResourceData.remove(clazz);
  }

  public static synchronized void enableReloadListeners() {
    if (listenersInitialized)
      return;

    log.log("Activating listeners");
    VRaptorClassEventListener.initialize();
    listenersInitialized = true;
  }

  @SuppressWarnings("unchecked")
  private static void removeRoutes(Collection<Route> routesToRemove) {
    try {
      // Reaches DefaultRouter's private routes field and the map, cache and cacheLock fields of
      // PriorityRoutesList by reflection. Any missing field or wrong type is caught below and only
      // logged, and the routes then stay registered.
      Field routesField = router.getClass().getDeclaredField("routes");
      routesField.setAccessible(true);
      PriorityRoutesList priorityRoutesList = (PriorityRoutesList) routesField.get(router);

      Class<? extends PriorityRoutesList> priorityRoutesClass = priorityRoutesList.getClass();

      Field mapField = priorityRoutesClass.getDeclaredField("map");
      Field cacheField = priorityRoutesClass.getDeclaredField("cache");
      Field cacheLockField = priorityRoutesClass.getDeclaredField("cacheLock");

      mapField.setAccessible(true);
      cacheField.setAccessible(true);
      cacheLockField.setAccessible(true);

      Lock cacheLock = (Lock) cacheLockField.get(priorityRoutesList);
      Map<Integer, Set<Route>> routesMap = (Map<Integer, Set<Route>>) mapField.get(priorityRoutesList);

      try {
        // While cacheLock is held, the cached route list is set to null and the routes are taken
        // out of every priority bucket, so both changes happen under the same lock.
        cacheLock.lock();
        cacheField.set(priorityRoutesList, null);

        for (Set<Route> routes : routesMap.values()) {
          routes.removeAll(routesToRemove);
        }
      } finally {
        cacheLock.unlock();
      }

    } catch (Exception e) {
      log.error(e);
    }
  }

  public static void reloadComponent(Class clazz, boolean fromScan) {
    // Cases: not monitored and not from a scan does nothing; monitored but no longer annotated
    // removes the routes; annotated drops the old routes if monitored, then handles the class
    // again. An unmonitored, unannotated class from a scan falls through both branches.
    boolean monitored = vrResourceData.containsKey(clazz);
    if (!monitored && !fromScan)
      return;

    if (!clazz.isAnnotationPresent(Resource.class) && monitored) {
      log.echo("Removing @Resource: " + clazz.getName());
      removeResource(clazz);
    } else if (clazz.isAnnotationPresent(Resource.class)) {
      log.echo("Reloading @Resource: " + clazz.getName());
      if (monitored)
        removeResource(clazz);
      addResource(clazz);
    }
  }
}
