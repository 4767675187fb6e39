// Stand-in for the maker's controller base library, which can't be had: the platform's way to load a
// module class.
package ru.p5277.controller.base;

public abstract class Loader {
    public abstract Class<?> load(String l_path, String l_class_name) throws Exception;
}
