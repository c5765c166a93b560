package com.veldeno.eternity.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;

/**
 * A visual program made of rules. Each rule is exactly one WHEN trigger followed by IF
 * conditions and DO actions. Pure data, saved to and loaded from NBT.
 */
public final class SynthProgram
{
  // load limits: rules per program, and blocks per IF or DO list of a rule
  public static final int MAX_RULES=24, MAX_BLOCKS=6;

  public enum Category
  {
    WHEN(-1531362), IF(-12939296), DO(-2537382);
    public final int colour;

    Category(int c)
    {
      colour=c;
    }
  }

  /** What kind of parameter a block takes: a number, a target, a move, text, or none. */
  public enum Param
  {
    NONE, NUMBER, TARGET, MOVE, TEXT
  }

  /** Who a target block refers to. */
  public enum Target
  {
    /**
     * Saved blocks store these as ordinals, so reordering or inserting constants changes what
     * existing saves point at.
     */
    HOSTILES("hostile mobs"), OWNER_ATTACKER("whoever hurts me"), SELF_ATTACKER("whoever hurts it"),
    PLAYERS("players"), NAMED("the player named"), BOSSES("bosses"), SYNTHEZOIDS("other synthezoids"),
    UNDEAD("the undead"), ANYTHING("anything");

    public final String label;

    Target(String label)
    {
      this.label=label;
    }
  }

  /** The moves a move block can name. */
  public enum Move
  {
    /**
     * Stored by ordinal like Target, so the order of these constants is part of the save format.
     */
    PHASE("phase strike"), COMBO("combo"), DROP("density drop"), BEAM("beam"), VOLLEY("volley");
    public final String label;

    Move(String label)
    {
      this.label=label;
    }
  }

  /**
   * Blocks are saved by constant name, so renaming a constant makes older saves drop that block on
   * load.
   */
  public enum Type
  {
    // WHEN — exactly one per rule
    ALWAYS(Category.WHEN, "always", Param.NONE, 0, 0, 0, 0),
    BOOTED(Category.WHEN, "it powers on", Param.NONE, 0, 0, 0, 0),
    OWNER_HURT(Category.WHEN, "I am hurt", Param.NONE, 0, 0, 0, 0),
    SELF_HURT(Category.WHEN, "it is hurt", Param.NONE, 0, 0, 0, 0),
    /**
     * The four numbers are min, max, step and initial. This one starts at 12 and moves by 2 within
     * 4 to 32.
     */
    ENEMY_NEAR(Category.WHEN, "a target is within %", Param.NUMBER, 4, 32, 2, 12),
    HEALTH_LOW(Category.WHEN, "its health falls to %", Param.NUMBER, 5, 95, 5, 30),
    OWNER_FAR(Category.WHEN, "I am farther than %", Param.NUMBER, 8, 96, 4, 24),
    // IF — conditions under the trigger
    HEALTH_BELOW(Category.IF, "its health is under %", Param.NUMBER, 5, 95, 5, 50),
    HEALTH_ABOVE(Category.IF, "its health is over %", Param.NUMBER, 5, 95, 5, 50),
    ENEMIES_AT_LEAST(Category.IF, "% or more hostiles near", Param.NUMBER, 1, 12, 1, 3),
    OWNER_HEALTH_BELOW(Category.IF, "my health is under %", Param.NUMBER, 5, 95, 5, 40),
    TARGET_IS(Category.IF, "its target is %", Param.TARGET, 0, 0, 0, 0),
    FIGHTING(Category.IF, "it is fighting", Param.NONE, 0, 0, 0, 0),
    NIGHT(Category.IF, "it is night", Param.NONE, 0, 0, 0, 0),
    DAY(Category.IF, "it is day", Param.NONE, 0, 0, 0, 0),
    // DO — actions, in order
    ATTACK(Category.DO, "attack %", Param.TARGET, 0, 0, 0, 0),
    PRIORITISE(Category.DO, "go for % first", Param.TARGET, 0, 0, 0, 0),
    IGNORE(Category.DO, "never fight %", Param.TARGET, 0, 0, 0, 0),
    USE_MOVE(Category.DO, "use its %", Param.MOVE, 0, 0, 0, 0),
    FLEE(Category.DO, "flee", Param.NONE, 0, 0, 0, 0),
    RETURN(Category.DO, "fly back to me", Param.NONE, 0, 0, 0, 0),
    STAY(Category.DO, "stay here", Param.NONE, 0, 0, 0, 0),
    FOLLOW(Category.DO, "follow me", Param.NONE, 0, 0, 0, 0),
    SHUT_DOWN(Category.DO, "shut down", Param.NONE, 0, 0, 0, 0),
    SELF_DESTRUCT(Category.DO, "self-destruct", Param.NONE, 0, 0, 0, 0);

