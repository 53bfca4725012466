/*
 * Holds one global handler for bundle state changes. The field is volatile, so a handler set on
 * one thread is seen by event threads; null means none and each `set` replaces the last.
 */
package cool.doudou.doudada.iot.codec.core.factory;

import cool.doudou.doudada.iot.codec.core.method.BundleStateChangeMethod;

/**
 * 注册bundle状态变化的处理方法
 */
public class MethodFactory {

    private static volatile BundleStateChangeMethod bundleStateChangeMethod;

    public static BundleStateChangeMethod get() {
        return bundleStateChangeMethod;
    }

    public static void set(BundleStateChangeMethod method) {
        bundleStateChangeMethod = method;
    }

}
