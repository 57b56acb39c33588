/*
 * Starts one shared client once and checks the mod against it: that its initializer and mixins
 * run, that its options page and caches follow the settings, and that the post shader keeps the
 * uniforms the mod adds. Frames are then rendered and read back to check that colours are
 * quantized, dithered and faded by distance, and that the framebuffer has the right size. Tests
 * change the static options of UShaderMod and put them back in finally blocks, since every later
 * test reads the same values.
 */
package zennotia.untitledshadermod;

import zennotia.untitledshadermod.utils.ShaderInject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.OptionsComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.Option;
import net.minecraft.client.option.enums.RenderScale;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.shader.Shader;
import net.minecraft.client.render.shader.ShaderProvider;
import net.minecraft.client.render.shader.ShadersRenderer;
import net.minecraft.core.lang.I18n;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;
import static zennotia.untitledshadermod.UShaderMod.*;

/**
 * One test a job of ../shared/JOBS.md, through the stand-in game with the mixins applied, and the
 * rules of the rendered effect.
 */
class JobsTest {
	/**
	 * Odd sizes: a row of 1001 RGB pixels is 3003 bytes, not a multiple of four, which frame()
	 * allows for, and the render scale test expects 1002 by 602 from them at 50%.
	 */
	private static final int WIDTH = 1001;
	private static final int HEIGHT = 601;
	private static Minecraft mc;

	@BeforeAll
	static void startGame() {
		mc = new Minecraft(WIDTH, HEIGHT);
		// Runs the beforeClientStart entrypoints, opens the window and builds the settings and
		// renderers, so every test below finds the options and the compiled shader ready.
		mc.startGame();
	}

	@Test
	void modLoadsWithAllItsMixins() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The mod reports its start on standard error, so that stream is captured while a client
		// is made; the finally puts the real stream back even if the constructor throws.
		System.setErr(new PrintStream(log, true));
		try {
			// The constructor alone runs the main entrypoints, as new instances each time, without
			// opening a window, so the initializer runs a second time here.
			new Minecraft(1, 1);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Untitled Shader Mod initialized."), log::toString);

		Set<String> applied = new HashSet<>();
		for (Class<?> target : List.of(GameSettings.class, Shader.class, ShadersRenderer.class, WorldRenderer.class)) {
			// Mixin marks each method it merges into a target with MixinMerged naming the mixin
			// class; collecting those names over the four targets shows that every expected mixin
			// applied at least one member there and that no other mixin touched these classes.
			for (Method method : target.getDeclaredMethods()) {
				if (method.isAnnotationPresent(MixinMerged.class))
					applied.add(method.getAnnotation(MixinMerged.class).mixin().replace("zennotia.untitledshadermod.mixin.", ""));
			}
		}
		assertEquals(Set.of("GameSettingsMixin", "ShaderMixin", "ShadersRendererAccessor", "ShadersRendererMixin", "WorldRendererAccessor"), applied);
	}

	@Test
	void optionsShowOnTheirOwnPage() {
		// The mod's page is taken to be the first one registered.
		OptionsPage page = OptionsPages.PAGES.get(0);
		I18n i18n = I18n.getInstance();
		assertEquals("Shader Effect", i18n.translateKey(page.key));
		assertEquals(List.of("Common", "Tone Map", "Dither"), page.categories.stream().map(category -> i18n.translateKey(category.key)).toList());
		assertEquals(List.of(
			List.of(falloffType),
			List.of(toneMapping, redBits, greenBits, blueBits, toneMapFalloff, toneMapFalloffStart, toneMapFalloffEnd),
			List.of(dithering, bayerMatrix, bayerBrightness, adaptiveBrightness, pixelSize, ditherFalloff, ditherFalloffStart, ditherFalloffEnd)
		), page.categories.stream().map(category -> category.components.stream().map(component -> component.option).toList()).toList());
		List<Option<?>> options = page.categories.stream().flatMap(category -> category.components.stream()).<Option<?>>map(component -> component.option).toList();
		// Defaults in page order, sixteen options: 3, 2 and 3 are the red, green and blue bits
		// that quantized() checks, and bayerMatrix 3 is the 16x16 matrix.
		assertEquals(List.of(0, true, 3, 2, 3, 0, 0, 32, true, 3, 100, true, 0, 0, 0, 32), options.stream().map(option -> option.value).toList());
		// An option whose translation equals its key counts as untranslated.
		assertTrue(options.stream().noneMatch(option -> i18n.translateKey(option.name).equals(option.name)));

		GameSettings settings = mc.gameSettings;
		// GameSettings as shown gives only On or Off or the bare number, so texts such as 16x16
		// for bayerMatrix 3 show the mixin at work.
		assertEquals(List.of("16x16", "Off", "Spherical", "Automatic", "100%", "On"), List.of(bayerMatrix, toneMapFalloff, falloffType, pixelSize, bayerBrightness, dithering).stream().map(settings::getDisplayString).toList());
		try {
			// Values go straight into the fields, skipping set() and so optionChanged, which
			// leaves the caches alone while only the texts are checked; toneMapFalloff 3 has no
			// name and shows as Error.
			ditherFalloff.value = 2;
			toneMapFalloff.value = 3;
			falloffType.value = 1;
			pixelSize.value = 3;
			assertEquals(List.of("Inverted", "Error", "Linear", "4"), List.of(ditherFalloff, toneMapFalloff, falloffType, pixelSize).stream().map(settings::getDisplayString).toList());
		} finally {
			// All four default to 0, as the list of defaults above shows.
			ditherFalloff.value = toneMapFalloff.value = falloffType.value = pixelSize.value = 0;
		}
	}

