package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStoryAct;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A branch in the cutscene, the answers drawn as cards. Solo the first
 * answer is final; in a party everyone votes, may change the vote, and
 * the server's decision lands on every screen.
 */
@OnlyIn(Dist.CLIENT)
public class GuiStoryChoice extends LegacyScreen
{
    /** A voter's face beside his vote. */
    private static final int FACE = 9;
    /**
     * Each face slot takes FACE + FACE_GAP = 11 px, so three voters need 33 px, plus 6 px of
     * margin in facesWidth().
     */
    private static final int FACE_GAP = 2;
    /** At most five faces are drawn on a card. */
    private static final int MAX_FACES = 5;
    /** The confirmation hold, ticks, before the screen closes itself. */
    private static final int SHOW_SOLO = 6;
    /**
     * A party holds the decision on screen much longer than a solo player, for the stamp and the
     * halo to play out.
     */
    private static final int SHOW_PARTY = 38;

    /**
     * One voter's entry in the server's tally: his id, the name shown when his face is hovered,
     * and the index of the answer he picked.
     */
    private static final class Vote
    {
        final UUID id;
        final String name;
        final int answer;

        Vote(UUID id, String name, int answer)
        {
            this.id = id;
            this.name = name;
            this.answer = answer;
        }
    }

    /** The conversation being answered, sent with every act. */
    private final int talk;
    /** Who is talking; paints the cards so the lines read as his. */
    private final byte speaker;
    /** Who is talking, as seen from here; {@code -1} if none. */
    private final int entity;
    private final String[] answers;
    /** The party reading the cards; 1 means this screen is private. */
    private int voters;

    /** Card rectangles, top-down, rebuilt whenever {@link #voters}
     *  change. */
    private final List<int[]> cards = new ArrayList<>();
    /** The wrapped lines of each card's text. */
    private final List<List<String>> lines = new ArrayList<>();

    private final List<Vote> votes = new ArrayList<>();
    private int ticks;
    private int selected = -1; // -1: nothing selected
    /**
     * The local player's vote, -1 until he picks. minedAt is the tick it was cast and drives the
     * solo fade.
     */
    private int mine = -1;
    private int minedAt = -1;
    /**
     * The server's decision, -1 until it lands. chosenAt is its tick.
     */
    private int chosen = -1;
    private int chosenAt = -1;
    /**
     * Ticks left on the vote clock as of tick leftAt. The strip counts down locally between
     * tallies. -1 shows no clock.
     */
    private int left = -1;
    private int leftAt;
    /**
     * True while the keyboard drives the selection, so hovering no longer moves it.
     */
    private boolean keyboard;

    /** Ticks of a full vote clock. */
    static final int VOTE_WINDOW = 300;

    public GuiStoryChoice(int talk, byte speaker, int entity, String[] answers, int voters)
    {
        super();
        this.talk = talk;
        this.speaker = speaker;
        this.entity = entity;
        this.answers = answers;
        // A count of zero or less is treated as a private screen.
        this.voters = Math.max(1, voters);
    }

    /** The conversation this screen answers. */
    public int talk()
    {
        return this.talk;
    }

    private boolean party()
    {
        return this.voters > 1;
    }

    @Nullable
    public Vec3 speakerAt(float partialTicks)
    {
        // Null if there is no world, no speaker, or the speaker's entity is not loaded here.
        if (mc.f_91073_ == null || entity < 0) return null;
        Entity e = mc.f_91073_.m_6815_(entity);
        return e == null ? null : e.m_20299_(partialTicks);
    }

    @Override
    public boolean doesGuiPauseGame()
    {
        return false;
    }

    @Override
    public void initGui()
    {
        layout();
    }

    /** Answers with a leading * are acts, drawn in italics. */
    private static boolean act(String s)
    {
        return s.startsWith("*");
    }

    private static String text(String s)
    {
        return act(s) ? s.substring(1) : s;
    }

