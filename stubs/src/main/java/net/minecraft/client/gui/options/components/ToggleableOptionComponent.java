package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionRange;

/**
 * Stand-in for the game's stepping button: a click moves the option to its next value, wrapping
 * around after the last.
 */
public class ToggleableOptionComponent extends OptionsComponent {
	private final OptionRange rangeOption;

	public ToggleableOptionComponent(OptionRange option) {
		super(option);
		rangeOption = option;
	}

	@Override
	public void toggle() {
		rangeOption.set((rangeOption.value + 1) % rangeOption.range);
	}
}
