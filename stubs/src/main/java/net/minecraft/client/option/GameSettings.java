package net.minecraft.client.option;

import net.fabricmc.loader.Loader;
import net.minecraft.client.option.enums.RenderScale;
import net.minecraft.core.lang.I18n;

import turniplabs.halplibe.util.OptionsInitEntrypoint;

/**
 * Stand-in for the game's settings: holds the options, and lets the options library's
 * entrypoints add theirs when created.
 */
public class GameSettings {
	public final Option<RenderScale> renderScale = new Option<>(this, "options.renderScale", RenderScale.PERCENT_100);

	public GameSettings() {
		Loader.getEntrypoints("initOptions", OptionsInitEntrypoint.class).forEach(entrypoint -> entrypoint.initOptions(this));
	}

	/**
	 * Called whenever an option's value changes; the game would save its options here.
	 */
	public void optionChanged(Option<?> option) {
	}

	/**
	 * The text an options page shows for the option's value.
	 */
	public String getDisplayString(Option<?> option) {
		I18n i18n = I18n.getInstance();
		if (option instanceof OptionBoolean)
			return i18n.translateKey((Boolean) option.value ? "options.on" : "options.off");
		return String.valueOf(option.value);
	}
}
