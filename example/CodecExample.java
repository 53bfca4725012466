/*
 * Unpacks a bundle zip named on the command line into the configured bundle directory, then
 * installs and starts each jar it contains in the Felix framework that Spring provides. Before
 * anything is installed, `run` registers `onBundle` with `MethodFactory`, so the state changes
 * caused by installing and starting each jar are printed. The manufacturer and product ids choose
 * the subdirectory that the zip is unpacked into. That subdirectory is reused later to locate each
 * jar.
 */
package example;

import cool.doudou.doudada.iot.codec.core.factory.MethodFactory;
import cool.doudou.doudada.iot.codec.core.method.BundleStateChangeMethod;
import cool.doudou.doudada.iot.codec.core.util.FileUtil;
import cool.doudou.doudada.iot.codec.properties.IotCodecProperties;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import java.io.File;
import java.util.List;

/**
 * 示例: args are a bundle zip, a manufacturer id and a product id (see README)
 */
@SpringBootApplication
public class CodecExample implements CommandLineRunner {

    @Autowired
    private IotCodecProperties iotCodecProperties;

    @Autowired
    private Framework framework;

    public static void main(String[] args) {
        // closing the context stops Felix
        SpringApplication.run(CodecExample.class, args).close();
    }

    public void onBundle(Bundle bundle) {
        System.out.println("bundle " + bundle.getSymbolicName() + " state " + bundle.getState());
    }

    @Override
    public void run(String... args) throws Exception {
        // Registered first so that the events fired by the installs and starts below reach
        // `onBundle`; registering it later would miss them.
        MethodFactory.set(new BundleStateChangeMethod(this, getClass().getMethod("onBundle", Bundle.class)));

        // Fewer than three arguments throws `ArrayIndexOutOfBoundsException` here or two lines
        // down.
        File zip = new File(args[0]).getAbsoluteFile();
        String bundlePath = iotCodecProperties.getBundlePath();
        String parentPath = FileUtil.getParentPath(args[1], args[2]);
        // `FileUtilTest` expects null for a zip that does not exist, which is why the check below
        // returns early instead of catching an exception.
        List<String> fileNameList = FileUtil.unzip(zip.getParent(), zip.getName(), bundlePath, parentPath);
        if (fileNameList == null) {
            System.out.println("zip not found: " + zip);
            return;
        }

        System.out.println("package: " + FileUtil.getPackage(bundlePath, parentPath, "package.json"));
        for (String fileName : fileNameList) {
            if (fileName.endsWith(".jar")) {
                System.out.println("symbolicName: " + FileUtil.getSymbolicName(bundlePath, parentPath, fileName));
                // Rebuilds the path the jar was unpacked to; for ids m1 and p1 this is
                // bundlePath/m1/p1/name.jar.
                File jar = new File(new File(bundlePath, parentPath), fileName);
                // The OSGi install takes a location string, so the file is passed as a `file:`
                // URI. `start()` then moves the bundle towards ACTIVE.
                framework.getBundleContext().installBundle(jar.toURI().toString()).start();
            }
        }
    }

}
