package turniplabs.halplibe.util;

import net.minecraft.client.option.GameSettings;

/**
 * Stand-in for the options library's entrypoint: called with the game's settings when they are
 * created, so that a mod can add its options.
 */
public interface OptionsInitEntrypoint {
	void initOptions(GameSettings settings);
}
