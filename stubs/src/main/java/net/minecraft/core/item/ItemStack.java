package net.minecraft.core.item;

/**
 * Stand-in for the game's item stack, here only an options page's icon.
 */
public class ItemStack {
	public final Item item;

	public ItemStack(Item item) {
		this.item = item;
	}
}
