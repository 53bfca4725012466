/*
 * Routes Felix framework log calls into SLF4J by overriding both doLog variants. Messages tied to
 * a bundle get the bundle's symbolic name as a prefix, while messages without a bundle go through
 * the plain variant. The Felix error, warning, info and debug levels map to the same SLF4J levels,
 * and any other level value goes to trace.
 */
package cool.doudou.doudada.iot.codec.core.logger;

import org.apache.felix.framework.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.LoggerFactory;

public class FelixLogger extends Logger {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(FelixLogger.class);

    @Override
    protected void doLog(Bundle bundle, ServiceReference sr, int level, String msg, Throwable throwable) {
        // A null bundle has no symbolic name to print, so the call falls back to the
        // level-and-message variant; the ServiceReference is not used on either path.
        if (bundle == null) {
            doLog(level, msg, throwable);
            return;
        }
        switch (level) {
            case Logger.LOG_ERROR:
                // The throwable comes after both placeholder arguments, so SLF4J logs it with its
                // stack trace instead of formatting it.
                log.error("symbolicName[{}] => {}", bundle.getSymbolicName(), msg, throwable);
                break;
            case Logger.LOG_WARNING:
                log.warn("symbolicName[{}] => {}", bundle.getSymbolicName(), msg, throwable);
                break;
            case Logger.LOG_INFO:
                log.info("symbolicName[{}] => {}", bundle.getSymbolicName(), msg, throwable);
                break;
            case Logger.LOG_DEBUG:
                log.debug("symbolicName[{}] => {}", bundle.getSymbolicName(), msg, throwable);
                break;
            default:
                // Level numbers outside the four Felix constants are still written, at trace,
                // rather than dropped.
                log.trace("symbolicName[{}] => {}", bundle.getSymbolicName(), msg, throwable);
                break;
        }
    }

    @Override
    protected void doLog(int level, String msg, Throwable throwable) {
        // The message is passed as the format string itself, so the throwable is the only extra
        // argument and gets its stack trace logged.
        switch (level) {
            case Logger.LOG_ERROR:
                log.error(msg, throwable);
                break;
            case Logger.LOG_WARNING:
                log.warn(msg, throwable);
                break;
            case Logger.LOG_INFO:
                log.info(msg, throwable);
                break;
            case Logger.LOG_DEBUG:
                log.debug(msg, throwable);
                break;
            default:
                log.trace(msg, throwable);
                break;
        }
    }

}
