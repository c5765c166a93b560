/*
 * Rewrites the raw JSON of two infinity powers' ability definitions: apply receives each power id
 * with its JSON and edits the "abilities" object in place. The mind stone's power_blast_head is
 * hidden and locked whenever it is present, while the gauntlet's snap wheel and the mind control
 * ability are added only when Stones.active() holds. addSnaps moves each existing snap behind the
 * wheel through intoWheel, clones kill_half into extra command snaps through snap, and then builds
 * the wheel entry itself. The conditions and unlocking helpers create the nested objects they
 * return when they are missing, so callers can add to the result directly.
 */
package com.veldeno.eternity.stones;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import net.minecraft.resources.ResourceLocation;

/**
 * Completes the stones' ability definitions at load time.
 *
 * All Snaps collapse into one UI: an "Eternity Snap" ability that opens a
 * wheel with every snap. The snaps themselves are not deleted — they stay,
 * hidden from the bar, and are picked from the wheel.
 */
public final class StoneAbilityJson
{
    private static final ResourceLocation GAUNTLET = new ResourceLocation("infinity", "infinity_gauntlet");
    private static final ResourceLocation MIND_STONE = new ResourceLocation("infinity", "mind_stone");

    private static final String KILL_HALF = "kill_half";
    private static final String DESTROY_STONES = "destroy_stones";
    /**
     * Existing gauntlet snaps, in the order they appear on the wheel; ids missing from the JSON
     * are skipped, so the wheel lists only the ones present.
     */
    private static final String[] ISC_SNAPS = {KILL_HALF, "kill_hostile", "kill_player", DESTROY_STONES};
    private static final String POWER_BLAST_HEAD = "power_blast_head";

    /** Id of the snap wheel ability. */
    public static final String SNAP = "eternity_snap";

    private StoneAbilityJson()
    {
    }

    /**
     * Edits json in place and returns early when there is no "abilities" object, so powers without
     * abilities pass through unchanged.
     */
    public static void apply(ResourceLocation id, JsonObject json)
    {
        if (!json.has("abilities") || !json.get("abilities").isJsonObject())
            return;

        JsonObject abilities = json.getAsJsonObject("abilities");

        // Runs before the Stones.active() check, so this change is made even when the additions
        // below are skipped; the pattern match also skips the block when power_blast_head is
        // absent or not an object.
        if (MIND_STONE.equals(id) && abilities.get(POWER_BLAST_HEAD) instanceof JsonObject blast)
        {
            // Hide the blast and keep it locked for good.
            blast.addProperty("hidden_in_bar", true);
            JsonArray never = new JsonArray();
            never.add(condition("palladium:false"));
            // JsonObject.add replaces any existing "unlocking" member, so the blast's earlier
            // unlocking conditions are dropped and only the palladium:false one remains.
            conditions(blast).add("unlocking", never);
        }

        // With Beyonder installed the additions below are left to it.
        if (!Stones.active())
            return;

        if (GAUNTLET.equals(id))
        {
            addSnaps(abilities);
        }
        else if (MIND_STONE.equals(id))
        {
            abilities.add("eternity_mind_control", mindControl());
        }
    }

    /**
     * kill_half is the template for the new snaps and the source of the wheel's icon and unlocking
     * gate; without it as an object nothing at all is added.
     */
    private static void addSnaps(JsonObject abilities)
    {
        if (!abilities.has(KILL_HALF) || !abilities.get(KILL_HALF).isJsonObject())
            return;

        JsonObject killHalf = abilities.getAsJsonObject(KILL_HALF);
        // Copied before the loop below adds gauntlet_charged to kill_half's own array, so the
        // wheel ends up with kill_half's original gates plus exactly one gauntlet_charged.
        JsonArray unlocking = unlocking(killHalf).deepCopy();
        unlocking.add(condition("eternity:gauntlet_charged"));

        JsonArray wheel = new JsonArray();

        for (String id : ISC_SNAPS)
        {
            // Snaps absent from the JSON, or not objects, are neither changed nor listed on the
            // wheel.
            if (!(abilities.get(id) instanceof JsonObject snap))
                continue;

            // Destroying the stones is a toggle, every other snap an action.
            intoWheel(snap, id.equals(DESTROY_STONES) ? "palladium:toggle" : "palladium:action");
            wheel.add(id);
        }

        // Runs after the loop, so the deep copy of kill_half already carries what intoWheel gave
        // it: hidden_in_bar, the gauntlet_charged gate and the palladium:action key.
        abilities.add("eternity_bring_back", snap(killHalf, "bringback", "minecraft:totem_of_undying"));
        wheel.add("eternity_bring_back");

        abilities.add("eternity_recreate", snap(killHalf, "recreate", "minecraft:nether_star"));
        wheel.add("eternity_recreate");

        // The creative snap joins the wheel only when SnapResult.SnapConfig.snapCreative is set at
        // the time the JSON is loaded.
        if (SnapResult.SnapConfig.snapCreative)
        {
            abilities.add("eternity_creative", snap(killHalf, "creative", "minecraft:command_block"));
            wheel.add("eternity_creative");
        }

        JsonObject snap = new JsonObject();
        snap.addProperty("type", "palladium:ability_wheel");
        // The wheel reuses kill_half's icon as a copy, so later edits to either one do not affect
        // the other.
        snap.add("icon", killHalf.get("icon").deepCopy());
        snap.add("title", translate("ability.eternity.snap"));
        snap.add("description", translate("ability.eternity.snap.description"));
        snap.addProperty("bar_color", "yellow");
        snap.addProperty("hidden", true);
        snap.addProperty("hidden_in_bar", false);
        snap.addProperty("list_index", 0);
        snap.add("abilities", wheel);
        snap.addProperty("disable_mouse_scrolling", false);
        snap.addProperty("disable_center_icon", false);

        // The wheel opens through a held key bind with no cooldown and does not need an empty
        // hand.
        JsonObject held = condition("palladium:held");
        held.addProperty("cooldown", 0);
        held.addProperty("key_type", "key_bind");
        held.addProperty("needs_empty_hand", false);
        JsonArray enabling = new JsonArray();
        enabling.add(held);
        JsonObject conditions = new JsonObject();
        conditions.add("enabling", enabling);
        conditions.add("unlocking", unlocking.deepCopy());
        snap.add("conditions", conditions);

        // Added last, after every id named in the wheel array has been placed in abilities.
        abilities.add(SNAP, snap);
    }