	@Test
	void changingAnOptionRebuildsWhatTheRendererReads() {
		// Clicks are simulated through each option's component, whose toggle() calls set() and so
		// reaches optionChanged, the path a click on the page takes.
		Map<Option<?>, OptionsComponent> components = new HashMap<>();
		for (OptionsCategory category : OptionsPages.PAGES.get(0).categories)
			category.components.forEach(component -> components.put(component.option, component));

		// Three red bits give 2^3 - 1 = 7 steps, so the step is 1/7.
		assertEquals(1 / 7f, stepCache[0], 1e-6);
		// A range option wraps to 0 after its last value, so clicking until 0 reaches the zero-bit
		// case.
		while (redBits.value != 0)
			components.get(redBits).toggle();
		assertEquals(0, stepCache[0]);
		redBits.set(3);

		// For the 16x16 matrix, 256 cells give an offset of 1/256 and half of it as the middle,
		// and 255 is the highest rank gen1DBayerF makes.
		assertEquals(List.of(16, 1 / 256f, 1 / 512f, 255f), List.of(bayerSizeCache, bayerTexOffset, bayerTexMiddle, bayerMaxCache));
		// One click from 3 wraps to 0, the 2x2 matrix: 4 cells, so 1/4, 1/8 and a highest rank of
		// 3.
		components.get(bayerMatrix).toggle();
		assertEquals(List.of(2, 1 / 4f, 1 / 8f, 3f), List.of(bayerSizeCache, bayerTexOffset, bayerTexMiddle, bayerMaxCache));
		bayerMatrix.set(3);

		while (bayerBrightness.value != 150)
			components.get(bayerBrightness).toggle();
		// The cache is the percentage over 100, so 150 gives 1.5.
		assertEquals(1.5f, bayerBrightnessCache);
		bayerBrightness.set(100);
	}

	@Test
	void postShaderIsRewritten() {
		// A name that is not an active uniform of the linked program gets location -1, so each
		// name below must be declared and also used by the rewritten shader.
		Shader post = new Shader().compile(new ShaderProvider("/shaders/"), "post");
		for (String uniform : "texMatrix tonemap dither step projectionInverse screen farPlane falloffTone falloffDither falloffType bayerTexMidOffset bayerSize bayerMax bayerBrightness pixelSize adaptiveBrightness".split(" "))
			assertNotEquals(-1, post.getUniform(uniform), uniform);
	}

	@Test
	void aMutationThatDoesNotCompileLeavesTheSource() {
		String source = "#version 120\nvoid main() {\n\tgl_FragColor = vec4(1.0);\n}";
		// With no mutation registered for the name, the very same string object comes back.
		assertSame(source, ShaderInject.mutateSource("fragment/unregistered", source));
		ShaderInject.register("fragment/broken", (name, text) -> text + "\nnot glsl");
		// Appending text that is not GLSL makes the result fail to compile, and the original
		// source object is returned instead.
		assertSame(source, ShaderInject.mutateSource("fragment/broken", source));
	}

	@Test
	void eachFrameShowsTheEffect() {
		dithering.set(false);
		try {
			ByteBuffer frame = frame();
			assertTrue(quantized(frame));
			// Row 0 is the bottom row, and the scene's colour runs black to white across it, so
			// with dithering off the red channel takes exactly the 2^3 = 8 levels of three bits.
			assertEquals(8, IntStream.range(0, WIDTH).map(x -> pixel(frame, x, 0, 0)).distinct().count());
		} finally {
			dithering.set(true);
		}
	}

