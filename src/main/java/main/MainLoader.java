package main;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import ru.p5277.controller.base.Loader;

/**
 * Loads a module class from the jar (or class folder) at l_path, with the program's own classes as parent.
 */
public class MainLoader extends Loader {
    @Override
    public Class<?> load(String l_path, String l_class_name) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { new File(l_path).toURI().toURL() }, MainLoader.class.getClassLoader());
        return loader.loadClass(l_class_name);
    }
}
