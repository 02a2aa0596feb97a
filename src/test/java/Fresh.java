import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method in a class loader of its own, so that the statics of MrGame and of
 * MicroEmulator start fresh, as they do when the phone starts the game.
 */
public class Fresh extends BlockJUnit4ClassRunner {
    public Fresh(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
                URL[] urls = new URL[path.length];
                for (int i = 0; i < path.length; i++) {
                    urls[i] = new File(path[i]).toURI().toURL();
                }
                // Left open: the emulator's threads of a finished test may still load classes.
                URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
                Class<?> test = loader.loadClass(getTestClass().getName());
                try {
                    test.getMethod(method.getName()).invoke(test.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    loader.loadClass("Host").getMethod("stop").invoke(null);
                }
            }
        };
    }
}