    private int facesWidth()
    {
        return party() ? Math.min(voters, MAX_FACES) * (FACE + FACE_GAP) + 6 : 0;
    }

    private void layout()
    {
        cards.clear();
        lines.clear();
        int w = Math.min(this.f_96543_ - 40, party() ? 360 : 330);
        int x = (this.f_96543_ - w) / 2;
        /* The cards pile upward from a fixed baseline above the bottom
         * of the screen, so short and long decks end at the same place. */
        int bottom = this.f_96544_ - 46 - 62 - 10, y = bottom;

        List<int[]> reversed = new ArrayList<>();
        // Cards are built bottom-up from the baseline. Inserting at the front leaves cards and
        // lines in answer order, top-down, so index i always means answers[i].
        for (int i = answers.length - 1; i >= 0; i--)
        {
            List<String> wrapped = LegacyGui.listFormattedStringToWidth(this.fontRenderer,
                    (act(answers[i]) ? "\u00a7o" : "") + text(answers[i]), w - 34 - facesWidth());
            // Card height is 8 + 10 per wrapped line, at least FACE + 9 = 18 in a party so the
            // faces fit. Two lines give 28.
            int h = Math.max(8 + wrapped.size() * 10, party() ? FACE + 9 : 0);
            y -= h;
            reversed.add(0, new int[] {x, y, w, h});
            lines.add(0, wrapped);
            y -= 4;
        }
        cards.addAll(reversed);
    }

