package net.minecraft.core.item;

/**
 * Stand-in for the game's item.
 */
public class Item {
	public ItemStack getDefaultStack() {
		return new ItemStack(this);
	}
}
