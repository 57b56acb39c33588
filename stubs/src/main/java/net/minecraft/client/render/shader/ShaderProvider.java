package net.minecraft.client.render.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's shader folder: gives a shader file's text by name.
 */
public class ShaderProvider {
	private final String folder;

	public ShaderProvider(String folder) {
		this.folder = folder;
	}

	public String getSource(String name) {
		try (InputStream in = ShaderProvider.class.getResourceAsStream(folder + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
