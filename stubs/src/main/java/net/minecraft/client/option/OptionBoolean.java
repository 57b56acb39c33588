package net.minecraft.client.option;

/**
 * Stand-in for the game's on/off option.
 */
public class OptionBoolean extends Option<Boolean> {
	public OptionBoolean(GameSettings gameSettings, String name, boolean value) {
		super(gameSettings, name, value);
	}
}
