// Stand-in for Forge 1.20.1 (the host example's mod scan): finds the mod the way FML does, from its
// META-INF/mods.toml and the annotations in its class files (@Mod, @Mod.EventBusSubscriber), read with ASM.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

/** What FML learns about the mod before constructing it: where it lies, its ids, its @Mod class and its subscribers. */
final class ModScan {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /**
     * Only double-quoted modId lines are matched. FML parses mods.toml as TOML, which also allows
     * single-quoted strings.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    /** A class annotated @Mod.EventBusSubscriber: its bus and the sides it is for (Forge's defaults when unset). */
    record Subscriber(String className, String modId, Mod.EventBusSubscriber.Bus bus, Set<Dist> dists) {
    }

    /** The roots holding the mod's classes and resources (a directory, or a jar's root). */
    final List<Path> roots = new ArrayList<>();
    /** Mod ids from mods.toml; empty when the mod ships none, and then every @Mod class found is the mod. */
    final Set<String> modIds = new LinkedHashSet<>();
    final List<String> modClasses = new ArrayList<>();
    final List<Subscriber> subscribers = new ArrayList<>();

    static ModScan scan(ClassLoader loader) throws IOException, URISyntaxException {
        ModScan scan = new ModScan();
        for (URL url : java.util.Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path toml = path(url);
            scan.roots.add(toml.getParent().getParent());
            Matcher m = MOD_ID.matcher(Files.readString(toml));
            while (m.find()) scan.modIds.add(m.group(1));
        }
        // Without mods.toml the mod's classes lie beside the host's own (one output directory).
        if (scan.roots.isEmpty())
            scan.roots.add(path(HostExample.class.getProtectionDomain().getCodeSource().getLocation()));
        for (Path root : scan.roots)
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                    try (InputStream in = Files.newInputStream(file)) {
                        scan.read(new ClassReader(in));
                    }
            }
        return scan;
    }

    /** A resource's path: in a directory, or inside a jar (opened as a file system). */
    private static Path path(URL url) throws IOException, URISyntaxException {
        String s = url.toString();
        int bang = s.indexOf("!/");
        Path file = Path.of(new URL(bang < 0 ? s : s.substring(4, bang)).toURI());
        if (bang < 0 && !file.toString().endsWith(".jar")) return file;
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(file, (ClassLoader) null);
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(URI.create("jar:" + file.toUri()));
        }
        return fs.getPath(bang < 0 ? "/" : s.substring(bang + 1));
    }

    private void read(ClassReader reader) {
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (MOD.equals(desc)) return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if ("value".equals(key) && (modIds.isEmpty() || modIds.contains(value))) modClasses.add(name);
                    }
                };
                if (!SUBSCRIBER.equals(desc)) return null;
                String[] modId = {""};
                Mod.EventBusSubscriber.Bus[] bus = {Mod.EventBusSubscriber.Bus.FORGE};
                Set<Dist> dists = EnumSet.noneOf(Dist.class);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if ("modid".equals(key)) modId[0] = (String) value;
                    }

                    @Override
                    public void visitEnum(String key, String enumDesc, String value) {
                        if ("bus".equals(key)) bus[0] = Mod.EventBusSubscriber.Bus.valueOf(value);
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        return !"value".equals(key) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String k, String enumDesc, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (!modId[0].isEmpty() && !modIds.isEmpty() && !modIds.contains(modId[0])) return;
                        subscribers.add(new Subscriber(name, modId[0], bus[0], dists.isEmpty() ? EnumSet.allOf(Dist.class) : dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
