// Stand-in for Forge 1.20.1's launcher (the host example's start): makes the class loader that applies the mods' mixins
// and starts the host example inside it, as Forge starts the game inside its transforming class loader.
package net.minecraftforge.host;

import java.lang.reflect.InvocationTargetException;

public final class MixinLauncher {
    private MixinLauncher() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = new MixinClassLoader(MixinLauncher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("net.minecraftforge.host.HostExample", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
