// Stand-in for Minecraft 1.20.1 (the host): a translation key with arguments (TranslatableContents); its text is the key's
// English text, from each mod's assets/*/lang/en_us.json on the class path, with %s and %1$s filled in by the arguments,
// or the key itself where no file has it, written from the mod's callers.
package net.minecraft.network.chat.contents;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Has no equals or hashCode here, so two contents with the same key and arguments are unequal,
 * while Minecraft compares key, fallback and arguments.
 */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    public String m_237508_() { return key; }
    public Object[] args() { return args; }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }

    // As the game's decompose: %s takes the next argument, %1$s the one it names, %% is a percent sign.
    @Override public String text() {
        // Always uses the English texts and has no fallback text, while Minecraft uses the
        // selected language and the fallback.
        String format = language().get(key);
        if (format == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0, at = 0;
        while (m.find()) {
            out.append(format, at, m.start());
            at = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            // Throws here, while Minecraft catches its format error and shows the whole
            // unformatted text.
            if (!m.group(2).equals("s")) throw new IllegalArgumentException("Unsupported format: '" + m.group() + "' in " + key);
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index past the arguments adds nothing here, while Minecraft falls back to the
            // whole unformatted text.
            if (index < args.length) out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(format.substring(at)).toString();
    }

    // The English texts of every assets/NAMESPACE/lang/en_us.json on the class path, read once.
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> texts = new HashMap<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                Path assets;
                if (uri.getScheme().equals("jar")) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        jar = FileSystems.getFileSystem(uri);
                    }
                    assets = jar.getPath("assets");
                } else {
                    assets = Path.of(uri);
                }
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(assets)) {
                    namespaces = list.toList();
                }
                for (Path ns : namespaces) {
                    Path file = ns.resolve("lang").resolve("en_us.json");
                    if (!Files.isRegularFile(file)) continue;
                    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet())
                            texts.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("The language files couldn't be read", e);
        }
        language = texts;
        return texts;
    }
}
