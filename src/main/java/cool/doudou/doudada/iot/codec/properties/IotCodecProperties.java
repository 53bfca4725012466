/*
 * Spring Boot binds properties under the iot.codec prefix onto these fields, each keeping its
 * default when unset; Lombok generates the accessors.
 */
package cool.doudou.doudada.iot.codec.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "iot.codec")
@Data
public class IotCodecProperties {

    /**
     * bundle根目录
     */
    private String bundlePath = "/home/bundle/";

    /**
     * 缓存根目录
     */
    private String cachePath = "/home/cache/";

    /**
     * 日志等级
     */
    private String logLevel = "3";

    /**
     * 额外包名
     */
    private String extraPackage = "";

}
