package net.minecraft.core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.fabricmc.loader.Loader;

/**
 * Stand-in for the game's translations: the game's lang file and each loaded mod's
 * assets/&lt;modid&gt;/lang/en_US.lang, as key=value lines.
 */
public final class I18n {
	private static I18n instance;
	private final Properties translations = new Properties();

	private I18n() {
		load("/lang/en_US.lang");
		for (String modId : Loader.MOD_IDS)
			load("/assets/" + modId + "/lang/en_US.lang");
	}

	public static I18n getInstance() {
		if (instance == null)
			instance = new I18n();
		return instance;
	}

	private void load(String path) {
		try (InputStream in = I18n.class.getResourceAsStream(path)) {
			if (in != null)
				translations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The key itself when no lang file holds it.
	 */
	public String translateKey(String key) {
		return translations.getProperty(key, key);
	}
}
