/*
 * Creates the single Felix `Framework` bean from the bound `iot.codec.*` properties: logger and
 * level, storage (cache) directory, and extra system packages. It attaches the bundle listener
 * between `init()` and `start()`, so the listener already sees the bundles that start with the
 * framework.
 */
package cool.doudou.doudada.iot.codec;

import cool.doudou.doudada.iot.codec.core.listener.BundleListener;
import cool.doudou.doudada.iot.codec.core.logger.FelixLogger;
import cool.doudou.doudada.iot.codec.properties.IotCodecProperties;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动内嵌的Felix框架: iot.codec.* 配置, FelixLogger日志, BundleListener监听
 */
@AutoConfiguration
@EnableConfigurationProperties(IotCodecProperties.class)
public class IotCodecAutoConfiguration {

    /**
     * The framework is stopped when the application context closes.
     */
    @Bean(destroyMethod = "stop")
    public Framework framework(IotCodecProperties iotCodecProperties) throws BundleException {
        Map<String, Object> configMap = new HashMap<>();
        // Felix sends its own log output to this `FelixLogger` instance rather than printing it.
        configMap.put("felix.log.logger", new FelixLogger());
        configMap.put("felix.log.level", iotCodecProperties.getLogLevel());
        // `FRAMEWORK_STORAGE` is where installed bundles are cached; the tests find the system
        // bundle's `bundle0` directory there.
        configMap.put(Constants.FRAMEWORK_STORAGE, iotCodecProperties.getCachePath());
        configMap.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, iotCodecProperties.getExtraPackage());

        Framework framework = new Felix(configMap);
        // `init()` makes a bundle context available without starting bundles, so the listener can
        // be attached before `start()`.
        framework.init();
        BundleListener.init(framework.getBundleContext());
        framework.start();
        return framework;
    }

}
