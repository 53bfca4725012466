package cool.doudou.doudada.iot.codec.core.method;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.lang.reflect.Method;

/**
 * bundle状态变化的处理方法: method invoked on bean with the event's Bundle
 */
@Data
@AllArgsConstructor
public class BundleStateChangeMethod {

    private Object bean;

    private Method method;

}
