package net.minecraft.client.option;

/**
 * Stand-in for the game's option: a value under a translation key, reported to the settings
 * whenever it changes.
 */
public class Option<T> {
	protected final GameSettings gameSettings;
	public final String name;
	public T value;

	public Option(GameSettings gameSettings, String name, T value) {
		this.gameSettings = gameSettings;
		this.name = name;
		this.value = value;
	}

	public void set(T value) {
		this.value = value;
		gameSettings.optionChanged(this);
	}
}
