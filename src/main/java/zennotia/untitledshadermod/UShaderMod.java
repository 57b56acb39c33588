/*
 * Sets up the mod's options and turns their values into cached numbers and a 1D float texture for
 * the post shader. It also splices extra GLSL into that shader's fragment source. initOptions
 * creates the options, and afterClientStart adds them to an options page and fills the caches.
 * GameSettingsMixin refills the caches through setupToneMap and setupBayer whenever a matching
 * option changes. beforeClientStart parses a GLSL resource once and registers injectPostMod under
 * "fragment/post", which ShaderMixin looks up while shaders compile. ShadersRendererMixin reads
 * the options and caches each frame to set the post shader's uniforms.
 */
package zennotia.untitledshadermod;

import zennotia.untitledshadermod.utils.Bayer;
import zennotia.untitledshadermod.utils.ShaderInject;
import zennotia.untitledshadermod.utils.ShaderParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.ToggleableOptionComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionRange;
import net.minecraft.core.item.Items;
import net.minecraft.core.lang.I18n;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import turniplabs.halplibe.util.ClientStartEntrypoint;
import turniplabs.halplibe.util.OptionsInitEntrypoint;

public class UShaderMod implements ModInitializer, ClientStartEntrypoint, OptionsInitEntrypoint {
	public static final String MOD_ID = "untitledshadermod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	// Standard Options
	public static OptionBoolean toneMapping;
	public static OptionBoolean dithering;

	// Tonemapping and dithering
	public static OptionRange redBits, greenBits, blueBits;
	public static OptionRange bayerMatrix;
	public static OptionRange bayerBrightness;

	// Falloff
	public static OptionRange toneMapFalloff, toneMapFalloffStart, toneMapFalloffEnd;
	public static OptionRange ditherFalloff, ditherFalloffStart, ditherFalloffEnd;
	public static OptionRange falloffType;
	public static OptionRange pixelSize;
	public static OptionBoolean adaptiveBrightness;

	// Cache
	public static int bayerSizeCache;
    /**
     * Holds the option value divided by 100, so 150 gives 1.5; it is set in afterClientStart and
     * again whenever bayerBrightness changes.
     */
    public static float bayerBrightnessCache;
	public static float bayerMaxCache;
	/**
	 * Holds the red, green and blue quantization steps in that order, filled by setupToneMap and
	 * uploaded as the vec3 uniform step.
	 */
	public static float[] stepCache = new float[3];

	// Bayer Pattern Filtering

	public static int texMatrix = -1;
	public static float bayerTexMiddle = 0.0f;
	/**
	 * Holds one over the cell count of the matrix, so a 4x4 matrix gives 1/16 here and 1/32 in
	 * bayerTexMiddle; both are rebuilt with the texture.
	 */
	public static float bayerTexOffset = 0.0f;

	/**
	 * Display keys indexed by the falloff option value through translateFrom; the first entry is
	 * used as is, without the prefix that key adds.
	 */
	public static final String[] FALLOFF_STRING = { "options.off", key("key.normal"), key("key.inverted") };
	public static final String[] FALLOFF_TYPE_STRING = { key("key.spherical"), key("key.linear") };
	public static final String ERROR_KEY = "key.error";
	// Language Keys
	private static final String KEY_PREFIX = "untitledshadermod.key.";
	@Override
	public void onInitialize() {
		LOGGER.info("Untitled Shader Mod initialized.");
	}

	/**
	 * Prefixes MOD_ID and a dot, so "option.dithering" becomes
	 * "untitledshadermod.option.dithering".
	 */
	@NotNull
	private static String key(@NotNull final String string) {
		return MOD_ID + '.' + string;
	}

	/**
	 * Looks up KEY_PREFIX plus the bare name, so "automatic" is read from
	 * "untitledshadermod.key.automatic".
	 */
	@NotNull
	public static String translateKey(@NotNull final String string) {
		return I18n.getInstance().translateKey(KEY_PREFIX + string);
	}

	/**
	 * Turns each channel's bit count into the gap between adjacent levels: 3 bits gives 8 levels
	 * and a step of 1/7.
	 */
	public static void setupToneMap() {
		float nRed = (float) Math.pow(2, redBits.value);
		float nGreen = (float) Math.pow(2, greenBits.value);
		float nBlue = (float) Math.pow(2, blueBits.value);

		// A count of 0 gives a single level, and the step becomes 0 instead of dividing by zero.
		stepCache[0] = nRed <= 1.0f ? 0.0f : 1.0f / (nRed - 1.0f);
		stepCache[1] = nGreen <= 1.0f ? 0.0f : 1.0f / (nGreen - 1.0f);
		stepCache[2] = nBlue <= 1.0f ? 0.0f : 1.0f / (nBlue - 1.0f);
	}