	@Test
	void ditheringLaysTheBayerPatternOverTheSteps() {
		adaptiveBrightness.set(false);
		try {
			ByteBuffer frame = frame();
			assertTrue(quantized(frame));
			boolean varies = false;
			// With the 16x16 matrix every red value repeats 16 rows up, while some neighbouring
			// rows differ, so a pattern is laid down rather than a flat colour.
			for (int y = 0; y + 16 < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					assertEquals(pixel(frame, x, y, 0), pixel(frame, x, y + 16, 0));
					varies |= pixel(frame, x, y, 0) != pixel(frame, x, y + 1, 0);
				}
			}
			assertTrue(varies);
		} finally {
			adaptiveBrightness.set(true);
		}
	}

	@Test
	void aFalloffLeavesPixelsPastItsEndUntouched() {
		dithering.set(false);
		toneMapping.set(false);
		// Reference frame with neither effect.
		ByteBuffer scene = frame();
		toneMapping.set(true);
		toneMapFalloffStart.set(16);
		try {
			// Frame rows run bottom first, and the scene's distance grows from about 1 at the top
			// to about 1 + 256 / 2 = 129 at the bottom, so row 0 lies past the falloff end of 32
			// and row HEIGHT - 1 before its start of 16.
			toneMapFalloff.set(1);
			ByteBuffer normal = frame();
			toneMapFalloff.set(2);
			ByteBuffer inverted = frame();
			// Normal falloff leaves the far row as in the reference and changes the near row;
			// inverted falloff does the reverse.
			assertEquals(row(scene, 0), row(normal, 0));
			assertNotEquals(row(scene, HEIGHT - 1), row(normal, HEIGHT - 1));
			assertEquals(row(scene, HEIGHT - 1), row(inverted, HEIGHT - 1));
			assertNotEquals(row(scene, 0), row(inverted, 0));
		} finally {
			toneMapFalloff.set(0);
			toneMapFalloffStart.set(0);
			dithering.set(true);
		}
	}

	@Test
	void framebufferFollowsTheRenderScale() {
		try {
			mc.gameSettings.renderScale.value = RenderScale.PERCENT_200;
			mc.renderer.setupFramebuffer();
			// At 200% the framebuffer stays at the window size, and at 50% it comes out one larger
			// on each axis; the filters read are those of the texture bound to GL_TEXTURE_2D after
			// setupFramebuffer.
			assertEquals(List.of(WIDTH, HEIGHT), List.of(mc.renderer.fbWidth, mc.renderer.fbHeight));
			mc.gameSettings.renderScale.value = RenderScale.PERCENT_50;
			mc.renderer.setupFramebuffer();
			assertEquals(List.of(1002, 602), List.of(mc.renderer.fbWidth, mc.renderer.fbHeight));
			assertEquals(List.of(GL_NEAREST, GL_NEAREST), List.of(glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER), glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER)));
		} finally {
			// Back to 100% with a fresh framebuffer, so later frames are read at the window size.
			mc.gameSettings.renderScale.value = RenderScale.PERCENT_100;
			mc.renderer.setupFramebuffer();
		}
	}

	/**
	 * Renders a frame and reads it back, bottom row first.
	 */
	private static ByteBuffer frame() {
		mc.render();
		// LWJGL needs a direct buffer; three bytes a pixel, with no row padding.
		ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 3);
		// Rows of 3003 bytes would otherwise be padded to 3004, shifting every offset that pixel()
		// works out.
		glPixelStorei(GL_PACK_ALIGNMENT, 1);
		glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGB, GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}

	private static ByteBuffer row(ByteBuffer frame, int y) {
		// A view of one row, made without copying; ByteBuffer.equals compares the remaining bytes,
		// which is how rows are matched.
		return frame.slice(y * WIDTH * 3, WIDTH * 3);
	}

	private static int pixel(ByteBuffer frame, int x, int y, int channel) {
		// The & 0xFF turns the signed byte into 0 to 255.
		return frame.get((y * WIDTH + x) * 3 + channel) & 0xFF;
	}

	/**
	 * Whether every channel stands on a level of its step: 3 bits for red and blue, 2 for green.
	 */
	private static boolean quantized(ByteBuffer frame) {
		for (int i = 0; i < frame.limit(); i++) {
			// Interleaved RGB: index i % 3 == 1 is green, with 3 steps from 2 bits, while red and
			// blue have 7.
			int levels = i % 3 == 1 ? 3 : 7;
			int value = frame.get(i) & 0xFF;
			// Snaps the value to the nearest level and back, allowing an error of 1; red 146 gives
			// 146 * 7 / 255 = 4.01, which rounds to 4, and 4 * 255 / 7 = 145.7 rounds to 146, so
			// it passes, while 160 also maps back to 146 and fails.
			if (Math.abs(value - Math.round(Math.round(value * levels / 255.0) * 255.0 / levels)) > 1)
				return false;
		}
		return true;
	}
}
