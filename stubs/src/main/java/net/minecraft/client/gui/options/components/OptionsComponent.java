package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.Option;

/**
 * Stand-in for the game's options page entry: one option, changed by a click.
 */
public abstract class OptionsComponent {
	public final Option<?> option;

	protected OptionsComponent(Option<?> option) {
		this.option = option;
	}

	/**
	 * What a click does.
	 */
	public abstract void toggle();
}
