#version 150

// The legacy GL layer's vertex stage: block vertex format, with the fixed two-light diffuse
// shading and the lightmap of the old pipeline switched by uniforms.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int UseLightmap;
uniform int UseLighting;
uniform vec3 LegacyLight0;
uniform vec3 LegacyLight1;

out vec4 vertexColor;
out vec4 lightColor;
out vec2 texCoord0;
out vec4 screenPos;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);

    vec4 color = Color;
    if (UseLighting != 0) {
        // Both lights and the normal are in the same (pose) space; 0.4 ambient, 0.6 diffuse.
        float len = length(Normal);
        vec3 n = len > 0.0 ? Normal / len : vec3(0.0, 0.0, 1.0);
        float light = max(0.0, dot(LegacyLight0, n)) + max(0.0, dot(LegacyLight1, n));
        color.rgb *= min(1.0, light * 0.6 + 0.4);
    }
    vertexColor = color;

    lightColor = vec4(1.0);
    if (UseLightmap != 0) {
        lightColor = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    }

    texCoord0 = UV0;
    screenPos = gl_Position;
}
