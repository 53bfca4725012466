/*
 * Tests the auto-configuration by starting it in a Spring `ApplicationContextRunner` whose Felix
 * cache sits in a temporary directory. Each test gets a fresh framework. They check that
 * properties bind, that the framework runs until its context closes, and how bundle events reach
 * handlers: none registered, one that throws, and one that works. The handler slot in
 * `MethodFactory` is static, so the event test resets it before and after use. A separate test
 * feeds each Felix log level through `FelixLogger` and reads back the Logback levels it produced.
 */
package cool.doudou.doudada.iot.codec;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import cool.doudou.doudada.iot.codec.core.factory.MethodFactory;
import cool.doudou.doudada.iot.codec.core.logger.FelixLogger;
import cool.doudou.doudada.iot.codec.core.method.BundleStateChangeMethod;
import cool.doudou.doudada.iot.codec.core.util.FileUtilTest;
import cool.doudou.doudada.iot.codec.properties.IotCodecProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

@ExtendWith(OutputCaptureExtension.class)
public class IotCodecAutoConfigurationTest {

    @TempDir
    File dir;

    /**
     * Written from Felix's event delivery and read by the test thread, so it uses a thread-safe
     * list.
     */
    final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Points the Felix cache at the temp directory so that runs do not share cached bundles.
     */
    ApplicationContextRunner runner() {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(IotCodecAutoConfiguration.class))
                .withPropertyValues("iot.codec.cache-path=" + new File(dir, "cache"));
    }

    void install(BundleContext bundleContext, String name) throws Exception {
        // A manifest-only jar with a manifest version of 2 and a symbolic name is enough for Felix
        // to install it; the name also identifies it in `received`.
        File jar = FileUtilTest.jar(new File(dir, name + ".jar"), "Bundle-ManifestVersion", "2", "Bundle-SymbolicName", name);
        bundleContext.installBundle(jar.toURI().toString());
    }

    public void onBundle(Bundle bundle) {
        received.add(bundle.getSymbolicName());
    }

    /**
     * Registered as a handler to check that an exception thrown by a handler is caught and
     * reported rather than breaking event delivery.
     */
    public void fail(Bundle bundle) {
        throw new IllegalStateException("handler failed");
    }

    @Test
    void bindsSettingsAndStartsFrameworkUntilClose() throws InterruptedException {
        String cachePath = new File(dir, "cache").getPath();
        Framework[] started = new Framework[1];
        // Assertions run inside `run` because the context, and with it the framework, is closed
        // once the lambda returns.
        runner().withPropertyValues("iot.codec.bundle-path=/b/").run(context -> {
            assertEquals("/b/", context.getBean(IotCodecProperties.class).getBundlePath());
            started[0] = context.getBean(Framework.class);
            assertEquals(Bundle.ACTIVE, started[0].getState());
            // `bundle0` holds the system bundle's data, so its presence shows the cache-path
            // property reached `FRAMEWORK_STORAGE`.
            assertTrue(new File(cachePath, "bundle0").isDirectory());
        });
        // Closing the context calls the bean's `stop`, so waiting here returns a STOPPED event
        // instead of timing out after 10 seconds.
        assertEquals(FrameworkEvent.STOPPED, started[0].waitForStop(10000).getType());
    }

    @Test
    void bundleEventsReachRegisteredHandler(CapturedOutput output) {
        runner().run(context -> {
            BundleContext bundleContext = context.getBean(Framework.class).getBundleContext();
            // The handler slot is static and may still hold one from another test, so it is
            // cleared to exercise the no-handler path.
            MethodFactory.set(null);
            install(bundleContext, "none");
            // Polls rather than asserting at once, since the listener's output may appear only
            // after `installBundle` returns.
            await().until(() -> output.getOut().contains("bundleStateChangeMethod not found"));

            MethodFactory.set(new BundleStateChangeMethod(this, getClass().getMethod("fail", Bundle.class)));
            install(bundleContext, "failing");
            await().until(() -> output.getOut().contains("invoke exception"));

            MethodFactory.set(new BundleStateChangeMethod(this, getClass().getMethod("onBundle", Bundle.class)));
            install(bundleContext, "demo.codec");
            await().until(() -> received.contains("demo.codec"));
            // Cleared so that later tests do not call back into this instance.
            MethodFactory.set(null);
        });
    }

    @Test
    void felixLoggerMapsLevelsToSlf4j() {
        // The logger is cast to its Logback type to set TRACE and attach a list appender, so that
        // Logback itself filters nothing.
        ch.qos.logback.classic.Logger slf4j = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(FelixLogger.class);
        slf4j.setLevel(Level.TRACE);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        slf4j.addAppender(appender);
        Bundle bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn("demo");
        FelixLogger logger = new FelixLogger();
        // The test expects every one of levels 1 to 5 to pass at this setting.
        logger.setLogLevel(5);

        for (int level = 1; level <= 5; level++) {
            logger.log(bundle, level, "m" + level);
        }
        logger.log(2, "framework");
        logger.log(mock(ServiceReference.class), 1, "service");

        // The expected order is levels 1 to 5 as ERROR, WARN, INFO, DEBUG, TRACE, then framework
        // level 2 as WARN and service level 1 as ERROR.
        assertEquals(List.of(Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.WARN, Level.ERROR),
                appender.list.stream().map(ILoggingEvent::getLevel).toList());
        // Only bundle messages are prefixed with the symbolic name; the framework and service
        // messages checked below come through unchanged.
        assertEquals("symbolicName[demo] => m1", appender.list.get(0).getFormattedMessage());
        assertEquals("framework", appender.list.get(5).getFormattedMessage());
        assertEquals("service", appender.list.get(6).getFormattedMessage());
    }

}