	/**
	 * Rebuilds the Bayer texture and its derived numbers from bayerMatrix; it issues GL calls and
	 * is called from afterClientStart and GameSettingsMixin.
	 */
	public static void setupBayer() {
		float[] bayerArray = Bayer.gen1DBayerF(bayerMatrix.value);
		bayerMaxCache = 0.0f;
		for (float value : bayerArray) bayerMaxCache = Math.max(bayerMaxCache, value);

		// The matrix side is 2^(value+1), so a value of 1 gives 4 and a value of 2 gives 8.
		bayerSizeCache = (int) Math.pow(2, bayerMatrix.value + 1);

		bayerTexOffset = 1.0f / (bayerSizeCache * bayerSizeCache);
		bayerTexMiddle = bayerTexOffset / 2.0f;

		// texMatrix is -1 until the first call; later calls delete the previous texture so that
		// each rebuild leaves a single one.
		if (texMatrix != -1)
			GL11.glDeleteTextures(texMatrix);

		texMatrix = GL11.glGenTextures();

		GL11.glBindTexture(GL11.GL_TEXTURE_1D, texMatrix);

		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);

		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST); // No Mipmap
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST); // No interpolation when magnified

		// Each float becomes one texel, uploaded as the red channel of a 32-bit float texture.
		GL11.glTexImage1D(GL11.GL_TEXTURE_1D, 0, GL30.GL_RGB32F, bayerArray.length, 0, GL11.GL_RED, GL11.GL_FLOAT, bayerArray);
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, 0);

	}

	/**
	 * Creates every option object; these must exist before afterClientStart builds the page and
	 * before the mixins compare options against them.
	 */
	@Override
	public void initOptions(@NotNull final GameSettings settings) {
		toneMapping = new OptionBoolean(settings, key("option.tone_mapping"), true);
		redBits = new OptionRange(settings, key("option.red_bits"), 3, 9);
		greenBits = new OptionRange(settings, key("option.green_bits"), 2, 9);
		blueBits = new OptionRange(settings, key("option.blue_bits"), 3, 9);

		toneMapFalloff = new OptionRange(settings, key("option.tone_map.falloff"), 0, 3);
		toneMapFalloffStart = new OptionRange(settings, key("option.tone_map.falloff_start"), 0, 512);
		toneMapFalloffEnd = new OptionRange(settings, key("option.tone_map.falloff_end"), 32, 512);

		dithering = new OptionBoolean(settings, key("option.dithering"), true);
		bayerMatrix = new OptionRange(settings, key("option.bayer_matrix"), 3, 4);
		bayerBrightness = new OptionRange(settings, key("option.bayer_brightness"), 100, 201);
        adaptiveBrightness = new OptionBoolean(settings, key("option.adaptive_brightness"), true);

		ditherFalloff = new OptionRange(settings, key("option.dither.falloff"), 0, 3);
		ditherFalloffStart = new OptionRange(settings, key("option.dither.falloff_start"), 0, 512);
		ditherFalloffEnd = new OptionRange(settings, key("option.dither.falloff_end"), 32, 512);

		falloffType = new OptionRange(settings, key("option.falloff_type"), 0, 2);
		pixelSize = new OptionRange(settings, key("option.pixel_size"), 0, 4);
	}

	@Override
	public void afterClientStart() {
		//noinspection unchecked
		OptionsPages.register(new OptionsPage(key("options"), Items.PAINTBRUSH.getDefaultStack()))
			.withComponent(new OptionsCategory(key("options.category.common"))
				.withComponent(new ToggleableOptionComponent(falloffType))
			).withComponent(new OptionsCategory(key("options.category.tone_map"))
				.withComponent(new BooleanOptionComponent(toneMapping))
				.withComponent(new ToggleableOptionComponent(redBits))
				.withComponent(new ToggleableOptionComponent(greenBits))
				.withComponent(new ToggleableOptionComponent(blueBits))
				.withComponent(new ToggleableOptionComponent(toneMapFalloff))
				.withComponent(new ToggleableOptionComponent(toneMapFalloffStart))
				.withComponent(new ToggleableOptionComponent(toneMapFalloffEnd))
			).withComponent(new OptionsCategory(key("options.category.dither"))
				.withComponent(new BooleanOptionComponent(dithering))
				.withComponent(new ToggleableOptionComponent(bayerMatrix))
                .withComponent(new ToggleableOptionComponent(bayerBrightness))
                .withComponent(new BooleanOptionComponent(adaptiveBrightness))
                .withComponent(new ToggleableOptionComponent(pixelSize))
				.withComponent(new ToggleableOptionComponent(ditherFalloff))
				.withComponent(new ToggleableOptionComponent(ditherFalloffStart))
				.withComponent(new ToggleableOptionComponent(ditherFalloffEnd))
			);

		// Fills the caches from the current option values; later changes reach them through
		// GameSettingsMixin.
		setupBayer();
		setupToneMap();
        bayerBrightnessCache = bayerBrightness.value / 100.0f;

	}

	/**
	 * Reads a classpath resource into lines using the platform default charset. A missing resource
	 * gives an empty list, as does an IOException raised while opening or closing the streams.
	 */
	@NotNull
	public static List<String> readLinesResource(@NotNull final String path) {
		List<String> list = new ArrayList<>();

		try(InputStream inStream = UShaderMod.class.getResourceAsStream(path)) {
			if(inStream == null) return list;

			// Read all lines of the resource
			try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(inStream))) {
				list = bufReader.lines().collect(Collectors.toList());
			}
		} catch (IOException ignored) {}

		return list;
	}

	/**
	 * Parses the injected GLSL once; the lambda keeps that parser and passes it to injectPostMod
	 * on every compile under the "fragment/post" key, the key ShaderMixin builds from "fragment/"
	 * plus the shader name.
	 */
	@Override
	public void beforeClientStart() {
		// Grab project tonemap source and parse it to being used
		final List<String> list = readLinesResource(String.format("/assets/%s/shaders/tonemap_inject_new.glsl", MOD_ID));
		final String src = String.join("\n", list);

		final ShaderParser parser = new ShaderParser();
		parser.findFunctions(src);

		ShaderInject.register("fragment/post", (n,s) -> injectPostMod(n, s, parser));
	}

	/**
	 * Splices the parsed globals and functions into the fragment source, then pastes main's body
	 * near the gl_FragColor line. Inserted lines shift every later index, so each later insertion
	 * index adds the count of lines placed before it.
	 */
	@NotNull
	public static String injectPostMod(
		@NotNull final String shaderName,
		@NotNull final String fSource,
		@NotNull final ShaderParser parser
	) {
		List<String> lines = new ArrayList<>(Arrays.asList(fSource.split("\n")));
		List<String> globals = new ArrayList<>(parser.globals);

		final ShaderParser sourceParser = new ShaderParser();
		sourceParser.findFunctions(fSource);

		// Drops globals that the target source already declares, compared with surrounding
		// whitespace stripped; walking backwards keeps remove(i) from skipping the entry after it.
		for (int i = globals.size() - 1; i >= 0; i--) {
			for (String global : sourceParser.globals) {
				if (StringUtils.strip(global).equals(StringUtils.strip(globals.get(i)))) {
					globals.remove(i);
					break;
				}
			}
		}

		int targetLine = -1;
		int mainLine = -1;
		int versionLine = -1;

		// Each marker keeps the last line that contains it; -1 means the marker never appears.
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).contains("gl_FragColor"))
				targetLine = i;

			if (lines.get(i).contains("void main"))
				mainLine = i;

			if (lines.get(i).contains("#version"))
				versionLine = i;
		}

		// Every global is inserted at versionLine + 1, so the globals end up in reverse order just
		// below the #version line.
		if (versionLine != -1) { // We have a version line
			for (String global : globals)
				lines.add(versionLine + 1, global);
		}

		String main = null;

		if (mainLine != -1) { // We have a main line
			// main's text is held back and not copied; each other function goes in at the same
			// index, so the functions land in reverse order.
			for (String func : parser.functions) {
				if (func.contains("void main")) {
					main = func;
					continue;
				}

				lines.add(mainLine + globals.size(), func);
			}
		}

		// Only main's body, taken by ShaderParser.extractFunctionBody, is inserted, and the index
		// adds globals.size() and parser.functions.size(). Without both a gl_FragColor line and a
		// parsed main, nothing is added.
		if (targetLine != -1 && main != null) // We have a target line in main
			lines.add(targetLine + globals.size() + parser.functions.size(), ShaderParser.extractFunctionBody(main));

		return String.join("\n", lines);
	}

	/**
	 * Translates keyArray[index] as a full key; an index outside the array, such as 3 for
	 * FALLOFF_STRING, falls back to the error key instead of throwing.
	 */
	@NotNull
	public static String translateFrom(@NotNull final String[] keyArray, final int index) {
		if(index < 0 || index >= keyArray.length) return I18n.getInstance().translateKey(key(ERROR_KEY));
		return I18n.getInstance().translateKey(keyArray[index]);
	}
}
