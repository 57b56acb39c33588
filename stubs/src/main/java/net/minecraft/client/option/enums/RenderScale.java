package net.minecraft.client.option.enums;

/**
 * Stand-in for the game's render scales: the world is rendered at scale times the window size.
 */
public enum RenderScale {
	PERCENT_25(0.25, false),
	PERCENT_50(0.5, false),
	PERCENT_75(0.75, true),
	PERCENT_100(1.0, false),
	PERCENT_150(1.5, true),
	PERCENT_200(2.0, false);

	public final double scale;
	public final boolean useLinearFiltering;

	RenderScale(double scale, boolean useLinearFiltering) {
		this.scale = scale;
		this.useLinearFiltering = useLinearFiltering;
	}
}