    public final Category category;
    public final String text;
    public final Param param;
    /**
     * All four are zero for non-NUMBER types. An initial 0 on a TARGET or MOVE block selects the
     * first constant, such as HOSTILES.
     */
    public final int min, max, step, initial;

    Type(Category category, String text, Param param, int min, int max, int step, int initial)
    {
      this.category=category;
      this.text=text;
      this.param=param;
      this.min=min;
      this.max=max;
      this.step=step;
      this.initial=initial;
    }

    public String unit()
    {
      // Every other NUMBER type reads as a percentage, so HEALTH_LOW at 30 shows as "30%".
      return this==ENEMY_NEAR||this==OWNER_FAR ? " blocks" :
        this==ENEMIES_AT_LEAST ? "" : "%";
    }
  }

  /** One building block. The value is a number for NUMBER blocks, else a Target or Move ordinal. */
  public static final class Block
  {
    public Type type;
    public int value;
    /** Free text, the player name for a NAMED target. Empty when unset. */
    public String text="";

    public Block(Type type)
    {
      this.type=type;
      value=type.initial;
    }

    public Block copy()
    {
      Block b=new Block(type);
      b.value=value;
      b.text=text;
      return b;
    }

    public Target target()
    {
      // Clamped so an out-of-range stored value never throws. 20 gives ANYTHING, and -3 gives
      // HOSTILES.
      return Target.values()[Mth.m_14045_(value, 0, Target.values().length-1)];
    }

    public Move move()
    {
      return Move.values()[Mth.m_14045_(value, 0, Move.values().length-1)];
    }

    /** The parameter rendered as words. Empty for blocks with no parameter. */
    public String paramText()
    {
      return switch(type.param)
      {
        case NUMBER -> value+type.unit();
        // A NAMED target with no name yet shows as "player ?".
        case TARGET -> target()==Target.NAMED ? "player "+(text.isEmpty() ? "?" : text) : target().label;
        case MOVE -> move().label;
        default -> "";
      };
    }

    /** Step the parameter by {@code by}: numbers are clamped to [min,max], targets and moves wrap. */
    public void cycle(int by)
    {
      switch(type.param)
      {
        // For HEALTH_LOW at 30, cycle(-6) gives 0, which is clamped to 5. cycle(0) only pulls a
        // value back into range.
        case NUMBER -> value=Mth.m_14045_(value+by*type.step, type.min, type.max);
        // floorMod keeps the result non-negative, so stepping back from HOSTILES (0) wraps to
        // ANYTHING (8).
        case TARGET -> value=Math.floorMod(value+by, Target.values().length);
        case MOVE -> value=Math.floorMod(value+by, Move.values().length);
        default -> {}
      }
    }

    CompoundTag save()
    {
      CompoundTag t=new CompoundTag();
      t.m_128359_("T", type.name());
      t.m_128405_("V", value);
      // Empty text is not written. Loading relies on the absent key reading back as an empty
      // string.
      if(!text.isEmpty())
        t.m_128359_("S", text);
      return t;
    }

    static Block load(CompoundTag t)
    {
      Type type;
      try
      {
        // An unknown type name gives null, and callers skip that block.
        type=Type.valueOf(t.m_128461_("T"));
      }
      catch(IllegalArgumentException e)
      {
        return null;
      }
      Block b=new Block(type);
      b.value=t.m_128451_("V");
      b.text=t.m_128461_("S");
      return b;
    }
  }

  public static final class Rule
  {
    public Block when;
    public final List<Block> ifs=new ArrayList<>();
    public final List<Block> dos=new ArrayList<>();

    public Rule(Block when)
    {
      this.when=when;
    }

    public Rule copy()
    {
      // Deep copy, so editing the copy's blocks leaves this rule untouched.
      Rule r=new Rule(when.copy());
      ifs.forEach(b -> r.ifs.add(b.copy()));
      dos.forEach(b -> r.dos.add(b.copy()));
      return r;
    }

