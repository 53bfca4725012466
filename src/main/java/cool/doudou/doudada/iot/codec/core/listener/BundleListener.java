/*
 * Registers one OSGi bundle listener that logs every bundle event and passes the event's bundle to
 * a bean method held by reflection. The method is looked up from MethodFactory on each event, not
 * once at init, so a method registered later is still reached; when none is registered, the event
 * is only logged with a warning.
 */
package cool.doudou.doudada.iot.codec.core.listener;

import cool.doudou.doudada.iot.codec.core.factory.MethodFactory;
import cool.doudou.doudada.iot.codec.core.method.BundleStateChangeMethod;

import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleListener {

    private static final Logger log = LoggerFactory.getLogger(BundleListener.class);

    public static void init(BundleContext bundleContext) {
        bundleContext.addBundleListener(bundleEvent -> {
            log.info("bundleEvent: {}", bundleEvent);

            BundleStateChangeMethod bundleStateChangeMethod = MethodFactory.get();
            if (bundleStateChangeMethod != null) {
                Method method = bundleStateChangeMethod.getMethod();
                Object bean = bundleStateChangeMethod.getBean();
                try {
                    // The target method is called with exactly one Bundle argument; a signature
                    // mismatch or an exception inside the bean is caught and logged, so the
                    // listener keeps running.
                    method.invoke(bean, bundleEvent.getBundle());
                } catch (Exception e) {
                    log.error("bean[{}].method[{}] invoke exception: ", bean, method.getName(), e);
                }
            }  else {
                log.warn("bundleStateChangeMethod not found");
            }
        });
    }

}
