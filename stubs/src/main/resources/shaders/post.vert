#version 120
// Stand-in for the game's post shader: a full-screen pass.
varying vec2 texCoord;

void main() {
	texCoord = gl_Vertex.xy * 0.5 + 0.5;
	gl_Position = gl_Vertex;
}
