/*
 * Checks ShaderParser, injectPostMod and gen1DBayerF on fixed inputs, comparing exact strings and
 * arrays.
 */
package zennotia.untitledshadermod;

import zennotia.untitledshadermod.utils.Bayer;
import zennotia.untitledshadermod.utils.ShaderParser;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules that the shader rewriting and the Bayer texture rest on.
 */
class RulesTest {
	private static ShaderParser parse(String source) {
		ShaderParser parser = new ShaderParser();
		parser.findFunctions(source);
		return parser;
	}

	@Test
	void parserSplitsFunctionsFromGlobals() {
		// Nested braces, else if included, stay inside their function; only text outside any
		// function is a global.
		ShaderParser parser = parse("uniform float a;\nfloat f(float x) {\n\tif (x > a) {\n\t\tx = a;\n\t}\n\treturn x;\n}\nvoid main() {\n\tif (a > 0.0) {\n\t} else if (a < 0.0) {\n\t}\n}");
		assertEquals(List.of("uniform float a;"), parser.globals);
		assertEquals(List.of("float f(float x) {\n\tif (x > a) {\n\t\tx = a;\n\t}\n\treturn x;\n}", "void main() {\n\tif (a > 0.0) {\n\t} else if (a < 0.0) {\n\t}\n}"), parser.functions);
		// The body is the text between the outer braces, with its newlines and tabs kept.
		assertEquals("\n\tgl_FragColor.r = 0.0;\n", ShaderParser.extractFunctionBody("void main() {\n\tgl_FragColor.r = 0.0;\n}"));
	}

	@Test
	void injectionPlacesGlobalsFunctionsAndBody() {
		ShaderParser inject = parse("uniform float a;\nuniform sampler2D depthtex;\nfloat f() {\n\treturn a;\n}\nvoid main() {\n\tgl_FragColor.r = f();\n}");
		String source = "#version 120\nuniform sampler2D depthtex;\nvarying vec2 uv;\nvoid main() {\n\tgl_FragColor = vec4(1.0);\n}";
		// New globals go right after #version, a global both shaders declare appears once, the
		// injected function comes before main, and the injected body ends the target's main.
		assertEquals("#version 120\nuniform float a;\nuniform sampler2D depthtex;\nvarying vec2 uv;\nfloat f() {\n\treturn a;\n}\nvoid main() {\n\tgl_FragColor = vec4(1.0);\n\n\tgl_FragColor.r = f();\n\n}",
			UShaderMod.injectPostMod("fragment/post", source, inject));
		// A source with neither #version nor main comes back unchanged.
		assertEquals("uniform float b;", UShaderMod.injectPostMod("fragment/post", "uniform float b;", inject));
	}

	@Test
	void bayerMatrixHoldsEachRankOnce() {
		assertArrayEquals(new float[] { 0, 2, 3, 1 }, Bayer.gen1DBayerF(0));
		// Side 4, traced: at x = 1, y = 0 the high bit is 0 in both, adding BASE[0] = 0, and the
		// low bit picks BASE[1] = 2, times 4, so the rank is 8.
		assertArrayEquals(new float[] { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 }, Bayer.gen1DBayerF(1));
		float[] ranks = Bayer.gen1DBayerF(3);
		// Sorted, the 16x16 ranks must read 0 to 255, so each rank appears exactly once.
		Arrays.sort(ranks);
		for (int i = 0; i < ranks.length; i++)
			assertEquals(i, ranks[i]);
	}
}
