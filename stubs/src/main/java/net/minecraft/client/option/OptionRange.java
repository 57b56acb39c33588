package net.minecraft.client.option;

/**
 * Stand-in for the game's option holding 0 to range - 1.
 */
public class OptionRange extends Option<Integer> {
	public final int range;

	public OptionRange(GameSettings gameSettings, String name, int value, int range) {
		super(gameSettings, name, value);
		this.range = range;
	}
}
