package com.veldeno.eternity.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 39: the host applies no mixins, so this checks that the mod declares every one of its mixins to the loader. */
class MixinConfigTest {

	private static String resource(String name) throws IOException {
		try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(name)) {
			assertNotNull(in, name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static List<String> names(JsonObject config, String side) {
		List<String> names = new ArrayList<>();
		JsonArray array = config.getAsJsonArray(side);
		if (array != null) array.forEach(e -> names.add(e.getAsString()));
		return names;
	}

	@Test
	void theModDeclaresItsMixinConfigAndItListsEveryMixinOnTheRightSide() throws IOException, URISyntaxException {
		assertTrue(resource("META-INF/mods.toml").replaceAll("\\s", "").contains("[[mixins]]config=\"eternity.mixins.json\""));
		JsonObject config = JsonParser.parseString(resource("eternity.mixins.json")).getAsJsonObject();
		assertEquals("com.veldeno.eternity.mixin", config.get("package").getAsString());
		resource(config.get("refmap").getAsString());
		List<String> common = names(config, "mixins");
		List<String> client = names(config, "client");

		// The config's package holds mixins only (the loader refuses to load its classes any other way).
		Path root = Path.of(com.veldeno.eternity.Eternity.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolve("com/veldeno/eternity/mixin");
		List<String> found = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
				if (!name.endsWith(".class") || name.contains("$")) continue;
				name = name.substring(0, name.length() - ".class".length());
				found.add(name);
			}
		}
		assertEquals(found.size(), common.size() + client.size(), "listed once each: " + found);
		for (String name : found) {
			assertTrue(common.contains(name) != client.contains(name), name + " is listed on exactly one side");
			// Client-only targets (the game window, Palladium's screens, the promo camera) must not load on a server.
			if (name.startsWith("client.") || name.startsWith("tickrate.") || name.contains("Screen") || name.contains("Tab"))
				assertTrue(client.contains(name), name + " belongs to the client list");
		}
	}
}
