// Stand-in for Forge 1.20.1's transforming class loader (the host example's): defines the classes of the mod and the
// stand-in (and the tests), each passed through sponge-mixin's transformer first, so the mod's mixins are applied as
// Forge applies them; the libraries (Mixin, JUnit, Surefire, ...) stay with its parent. It is both starts' loader: the
// launcher makes it, and the tests name it as the system class loader.
package net.minecraftforge.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinClassLoader extends ClassLoader {
    /** The mixin environment's own classes: its parent loaded them to start it. */
    private static final String OWN = MixinClassLoader.class.getPackageName() + ".Mixin";
    /**
     * The [[mixins]] entries are found by a line pattern that needs double quotes and config as
     * the first key. Forge reads mods.toml as TOML, so other spellings it accepts are missed here.
     */
    private static final Pattern MIXINS = Pattern.compile("^\\s*\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        super("mixin", parent);
    }

    /** Mixin starts with the first class defined here, once the JVM is up (this may be its system class loader). */
    private IMixinTransformer transformer() {
        if (transformer == null) {
            MixinHostService.loader = this;
            MixinBootstrap.init();
            // The side is always client here, while Forge sets it from the dist it was launched
            // for.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // An injector that finds no target fails the start (Mixin's own check, off in the game), so a stand-in member
            // missing under the name the mixin or its refmap uses shows at once.
            MixinEnvironment.getDefaultEnvironment().setOption(MixinEnvironment.Option.DEBUG_INJECTORS, true);
            for (String config : configs()) Mixins.addConfiguration(config);
            transformer = ((MixinHostService) MixinService.getService()).transformer();
        }
        return transformer;
    }

    /** The mixin configs the mods declare, as Forge reads them: their jars' MixinConfigs, and mods.toml's [[mixins]]. */
    private Set<String> configs() {
        Set<String> configs = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(getResources("META-INF/MANIFEST.MF")))
                try (InputStream in = url.openStream()) {
                    String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (names != null) for (String name : names.split(",")) configs.add(name.strip());
                }
            for (URL url : Collections.list(getResources("META-INF/mods.toml")))
                try (InputStream in = url.openStream()) {
                    Matcher m = MIXINS.matcher(new String(in.readAllBytes(), UTF_8));
                    while (m.find()) configs.add(m.group(1));
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    /** A class from a directory of the class path (the mod's, the stand-in's, the tests') is defined here, mixed. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                // Classes found in jars (a non-file URL) go to the parent without mixins, while
                // Forge applies mixins to mod jars as well.
                if (url == null || !"file".equals(url.getProtocol()) || name.startsWith(OWN)) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transformer().transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
