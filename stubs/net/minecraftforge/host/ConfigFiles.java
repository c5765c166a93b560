// Stand-in for Forge 1.20.1 (the host example's config loading): reads each registered config from its TOML file
// with night-config, as Forge's config tracker does: the defaults are written when the file is missing, a value
// that is missing or breaks its check is set back to its default and the file saved, then ModConfigEvent.Loading.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * The game directory is {@code run/}, as in Forge's development runs ({@code -Dhost.gameDir=DIR} moves it; the tests
 * use one under {@code target/}). Client and common configs lie in its {@code config/}, server configs in the
 * world's {@code serverconfig/}.
 */
public final class ConfigFiles {
    public static final Path GAME_DIR = Path.of(System.getProperty("host.gameDir", "run"));
    public static final Path CONFIG_DIR = GAME_DIR.resolve("config");
    public static final Path SERVER_CONFIG_DIR = GAME_DIR.resolve("saves").resolve("world").resolve("serverconfig");

    private ConfigFiles() {
    }

    /** Loads every config of one type from its file in the directory, then announces it on the mod bus. */
    public static void load(IEventBus modBus, ModConfig.Type type, Path dir) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != type) continue;
            Path file = dir.resolve(config.getFileName());
            boolean missing = !Files.exists(file);
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // No autoreload or file watch is set up, so edits made while the game runs are not
            // read and no ModConfigEvent.Reloading follows, unlike Forge, which watches each
            // config file.
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
            data.load();
            if (!config.getSpec().isCorrect(data)) {
                config.getSpec().correct(data, (path, was, now) -> {
                    if (!missing) System.out.println("[host] config " + file + ": " + String.join(".", path)
                            + (was == null ? " is missing" : " = " + was + " is not allowed") + ", set back to its default " + now);
                });
                data.save();
                if (missing) System.out.println("[host] config " + file + ": written with the defaults");
            }
            config.getSpec().setConfig(data);
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }
}