    /** Every block in this rule: the trigger, then the conditions, then the actions. */
    public List<Block> blocks()
    {
      // A new list each call, so adding to it changes nothing, but the blocks in it are the rule's
      // own.
      List<Block> out=new ArrayList<>();
      out.add(when);
      out.addAll(ifs);
      out.addAll(dos);
      return out;
    }
  }

  public final List<Rule> rules=new ArrayList<>();
  /** The program's display name; cut to 24 characters on load. */
  public String name="";

  public SynthProgram copy()
  {
    SynthProgram p=new SynthProgram();
    p.name=name;
    rules.forEach(r -> p.rules.add(r.copy()));
    return p;
  }

  public boolean isEmpty()
  {
    return rules.isEmpty();
  }

  public CompoundTag save()
  {
    CompoundTag tag=new CompoundTag();
    tag.m_128359_("Name", name);
    ListTag list=new ListTag();
    for(Rule r : rules)
    {
      CompoundTag rt=new CompoundTag();
      rt.m_128365_("When", r.when.save());
      ListTag ifs=new ListTag(), dos=new ListTag();
      r.ifs.forEach(b -> ifs.add(b.save()));
      r.dos.forEach(b -> dos.add(b.save()));
      rt.m_128365_("If", ifs);
      rt.m_128365_("Do", dos);
      list.add(rt);
    }
    tag.m_128365_("Rules", list);
    return tag;
  }

  /** Load back a program saved with {@link #save()}. Counts and lengths are bounded here, and
   *  unknown or misplaced blocks are skipped. */
  public static SynthProgram load(CompoundTag tag)
  {
    SynthProgram p=new SynthProgram();
    p.name=tag.m_128461_("Name");
    if(p.name.length() > 24)
      p.name=p.name.substring(0, 24);
    // 10 is the compound tag type, so entries of any other type are not read.
    ListTag list=tag.m_128437_("Rules", 10);
    // The limit counts stored entries, not accepted ones, so skipped rules still use up the 24.
    for(int i=0; i < Math.min(list.size(), MAX_RULES); i++)
    {
      CompoundTag rt=list.m_128728_(i);
      Block when=Block.load(rt.m_128469_("When"));
      // A missing, unknown or non-WHEN trigger drops the whole rule along with its conditions and
      // actions.
      if(when==null||when.type.category!=Category.WHEN)
        continue;
      Rule r=new Rule(when);
      read(rt.m_128437_("If", 10), Category.IF).forEach(r.ifs::add);
      read(rt.m_128437_("Do", 10), Category.DO).forEach(r.dos::add);
      p.rules.add(r);
    }
    return p;
  }

  private static List<Block> read(ListTag list, Category category)
  {
    List<Block> out=new ArrayList<>();
    // As with rules, skipped blocks still count towards MAX_BLOCKS.
    for(int i=0; i < Math.min(list.size(), MAX_BLOCKS); i++)
    {
      Block b=Block.load(list.m_128728_(i));
      if(b==null||b.type.category!=category)
        continue;
      // Player names are cut to 16 characters.
      if(b.text.length() > 16)
        b.text=b.text.substring(0, 16);
      b.cycle(0); // brings a hand-edited value back into range
      out.add(b);
    }
    return out;
  }

  /** A starter program: attack whoever hurts me, flee at low health, fly back when I am far. */
  public static SynthProgram example()
  {
    SynthProgram p=new SynthProgram();
    p.name="Bodyguard";
    Rule guard=new Rule(new Block(Type.OWNER_HURT));
    Block attack=new Block(Type.ATTACK);
    // Target values are ordinals.
    attack.value=Target.OWNER_ATTACKER.ordinal();
    guard.dos.add(attack);
    p.rules.add(guard);

    // The trigger keeps its initial value of 30%, and OWNER_FAR below keeps 24 blocks.
    Rule low=new Rule(new Block(Type.HEALTH_LOW));
    low.dos.add(new Block(Type.FLEE));
    p.rules.add(low);

    Rule far=new Rule(new Block(Type.OWNER_FAR));
    far.dos.add(new Block(Type.RETURN));
    p.rules.add(far);
    return p;
  }
}
