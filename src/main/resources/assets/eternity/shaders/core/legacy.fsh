#version 150

// The legacy GL layer's fragment stage: texture (from the vertex UVs or projected from the
// screen), the hurt/tint overlay, the lightmap and the alpha test (a negative cutoff is off).

uniform sampler2D Sampler0;

uniform int UseTexture;
uniform int UseScreenTex;
uniform mat4 ScreenTexMat;
uniform vec4 OverlayColor;
uniform float AlphaCutoff;

in vec4 vertexColor;
in vec4 lightColor;
in vec2 texCoord0;
in vec4 screenPos;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor;
    if (UseTexture != 0) {
        vec2 uv = texCoord0;
        if (UseScreenTex != 0) {
            // Screen position in 0..1, moved by the texture transform.
            vec4 st = ScreenTexMat * vec4(screenPos.xy / screenPos.w * 0.5 + 0.5, 0.0, 1.0);
            uv = st.xy / (st.w == 0.0 ? 1.0 : st.w);
        }
        color *= texture(Sampler0, uv);
    }

    color.rgb = mix(color.rgb, OverlayColor.rgb, OverlayColor.a);
    color *= lightColor;

    if (AlphaCutoff >= 0.0 && color.a <= AlphaCutoff) {
        discard;
    }

    fragColor = color;
}
