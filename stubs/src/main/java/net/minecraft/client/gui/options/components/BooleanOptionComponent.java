package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionBoolean;

/**
 * Stand-in for the game's on/off button: a click flips the option.
 */
public class BooleanOptionComponent extends OptionsComponent {
	private final OptionBoolean booleanOption;

	public BooleanOptionComponent(OptionBoolean option) {
		super(option);
		booleanOption = option;
	}

	@Override
	public void toggle() {
		booleanOption.set(!booleanOption.value);
	}
}
