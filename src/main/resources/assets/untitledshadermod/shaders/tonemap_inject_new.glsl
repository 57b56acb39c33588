uniform sampler2D depthtex;
uniform sampler1D texMatrix;
uniform bool tonemap;
uniform bool dither;
uniform bool adaptiveBrightness;
uniform vec3 step;
uniform vec3 falloffTone;
uniform vec3 falloffDither;
uniform mat4 projectionInverse;
uniform vec2 screen;
uniform vec2 bayerTexMidOffset;
uniform float farPlane;
uniform float bayerMax;
uniform float bayerBrightness;
uniform int falloffType;
uniform int bayerSize;
uniform int pixelSize;

float falloff(vec3 setting, float viewDistance) {
	float fade = clamp((viewDistance - setting.x) / max(min(setting.y, farPlane) - setting.x, 0.001), 0.0, 1.0);
	return setting.z < 0.5 ? 1.0 : (setting.z < 1.5 ? 1.0 - fade : fade);
}

void main() {
	vec2 screenPos = gl_FragCoord.xy / screen;
	vec4 viewPos = projectionInverse * vec4(screenPos * 2.0 - 1.0, texture2D(depthtex, screenPos).r * 2.0 - 1.0, 1.0);
	float viewDistance = falloffType == 0 ? length(viewPos.xyz / viewPos.w) : -viewPos.z / viewPos.w;
	vec2 cell = mod(floor(gl_FragCoord.xy / float(pixelSize)), float(bayerSize));
	float rank = texture1D(texMatrix, (cell.y * float(bayerSize) + cell.x) * bayerTexMidOffset.y + bayerTexMidOffset.x).r / bayerMax;
	float brightness = adaptiveBrightness ? dot(gl_FragColor.rgb, vec3(0.299, 0.587, 0.114)) : 1.0;
	float threshold = dither ? 0.5 + (rank - 0.5) * bayerBrightness * brightness * falloff(falloffDither, viewDistance) : 0.5;
	vec3 quantized = step * floor(gl_FragColor.rgb / max(step, vec3(0.0001)) + threshold);
	gl_FragColor.rgb = tonemap ? mix(gl_FragColor.rgb, quantized, falloff(falloffTone, viewDistance)) : gl_FragColor.rgb;
}