    /** Puts a snap behind the wheel, out of the bar, on its own gates too. */
    private static void intoWheel(JsonObject snap, String press)
    {
        snap.addProperty("hidden_in_bar", true);
        // Adds to the snap's existing unlocking array, creating it if needed, so the snap keeps
        // its own gates and also gains the charged one.
        unlocking(snap).add(condition("eternity:gauntlet_charged"));

        JsonObject key = condition(press);
        key.addProperty("cooldown", 0);
        key.addProperty("key_type", "key_bind");
        key.addProperty("needs_empty_hand", false);
        JsonArray enabling = new JsonArray();
        enabling.add(key);
        // Replaces any enabling conditions the snap had with just this single key condition.
        conditions(snap).add("enabling", enabling);
    }

    /**
     * Deep-copies kill_half and replaces its icon, title, description and commands; mode picks
     * both the translation keys and the command, so "recreate" gives the title key
     * ability.eternity.snap.recreate and the command "eternity snap recreate".
     */
    private static JsonObject snap(JsonObject killHalf, String mode, String icon)
    {
        JsonObject ability = killHalf.deepCopy();
        ability.addProperty("icon", icon);
        ability.add("title", translate("ability.eternity.snap." + mode));
        ability.add("description", translate("ability.eternity.snap." + mode + ".description"));
        JsonArray commands = new JsonArray();
        commands.add("eternity snap " + mode);
        ability.add("commands", commands);
        return ability;
    }

    /**
     * Returns the ability's conditions object; when it is missing or not an object, an empty one
     * is put in its place, so the result is always attached to the ability.
     */
    private static JsonObject conditions(JsonObject ability)
    {
        if (ability.get("conditions") instanceof JsonObject conditions)
            return conditions;
        JsonObject conditions = new JsonObject();
        ability.add("conditions", conditions);
        return conditions;
    }

    /**
     * Same lazy creation as conditions(), one level deeper, for the "unlocking" array.
     */
    private static JsonArray unlocking(JsonObject ability)
    {
        JsonObject conditions = conditions(ability);
        if (conditions.get("unlocking") instanceof JsonArray unlocking)
            return unlocking;
        JsonArray unlocking = new JsonArray();
        conditions.add("unlocking", unlocking);
        return unlocking;
    }

    private static JsonObject condition(String type)
    {
        JsonObject condition = new JsonObject();
        condition.addProperty("type", type);
        return condition;
    }

    /** A key-bound command ability that runs the mind control command. */
    private static JsonObject mindControl()
    {
        JsonObject ability = new JsonObject();
        ability.addProperty("type", "palladium:command");
        ability.addProperty("icon", "eternity:textures/abilities/mind_control.png");
        ability.add("title", translate("eternity.abilities.mind_control.name"));
        ability.add("description", translate("eternity.abilities.mind_control.desc"));
        ability.addProperty("bar_color", "yellow");
        ability.addProperty("list_index", 5);

        JsonArray position = new JsonArray();
        position.add(2);
        position.add(2.5);
        ability.add("gui_position", position);

        JsonArray commands = new JsonArray();
        commands.add("eternity mindcontrol");
        ability.add("commands", commands);

        JsonObject action = new JsonObject();
        action.addProperty("type", "palladium:action");
        action.addProperty("cooldown", 60);
        action.addProperty("key_type", "key_bind");
        action.addProperty("needs_empty_hand", false);

        JsonArray enabling = new JsonArray();
        enabling.add(action);

        JsonObject conditions = new JsonObject();
        conditions.add("enabling", enabling);
        ability.add("conditions", conditions);

        return ability;
    }

    /**
     * Builds a text component of the form {"translate": key}.
     */
    private static JsonObject translate(String key)
    {
        JsonObject component = new JsonObject();
        component.addProperty("translate", key);
        return component;
    }
}
