// Stand-in for the Ad Astra mod: a plain type written from the mod's callers, not the real one.
package earth.terrarium.adastra.api.planets;

public class Planet {
}
