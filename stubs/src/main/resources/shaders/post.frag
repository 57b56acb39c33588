#version 120
// Stand-in for the game's post shader: draws the scene's colour to the screen.
uniform sampler2D colortex;
uniform sampler2D depthtex;
varying vec2 texCoord;

void main() {
	gl_FragColor = texture2D(colortex, texCoord);
}