    /** The server's running tally: who has voted, where, and the
     *  clock's last say (ticks left). */
    public void votes(CompoundTag tag)
    {
        votes.clear();
        // Type 10 reads only compound entries. Entries without an id are skipped.
        ListTag list = tag.m_128437_("v", 10);
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag v = list.m_128728_(i);
            if (!v.m_128403_("id")) continue;
            votes.add(new Vote(v.m_128342_("id"), v.m_128461_("n"), v.m_128451_("i")));
        }
        /* The server's count of voters overrides the one given at open. */
        int n = Math.max(1, tag.m_128451_("n"));
        // Relayout only when the count really changes, since the face column changes the text
        // width.
        if (n != voters)
        {
            this.voters = n;
            layout();
        }
        left = tag.m_128451_("left");
        leftAt = ticks;
    }

    /** The decision lands everywhere at once. */
    public void chosen(CompoundTag tag)
    {
        // The final tally is applied first so the stamp's count(i) and "of voters" read the
        // closing numbers.
        votes(tag);
        chosen = tag.m_128451_("c");
        chosenAt = ticks;
        // The highlight follows the decision, whatever was selected before.
        selected = chosen;
        if (party())
        {
            // The pitch is higher if the local vote won or he never voted, and lower if he was
            // outvoted.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12211_.m_203334_(),
                    mine == chosen || mine < 0 ? 1.2F : 0.8F));
        }
    }

    @Override
    public void updateScreen()
    {
        ticks++;
        // The screen closes itself once the hold has passed after the decision.
        if (chosen >= 0 && ticks - chosenAt >= (party() ? SHOW_PARTY : SHOW_SOLO))
            mc.m_91152_(null);
    }

    private int count(int answer)
    {
        int n = 0;
        for (Vote v : votes) n += v.answer == answer ? 1 : 0;
        return n;
    }

    private float alpha(int i, float t)
    {
        // Cards arrive staggered by 2.5 ticks and take 8 ticks each. Card 2 starts at tick 5 and
        // is fully in at 13.
        float in = SpeakerPanel.ease((t - i * 2.5F) / 8.0F);
        if (chosen >= 0)
        {
            /* The unchosen fade out fast; solo they vanish entirely,
             * in a party they stay faintly visible. */
            float out = SpeakerPanel.clamp((t - chosenAt) / 6.0F);
            // In a party an unchosen card settles at 20% of its fade-in. Solo it reaches zero.
            return i == chosen ? in : in * (1.0F - out * (party() ? 0.8F : 1.0F));
        }
        /* Solo committed: everything but your own answer fades out. */
        if (!party() && mine >= 0 && i != mine)
            return in * (1.0F - SpeakerPanel.clamp((t - minedAt) / 5.0F));
        return in;
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks)
    {
        // This keeps the layout in step with the answers if drawing starts before initGui has laid
        // out.
        if (cards.size() != answers.length) layout();
        float t = ticks + partialTicks;
        // Input counts only before the decision, and solo only until the first answer.
        boolean open = chosen < 0 && (party() || mine < 0);

        if (open && !keyboard)
        {
            for (int i = 0; i < cards.size(); i++)
            {
                int[] c = cards.get(i);
                if (mouseX >= c[0] && mouseX < c[0] + c[2]
                        && mouseY >= c[1] && mouseY < c[1] + c[3])
                    selected = i;
            }
        }

        int accent = SpeakerPanel.accent(speaker);

        // -- the stone --
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        LegacyGL.shadeModel(7425); // GL_SMOOTH

        for (int i = 0; i < cards.size(); i++)
        {
            int[] c = cards.get(i);
            float in = SpeakerPanel.ease((t - i * 2.5F) / 8.0F);
            float alpha = alpha(i, t);
            // Near-invisible cards skip their shapes. Text uses a higher cut-off below.
            if (alpha <= 0.01F) continue;

            boolean won = i == chosen;
            // A card is lit if it won, or, before any decision, if it is selected or is the solo
            // player's own answer.
            boolean on = won || (chosen < 0 && (i == selected || (!party() && i == mine)));
            /* Live cards shift left and turn pale in the speaker's
             * light; the rest stay dark. */
            float lean = on ? 6.0F : 0.0F;

            // Cards rise 10 px into place as they fade in.
            float x0 = c[0] - lean, y0 = c[1] + (1.0F - in) * 10;
            float x1 = c[0] + c[2] - lean, y1 = y0 + c[3];

            /* The chosen card gets a halo that starts wide and bright
             * and settles close and faint. */
            if (won && party())
            {
                // Over 14 ticks the halo shrinks from 5 px extra to none, and its alpha from 0.65
                // to 0.15.
                float pulse = 1.0F - SpeakerPanel.clamp((t - chosenAt) / 14.0F);
                float grow = pulse * 5.0F;
                SpeakerPanel.rect(x0 - 3 - grow, y0 - 3 - grow, x1 + 3 + grow, y1 + 3 + grow,
                        accent, 0.15F + pulse * 0.5F, accent, 0.15F + pulse * 0.5F);
            }

            if (on)
            {
                SpeakerPanel.rect(x0 - 4, y0 - 3, x1 + 4, y1 + 3, 0, 0.2F * alpha, 0, 0.2F * alpha);
                SpeakerPanel.rect(x0, y0, x1, y1, 0xEEF0F6, 0.95F * alpha, 0xC8CCD8, 0.95F * alpha);
                SpeakerPanel.rect(x0, y0, x0 + 2, y1, accent, alpha, accent, alpha);
            }
            else
            {
                /* Idle cards are dark, with a stronger border and an
                 * accent bar where the local player answered. */
                SpeakerPanel.rect(x0, y0, x1, y1, 0x0D1020, 0.86F * alpha, 0x05060C, 0.9F * alpha);
                SpeakerPanel.border(x0, y0, x1, y1, accent, (i == mine ? 0.9F : 0.45F) * alpha);
                if (i == mine)
                    SpeakerPanel.rect(x0, y0, x0 + 2, y1, accent, alpha, accent, alpha);
            }

            SpeakerPanel.diamond(x0 + 11.0F, y0 + c[3] / 2.0F, 6.0F,
                    on ? 0x10121C : accent, (on ? 0.9F : 0.55F) * alpha);

            /* Empty slots for the party's faces. */
            if (party())
            {
                // Slots are right-aligned 4 px inside the card, one per voter, at most MAX_FACES.
                float px = x1 - 4 - Math.min(voters, MAX_FACES) * (FACE + FACE_GAP);
                float py = y0 + (c[3] - FACE) / 2.0F;
                for (int k = 0; k < Math.min(voters, MAX_FACES); k++)
                {
                    float ex = px + k * (FACE + FACE_GAP);
                    SpeakerPanel.rect(ex, py, ex + FACE, py + FACE,
                            on ? 0x9098AA : 0x1A1E30, 0.5F * alpha,
                            on ? 0x9098AA : 0x1A1E30, 0.5F * alpha);
                }
            }
        }

        /* The vote strip above the cards: where the party stands and
         * how long it has. */
        if (party()) strip(t, accent);

        // -- the words --
        LegacyGL.enableTexture2D();
        String hover = null;

        for (int i = 0; i < cards.size(); i++)
        {
            int[] c = cards.get(i);
            float in = SpeakerPanel.ease((t - i * 2.5F) / 8.0F);
            float alpha = alpha(i, t);
            if (alpha <= 0.05F) continue;

            boolean won = i == chosen;
            boolean on = won || (chosen < 0 && (i == selected || (!party() && i == mine)));
            // The alpha goes into the top byte of the ARGB colour. For example, 0.5 becomes 127 <<
            // 24.
            int a = (int) (Math.max(0.05F, alpha) * 255) << 24;
            float lean = on ? 6.0F : 0.0F;
            float y0 = c[1] + (1.0F - in) * 10;

            /* The card's number, which is also its key. */
            String n = String.valueOf(i + 1);
            LegacyGui.drawString(this.fontRenderer, n,
                    (int) (c[0] - lean + 11 - this.fontRenderer.m_92895_(n) / 2.0F),
                    (int) (y0 + c[3] / 2.0F - 3.5F), (on ? accent : 0x0B0D16) | a);

            // Lines are centred vertically in the card, nudged down 1 px.
            int y = (int) (y0 + (c[3] - lines.get(i).size() * 10) / 2.0F) + 1;
            int color = on ? 0x10121C : (act(answers[i]) ? 0xA8ADBC : 0xE8EAF2);
            for (String row : lines.get(i))
            {
                // Lit cards are pale, so their text is drawn without a shadow.
                if (on) LegacyGui.drawString(this.fontRenderer, row, (int) (c[0] - lean + 24), y, color | a);
                else LegacyGui.drawStringWithShadow(this.fontRenderer, row, c[0] - lean + 24, y, color | a);
                y += 10;
            }

            /* Faces of who chose this card; hovering one names him. */
            if (party())
            {
                float px = c[0] + c[2] - lean - 4 - Math.min(voters, MAX_FACES) * (FACE + FACE_GAP);
                float py = y0 + (c[3] - FACE) / 2.0F;
                int k = 0;
                for (Vote v : votes)
                {
                    // Voters past the fifth on a card get no face but still count in the tallies.
                    if (v.answer != i || k >= MAX_FACES) continue;
                    float ex = px + k * (FACE + FACE_GAP);
                    face(v.id, ex, py, alpha);
                    if (mouseX >= ex && mouseX < ex + FACE && mouseY >= py && mouseY < py + FACE)
                        hover = v.name;
                    k++;
                }

                /* The tally stamped above the chosen card. */
                if (won)
                {
                    float stamp = SpeakerPanel.ease((t - chosenAt) / 6.0F);
                    String s = "CHOSEN \u00b7 " + count(i) + " of " + voters;
                    int sw = this.fontRenderer.m_92895_(s);
                    LegacyGL.pushMatrix();
                    // The stamp is right-aligned to the card's edge and drops 4 px into place. -sw
                    // is measured before the 0.75 scale, so it right-aligns in scaled space.
                    LegacyGL.translate(c[0] + c[2] - lean - 2, y0 - 9 + (1.0F - stamp) * 4, 0);
                    LegacyGL.scale(0.75F, 0.75F, 1.0F);
                    LegacyGui.drawStringWithShadow(this.fontRenderer, s, -sw, 0.0F, accent | (int) (stamp * 255) << 24);
                    LegacyGL.popMatrix();
                }
            }
        }

        // Names show only while the vote is open.
        if (hover != null && chosen < 0)
        {
            int hw = this.fontRenderer.m_92895_(hover);
            LegacyGL.disableTexture2D();
            SpeakerPanel.rect(mouseX + 6, mouseY - 12, mouseX + 10 + hw, mouseY - 1,
                    0x05060C, 0.9F, 0x05060C, 0.9F);
            LegacyGL.enableTexture2D();
            LegacyGui.drawString(this.fontRenderer, hover, mouseX + 8, mouseY - 10, 0xE8EAF2);
        }

        /* The controls are shown once, softly, then fade away. */
        if (ticks < 120 && chosen < 0)
        {
            // The hint fades in over 20 ticks, holds, then fades out between ticks 90 and 120,
            // peaking at 0.6 alpha.
            float hint = SpeakerPanel.clamp(ticks / 20.0F) * (1.0F - SpeakerPanel.clamp((ticks - 90) / 30.0F)) * 0.6F;
            String s = "1-" + answers.length + ", or click" + (party() ? "; you can change your vote" : "");
            // The hint sits just below the bottom card, or mid-screen if there are none.
            int last = cards.isEmpty() ? this.f_96544_ / 2
                    : cards.get(cards.size() - 1)[1] + cards.get(cards.size() - 1)[3];
            LegacyGui.drawString(this.fontRenderer, s,
                    (this.f_96543_ - this.fontRenderer.m_92895_(s)) / 2, last + 3,
                    0x9AA0B4 | (int) (hint * 255) << 24);
        }

        LegacyGL.disableBlend();
    }

    /** A strip above the top card: the party's tally and, while the
     *  vote runs, its clock. */
    private void strip(float t, int accent)
    {
        if (cards.isEmpty()) return;
        int[] top = cards.get(0);
        float in = SpeakerPanel.ease(t / 8.0F);
        float y1 = top[1] - 5, y0 = y1 - 13;
        float x0 = top[0], x1 = top[0] + top[2];

        SpeakerPanel.hgrad(x0, y0, (x0 + x1) / 2.0F, y1, 0x05060C, 0.0F, 0x05060C, 0.8F * in);
        SpeakerPanel.hgrad((x0 + x1) / 2.0F, y0, x1, y1, 0x05060C, 0.8F * in, 0x05060C, 0.0F);

        /* The clock: a line along the strip's foot, shrinking toward
         * the middle. */
        if (left >= 0 && chosen < 0)
        {
            // rem is the fraction of a full window left. With left = 300 seen 60 ticks ago, it is
            // 240 / 300 = 0.8, so the line spans 80% of the width.
            float rem = Math.max(0, left - (t - leftAt)) / (float) VOTE_WINDOW;
            float mid = (x0 + x1) / 2.0F;
            float half = (x1 - x0) / 2.0F * rem;
            SpeakerPanel.rect(mid - half, y1 - 1.5F, mid + half, y1 - 0.5F, accent, 0.8F * in, accent, 0.8F * in);
        }

        LegacyGL.enableTexture2D();
        String s;
        if (chosen >= 0)
        {
            s = "THE PARTY HAS ANSWERED";
        }
        else
        {
            s = "THE PARTY DECIDES  \u00b7  " + votes.size() + " of " + voters + " voted";
            if (left >= 0)
            {
                // Twenty ticks make a second. Rounding up shows a lone remaining tick as 1s.
                int secs = (int) Math.ceil(Math.max(0, left - (t - leftAt)) / 20.0F);
                s += "  \u00b7  " + secs + "s";
            }
        }
        int sw = this.fontRenderer.m_92895_(s);
        LegacyGL.pushMatrix();
        LegacyGL.translate((x0 + x1) / 2.0F, y0 + 3.5F, 0.0F);
        LegacyGL.scale(0.75F, 0.75F, 1.0F);
        LegacyGui.drawString(this.fontRenderer, s, -sw / 2, 0.0F, (chosen >= 0 ? accent : 0xC8CCD8) | (int) (in * 255) << 24);
        LegacyGL.popMatrix();
        LegacyGL.disableTexture2D();
    }

    private void face(UUID id, float x, float y, float alpha)
    {
        // The skin comes from the connection's player list. Without a connection or an entry, the
        // default skin for that UUID is used.
        PlayerInfo info = mc.m_91403_() != null ? mc.m_91403_().m_104949_(id) : null;
        ResourceLocation skin = info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
        LegacyGL.bindTexture(skin);
        LegacyGL.color(1.0F, 1.0F, 1.0F, alpha);
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, 0.0F);
        // The face region of a 64x64 skin, then the hat layer over it.
        LegacyGui.drawScaledCustomSizeModalRect(0, 0, 8.0F, 8.0F, 8, 8, FACE, FACE, 64.0F, 64.0F);
        LegacyGui.drawScaledCustomSizeModalRect(0, 0, 40.0F, 8.0F, 8, 8, FACE, FACE, 64.0F, 64.0F);
        LegacyGL.popMatrix();
        // The colour is reset so later draws are not tinted.
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void choose(int i)
    {
        // Input is ignored after the decision or when the index has no card, such as key 9 with
        // three answers.
        if (chosen >= 0 || i < 0 || i >= answers.length) return;
        // Repeating the current vote sends nothing. Solo, the first answer is final.
        if (i == mine || (!party() && mine >= 0)) return;

        selected = i;
        mine = i;
        minedAt = ticks;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 0.7F));
        // Only the act is sent here. The party tally returns through votes().
        EternityNetwork.sendToServer(new MsgStoryAct(
                (byte) 0, talk, i));
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton)
    {
        if (mouseButton != 0) return;

        for (int i = 0; i < cards.size(); i++)
        {
            int[] c = cards.get(i);
            // The hit area reaches 6 px further left to cover a lit card's shift.
            if (mouseX >= c[0] - 6 && mouseX < c[0] + c[2]
                    && mouseY >= c[1] && mouseY < c[1] + c[3])
            {
                choose(i);
                return;
            }
        }
    }

    /** Moving the mouse hands the selection back to it. */
    @Override
    public void handleMouseInput()
    {
        super.handleMouseInput();
        // Any mouse motion hands the selection back to hovering.
        if (getEventDX() != 0 || getEventDY() != 0) keyboard = false;
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode)
    {
        // 49..57: keys 1 to 9
        if (keyCode >= 49 && keyCode <= 57)
        {
            // Key 1 picks card 0.
            choose(keyCode - 49);
            return;
        }
        if (keyCode == 265 || keyCode == 87) // up, W
        {
            keyboard = true;
            // Up wraps: from none or the top card it goes to the bottom.
            selected = selected <= 0 ? answers.length - 1 : selected - 1;
        }
        else if (keyCode == 264 || keyCode == 83) // down, S
        {
            keyboard = true;
            // Down wraps: from none or the bottom card it goes to the top.
            selected = selected >= 0 && selected < answers.length - 1 ? selected + 1 : 0;
        }
        else if (keyCode == 257 || keyCode == 335
                || keyCode == 32) // enter, keypad enter, space
        {
            if (selected >= 0) choose(selected);
        }
        else if (keyCode == 256) // escape
        {
            /* Refusal, spelled out; only when the cards say no. */
            for (int i = answers.length - 1; i >= 0; i--)
            {
                String s = text(answers[i]).toLowerCase();
                if (act(answers[i]) && (s.contains("nothing") || s.contains("step back")
                        || s.contains("let her go") || s.contains("leave")))
                {
                    choose(i);
                    return;
                }
            }
        }
    }
}
