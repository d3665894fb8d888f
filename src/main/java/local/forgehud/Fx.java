/*
 * Plays short-lived visual effects in a Paper world, built from item, block and text displays,
 * marker armor stands, falling blocks and particles. Every effect is an Anim queued through add()
 * and advanced one step by each call to tick(). clear() ends them all and runs their kill()
 * cleanup, which removes the entities they spawned. Most effects are made of Sprite, a fluent
 * builder that spawns one ItemDisplay on its first tick, then interpolates its scale, spin and
 * position through grow, hold and fade phases while swapping its texture index. Composite methods
 * such as slash, beam and sigil stack several sprites with particles, and every spawned entity is
 * non-persistent and carries TAG.
 */
package local.forgehud;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DyedItemColor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Fx
{
    /**
     * Scoreboard tag added to every entity this class spawns.
     */
    public static final String TAG = "forge_fx";

    /**
     * Colour scheme for an effect: two block materials, an optional outline colour (null in most
     * palettes) and the tint that the effects below pass on to sprites and particles.
     */
    public record Palette( Material core, Material halo, Color glow, Color dust ) {}

    /**
     * Palettes are also compared by identity: sigil picks the rune_b model for BLOOD, SHADOW, FEL
     * and SOUL and rune_a for every other instance, including an equal Palette built elsewhere.
     */
    public static final Palette CRIMSON = new Palette(
        Material.WHITE_CONCRETE, Material.RED_STAINED_GLASS,
        null, Color.fromRGB( 255, 40, 70 ) );
    public static final Palette VIOLET = new Palette(
        Material.WHITE_CONCRETE, Material.PURPLE_STAINED_GLASS,
        null, Color.fromRGB( 176, 80, 255 ) );
    public static final Palette SHADOW = new Palette(
        Material.BLACK_CONCRETE, Material.PURPLE_STAINED_GLASS,
        Color.fromRGB( 150, 60, 255 ), Color.fromRGB( 120, 40, 220 ) );
    public static final Palette EMBER = new Palette(
        Material.WHITE_CONCRETE, Material.ORANGE_STAINED_GLASS,
        null, Color.fromRGB( 255, 110, 30 ) );
    public static final Palette BLOOD = new Palette(
        Material.RED_CONCRETE, Material.RED_STAINED_GLASS,
        Color.fromRGB( 255, 30, 30 ), Color.fromRGB( 210, 10, 30 ) );
    public static final Palette HOLY = new Palette(
        Material.WHITE_CONCRETE, Material.YELLOW_STAINED_GLASS,
        null, Color.fromRGB( 255, 214, 90 ) );
    public static final Palette SKY = new Palette(
        Material.WHITE_CONCRETE, Material.LIGHT_BLUE_STAINED_GLASS,
        null, Color.fromRGB( 120, 215, 255 ) );
    public static final Palette FEL = new Palette(
        Material.WHITE_CONCRETE, Material.LIME_STAINED_GLASS,
        null, Color.fromRGB( 80, 255, 130 ) );
    public static final Palette SOUL = new Palette(
        Material.LIGHT_BLUE_CONCRETE, Material.CYAN_STAINED_GLASS,
        Color.fromRGB( 60, 240, 200 ), Color.fromRGB( 60, 240, 200 ) );
    public static final Palette BONE = new Palette(
        Material.BONE_BLOCK, Material.WHITE_STAINED_GLASS,
        null, Color.fromRGB( 232, 226, 200 ) );

    /**
     * Used here only for its logger, when an animation throws.
     */
    final ForgeCore core;

    Fx( ForgeCore core )
    {
        this.core = core;
    }

    /**
     * Animations that tick() advances; only tick() and clear() change this list, while add()
     * writes to pending instead.
     */
    final List<Anim> anims = new ArrayList<>();

    public interface Anim
    {
        /** @return false once finished. */
        boolean tick();

        /** Runs once when the animation ends: tick returned false, tick threw, or the effects were cleared. */
        default void kill() {}
    }

    /**
     * Pairs an animation with the context value captured when it was added; tick and kill only
     * delegate, and Fx.tick() reads the stored context back out.
     */
    record Ctx( Anim anim, Object context ) implements Anim
    {
        @Override public boolean tick() { return anim.tick(); }
        @Override public void kill() { anim.kill(); }
    }

    /** Animations added mid-iteration; merged at the next tick. */
    final List<Anim> pending = new ArrayList<>();

    /** Attached to animations added while set; restored to each animation's value while it ticks. */
    public Object context;

    /**
     * Always queues into pending rather than anims, so an animation may add others from inside its
     * own tick or kill while removeIf is iterating anims, without a
     * ConcurrentModificationException. The new one first ticks on the following tick() call. A
     * non-null context is captured now by wrapping in Ctx.
     */
    public void add( Anim a ) { pending.add( context == null ? a : new Ctx( a, context ) ); }

    /**
     * Advances each animation once, in insertion order, and drops the ones that finished.
     */
    void tick()
    {
        // Queued animations join before the pass, so they get their first tick now; anything they
        // add in turn waits in pending for the next call.
        anims.addAll( pending );
        pending.clear();
        anims.removeIf( a ->
        {
            // The animation's own context is installed while its tick and kill run, so anything it
            // adds through add() is wrapped with that same context; prev is restored afterwards so
            // the caller's value is unchanged.
            Object prev = context;
            if ( a instanceof Ctx c ) context = c.context();
            boolean alive;
            // A RuntimeException is logged and treated like a finished animation, so one failing
            // effect does not stop the others and still gets its kill().
            try { alive = a.tick(); }
            catch ( RuntimeException e ) { core.getLogger().warning( "Effect failed: " + e ); alive = false; }
            if ( !alive ) a.kill();
            context = prev;
            return !alive;
        } );
    }

    /**
     * Ends every animation at once, including ones still in pending that never ticked; their
     * kill() runs as well, which for an unspawned Sprite does nothing because its display is still
     * null.
     */
    void clear()
    {
        anims.addAll( pending );
        pending.clear();
        anims.forEach( Anim::kill );
        anims.clear();
    }

    /**
     * Counts queued animations as well as running ones.
     */
    public int count() { return anims.size() + pending.size(); }

    public void seq( int ticks, IntConsumer body ) { seq( ticks, body, null ); }

    /**
     * Calls body with 0, 1, … ticks−1 on successive ticks and runs end from kill(), so end also
     * runs when the sequence is cleared early or body throws. With ticks 3, body sees 0, 1, 2 on
     * three tick() calls, the fourth returns false and end runs; with ticks ≤ 0 body never runs
     * but end still does.
     */
    public void seq( int ticks, IntConsumer body, Runnable end )
    {
        add( new Anim()
        {
            int age = 0;

            @Override public boolean tick()
            {
                if ( age >= ticks ) return false;
                body.accept( age++ );
                return true;
            }

            @Override public void kill() { if ( end != null ) end.run(); }
        } );
    }

    /**
     * Runs r on the (delay+1)-th tick after queuing: delay 0 runs it on the next tick() call,
     * delay 5 on the sixth. A negative delay gives a sequence of zero or fewer ticks, so r never
     * runs, and r is skipped if the effects are cleared first.
     */
    public void later( int delay, Runnable r ) { seq( delay + 1, i -> { if ( i == delay ) r.run(); } ); }

    /**
     * Ties an entity to the animation list: kill() removes it once it is invalid, its ttl runs
     * out, or clear() runs. ttl ≤ 0 means no time limit; with ttl 40 tick returns true for ages
     * 0–39 and the 41st call removes it. Returns e so spawns can be wrapped inline.
     */
    public <T extends Entity> T own( T e, int ttl )
    {
        add( new Anim()
        {
            int age;

            // isValid is checked first, so age stops counting once the entity is gone.
            @Override public boolean tick() { return e.isValid() && (ttl <= 0 || age++ < ttl); }

            // A glow-team entry (see ghost) goes with the entity, so the scoreboard keeps none.
            @Override public void kill() { e.remove(); teams.values().forEach( t -> t.removeEntry( e.getUniqueId().toString() ) ); }
        } );
        return e;
    }

    /**
     * Builds a rotation whose local X points along forward and whose local Y points along up made
     * perpendicular to forward; local Z is forward × up. For forward (1,0,0) and up (0,1,0), right
     * is (0,0,1) and down = right × forward = (0,1,0), so the result is the identity. Neither
     * argument must be unit length, but forward must be non-zero.
     */
    public static Quaternionf basis( Vector forward, Vector up )
    {
        Vector3f fwd = v3( forward ).normalize();
        Vector3f refUp = v3( up ).normalize();
        Vector3f right = new Vector3f( fwd ).cross( refUp );

        // When forward is parallel to up the cross product vanishes, so world Y is used as the
        // reference, or world X when forward is within about 26° of vertical (|y| ≥ 0.9).
        if ( right.lengthSquared() < 1e-6 )
        {
            Vector3f alt = Math.abs( fwd.y ) < 0.9f
                ? new Vector3f( 0, 1, 0 )
                : new Vector3f( 1, 0, 0 );
            right = new Vector3f( fwd ).cross( alt );
        }

        right.normalize();
        // The columns (forward, down, right) form a right-handed orthonormal frame, which
        // setFromNormalized needs; that is why every column is normalized first.
        Vector3f down = new Vector3f( right ).cross( fwd ).normalize();
        return new Quaternionf().setFromNormalized( new Matrix3f( fwd, down, right ) );
    }

    /**
     * Converts Bukkit's double-precision vector into a new JOML float vector; the argument is not
     * changed.
     */
    public static Vector3f v3( Vector v ) { return new Vector3f( (float) v.getX(), (float) v.getY(), (float) v.getZ() ); }

    /**
     * Horizontal unit direction of v, with +Z as the fallback when v is nearly vertical
     * (horizontal length below 0.01); v itself is not modified.
     */
    public static Vector flat( Vector v )
    {
        Vector h = v.clone().setY( 0 );
        return h.lengthSquared() < 1e-4 ? new Vector( 0, 0, 1 ) : h.normalize();
    }

    /**
     * Stretches a unit block to len × thick × depth along the rotated local axes and centres it on
     * the entity: the translation is the rotated half-size, negated. With the identity rotation,
     * len 2 and thick = depth = 0.5 the translation is (−1, −0.25, −0.25), so the block spans −1
     * to 1 along X. With basis(), len runs along forward.
     */
    static Transformation box( Quaternionf rot, float len, float thick, float depth )
    {
        // Clamp to a tiny positive size.
        Vector3f sz = new Vector3f( Math.max( len, 0.001f ), Math.max( thick, 0.001f ), Math.max( depth, 0.001f ) );
        return new Transformation(
            new Quaternionf( rot ).transform( new Vector3f( sz ).mul( -0.5f ) ),
            new Quaternionf( rot ), sz, new Quaternionf() );
    }

    /**
     * Starts a client-side interpolation from the current transformation to t over duration ticks;
     * delay 0 makes it begin at once. Null or removed displays are ignored.
     */
    static void morph( Display d, Transformation t, int duration )
    {
        if ( d == null || !d.isValid() ) return;
        d.setInterpolationDelay( 0 );
        d.setInterpolationDuration( duration );
        d.setTransformation( t );
    }

    /**
     * Lays a sprite flat: local X stays world X, local Y becomes world −Z and the sprite's thin Z
     * axis points up, so a spin about local Z turns it in the ground plane.
     */
    public static final Quaternionf FLAT = basis( new Vector( 1, 0, 0 ), new Vector( 0, 0, -1 ) );

    public static Quaternionf plane( Vector forward, Vector up )
    {
        return basis( forward, up );
    }

    /**
     * Horizontal unit vector perpendicular to dir (dir × world up), or world X when dir is within
     * about 18° of vertical; dir (0,0,1) gives (−1,0,0).
     */
    public static Vector side( Vector dir )
    {
        return Math.abs( dir.clone().normalize().getY() ) > 0.95
            ? new Vector( 1, 0, 0 )
            : dir.clone().crossProduct( new Vector( 0, 1, 0 ) ).normalize();
    }

    /**
     * Cache of dyed paper stacks, one per model name, texture index and colour; entries are never
     * removed, so it grows with each distinct colour used.
     */
    final Map<String, ItemStack> stacks = new HashMap<>();

    /**
     * Returns a copy of the cached stack, so callers cannot alter the cached one. The key joins
     * name, index and RGB, e.g. "orb2#16777215" for a white orb at index 2. The stack is paper
     * whose item model is forgehud:vfx/<name>_<idx> and whose dyed colour is c, which must not be
     * null.
     */
    public ItemStack vfx( String name, int idx, Color c )
    {
        String key = name + idx + "#" + c.asRGB();
        return stacks.computeIfAbsent( key, k ->
        {
            ItemStack st = ItemStack.of( Material.PAPER );
            st.setData( DataComponentTypes.ITEM_MODEL, Key.key( "forgehud", "vfx/" + name + "_" + idx ) );
            st.setData( DataComponentTypes.DYED_COLOR, dyedColor( c ) );
            return st;
        } ).clone();
    }

    /**
     * Creates the DyedItemColor through reflection: the one-argument dyedItemColor(Color) factory
     * is tried first and, when that method is absent at runtime, the two-argument form with false
     * as its flag. Any other reflective failure, including a factory that throws, becomes an
     * IllegalStateException.
     */
    static DyedItemColor dyedColor( Color c )
    {
        try
        {
            try
            {
                return (DyedItemColor) DyedItemColor.class.getMethod( "dyedItemColor", Color.class ).invoke( null, c );
            }
            catch ( NoSuchMethodException older )
            {
                return (DyedItemColor) DyedItemColor.class.getMethod(
                    "dyedItemColor", Color.class, boolean.class ).invoke( null, c, false );
            }
        }
        catch ( ReflectiveOperationException e )
        {
            throw new IllegalStateException( "Unsupported Paper dyed color API", e );
        }
    }

    /**
     * Returns an unconfigured builder; nothing spawns until play() queues it and the next tick()
     * runs it.
     */
    public Sprite sprite( String name ) { return new Sprite( name ); }

    /**
     * One animated ItemDisplay: builder methods set its fields, play() queues it, and each tick
     * moves it through grow, hold and fade phases of the given lengths. life = grow + hold + fade,
     * and the display exists for life + 1 ticks.
     */
    public final class Sprite implements Anim
    {
        final String name;
        /**
         * Spawn location; when follow is set it is an offset added to the entity's location
         * instead, and drift moves it every tick. at() must be called before play(), since the
         * first tick reads it.
         */
        Location at;
        Color color = Color.WHITE;
        Quaternionf rot = new Quaternionf();
        /**
         * Scales at the start of grow, during hold, and at the end of fade; endSize null keeps
         * baseSize through the fade.
         */
        Vector3f startSize = new Vector3f( 0.1f ), baseSize = new Vector3f( 1 ), endSize;
        /**
         * Phase lengths in ticks, and startFade, the first texture index (0–3) passed to vfx().
         */
        int grow = 3, hold = 2, fade = 5, startFade;
        Display.Billboard bb = Display.Billboard.FIXED;
        /**
         * Spin in radians, interpolated over the whole life rather than just grow.
         */
        float spinStart, spinEnd;
        /**
         * Per-tick movement of at, multiplied by drag after each step.
         */
        Vector vel;
        double drag = 1;
        Vector3f offset = new Vector3f();
        Entity follow;
        /**
         * With pathStart set, the model's offset moves from pathStart to pathEnd following grow
         * progress; axis is the local axis the spin turns about.
         */
        Vector3f pathStart, pathEnd, axis = new Vector3f( 0, 0, 1 );
        boolean easeIn;
        /**
         * Multiplier on the Z scale only, applied after the phase scale is chosen.
         */
        float thinZ = 1;
        ItemDisplay d;
        /**
         * age counts ticks since spawn, fadeIdx is the texture index now shown, and life is filled
         * in by play().
         */
        int age, fadeIdx = -1, life;

        Sprite( String name )
        {
            this.name = name;
        }

        /**
         * Stores a copy, so drift mutates only the sprite's own location.
         */
        public Sprite at( Location l )
        {
            at = l.clone();
            return this;
        }

        public Sprite color( Color c )
        {
            color = c;
            return this;
        }

        /**
         * Copies r, so later changes to the caller's quaternion do not reach the sprite.
         */
        public Sprite rot( Quaternionf r )
        {
            rot = new Quaternionf( r );
            return this;
        }

        /**
         * Copies FLAT so the shared constant is never modified.
         */
        public Sprite flat() { rot = new Quaternionf( FLAT ); return this; }

        /**
         * CENTER billboard turns the display to face each viewer; rot and spin still apply on top.
         */
        public Sprite face() { bb = Display.Billboard.CENTER; return this; }

        public Sprite vertical() { bb = Display.Billboard.VERTICAL; return this; }

        /** Symmetric scale: start -> base on grow. */
        public Sprite size( float start, float base )
        {
            startSize = new Vector3f( start );
            baseSize = new Vector3f( base );
            return this;
        }

        public Sprite size( float start, float base, float end )
        {
            size( start, base );
            endSize = new Vector3f( end );
            return this;
        }

        /**
         * Keeps the given vectors themselves; state() copies them before use. A negative X flips
         * the model, which slash uses for mirrored arcs.
         */
        public Sprite scale( Vector3f start, Vector3f base )
        {
            startSize = start;
            baseSize = base;
            return this;
        }

        public Sprite end( Vector3f e ) { endSize = e; return this; }

        /**
         * grow and fade are at least 1 because state() divides by them; hold may be 0. Changing
         * these after play() does not change life.
         */
        public Sprite time( int grow, int hold, int fade )
        {
            this.grow = Math.max( 1, grow );
            this.hold = Math.max( 0, hold );
            this.fade = Math.max( 1, fade );
            return this;
        }

        /**
         * Clamped to 0–3, the range of texture indices that tick() steps through.
         */
        public Sprite dim( int f ) { startFade = Math.max( 0, Math.min( 3, f ) ); return this; }

        public Sprite spin( float fromDeg, float toDeg )
        {
            spinStart = (float) Math.toRadians( fromDeg );
            spinEnd = (float) Math.toRadians( toDeg );
            return this;
        }

        /**
         * Each tick moves at by vel, then scales vel by drag. With vel 0.04 up and drag 0.95 the
         * steps are 0.04, 0.038, 0.0361…, approaching 0.04 / (1 − 0.95) = 0.8 blocks in all; drag
         * 1 keeps a constant speed.
         */
        public Sprite drift( Vector v, double drag )
        {
            this.vel = v.clone();
            this.drag = drag;
            return this;
        }

        public Sprite offset( Vector3f o ) { offset = o; return this; }

        /**
         * Makes at an offset from e's location, re-read on every tick.
         */
        public Sprite follow( Entity e ) { follow = e; return this; }

        /**
         * Copies both points; the offset moves from start to end during grow, using the same
         * progress value as scale.
         */
        public Sprite path( Vector3f start, Vector3f end )
        {
            pathStart = new Vector3f( start );
            pathEnd = new Vector3f( end );
            return this;
        }

        /**
         * Squares grow progress, so scale and path start slowly and speed up: with grow 4 progress
         * runs 0.0625, 0.25, 0.5625, 1.
         */
        public Sprite ease() { easeIn = true; return this; }

        public Sprite axis( Vector3f a ) { axis = new Vector3f( a ).normalize(); return this; }

        public Sprite thin( float t ) { thinZ = t; return this; }

        /**
         * Fixes life from the current phase lengths and queues the sprite; the display is spawned
         * on the next tick().
         */
        public Sprite play()
        {
            life = grow + hold + fade;
            Fx.this.add( this );
            return this;
        }

        /**
         * Transformation the display should have at age a. Scale lerps start→base during grow,
         * stays at base through hold, then lerps base→end over fade if endSize is set. With the
         * defaults (0.1 → 1, grow 3, hold 2, fade 5) and end 1.2, age 1 gives 0.4, ages 3–5 give 1
         * and age 7 gives 1 + 0.2 × 2/5 = 1.08. The spin turns about axis in the sprite's own
         * frame, after rot.
         */
        Transformation state( int a )
        {
            float g = Math.min( 1, (float) a / grow );
            if ( easeIn ) g *= g;
            Vector3f s;
            if ( a <= grow )
                s = new Vector3f( startSize ).lerp( baseSize, g );
            else if ( endSize != null && a > grow + hold )
                s = new Vector3f( baseSize ).lerp( endSize, Math.min( 1, (float) (a - grow - hold) / fade ) );
            else
                s = new Vector3f( baseSize );
            s.z *= thinZ;

            // Keyframes never target past life, so the last one lands exactly on spinEnd.
            float angle = spinStart + (spinEnd - spinStart) * Math.min( 1, (float) a / life );
            Vector3f pos = pathStart == null ? new Vector3f( offset ) : new Vector3f( pathStart ).lerp( pathEnd, g ).add( offset );
            return new Transformation( pos, new Quaternionf( rot ).rotateAxis( angle, axis.x, axis.y, axis.z ), s, new Quaternionf() );
        }

        /**
         * The first call spawns the display already set to state(0); every call then sends the
         * next keyframe, steps the fade texture, and moves the display when it drifts or follows.
         */
        @Override
        public boolean tick()
        {
            if ( age == 0 )
            {
                Location loc = follow != null ? follow.getLocation().add( at.toVector() ) : at;
                // The consumer configures the display before it joins the world, so it never
                // appears at default scale or without its item.
                d = loc.getWorld().spawn( loc, ItemDisplay.class, e ->
                {
                    e.setItemStack( vfx( name, startFade, color ) );
                    e.setItemDisplayTransform( ItemDisplay.ItemDisplayTransform.NONE );
                    e.setBrightness( new Display.Brightness( 15, 15 ) );
                    e.setBillboard( bb );
                    e.setPersistent( false );
                    e.setViewRange( 4 );
                    e.setTeleportDuration( 1 );
                    e.addScoreboardTag( TAG );
                    e.setTransformation( state( 0 ) );
                } );
                fadeIdx = startFade;
            }
            else if ( d == null || !d.isValid() ) return false;

            // Keyframes go every tick during grow and every 3 ticks afterwards, plus one forced at
            // age == grow. Each aims at state(age + l) over l ticks, with l cut short so the
            // target never passes life. With grow 3, hold 2, fade 5 (life 10), keyframes go at
            // ages 0, 1, 2 (1 tick each), 3 and 6 (3 ticks each) and 9 (1 tick); at age 10 l is 0
            // and none is sent.
            int il = age < grow ? 1 : 3;
            if ( age % il == 0 || age == grow )
            {
                int l = Math.min( il, life - age );
                if ( l > 0 ) morph( d, state( age + l ), l );
            }
            if ( age >= grow + hold )
            {
                // During fade the texture index climbs from startFade + 1 to 3. With startFade 0,
                // grow + hold = 5 and fade 5, ages 5–6 show index 1, ages 7–8 index 2 and age 9
                // onward index 3; the stack is replaced only when the index changes.
                int fi = Math.min( 3, startFade + 1 + (int) ((age - grow - hold) * (3.0 - startFade) / fade) );

                if ( fi != fadeIdx )
                {
                    fadeIdx = fi;
                    d.setItemStack( vfx( name, fi, color ) );
                }
            }
            if ( vel != null )
            {
                // Drift moves the anchor before the teleport below, so the display reaches the new
                // spot this tick, smoothed by its 1-tick teleport duration.
                at.add( vel );
                vel.multiply( drag );
            }
            if ( vel != null || follow != null )
            {
                Location l = follow != null ? follow.getLocation().add( at.toVector() ) : at;
                d.teleport( l );
            }

            age++;
            // The call made at age == life still does its work and then returns false, so the
            // display lasts life + 1 calls.
            return age <= life;
        }

        @Override
        public void kill() { if ( d != null ) d.remove(); }
    }

    /**
     * Sword-arc effect. right is perpendicular to dir and swipe completes the frame; facing is
     * right turned toward swipe by sweepDeg, setting the tilt of the arc about dir. Two core
     * sprites and, when loudness ≥ 0.5, a dimmer wider one share the rotation basis(facing, dir),
     * and particles mark the arc tip and the hit point.
     */
    public void slash( Location o, Vector dir, double sweepDeg, double len, double radDeg, Palette p, double loudness, int grow, int hold, boolean mirror )
    {
        Vector d = dir.clone().normalize();
        Vector right = d.getCrossProduct( Math.abs( d.getY() ) > 0.95 ? new Vector( 1, 0, 0 ) : new Vector( 0, 1, 0 ) ).normalize();
        Vector swipe = right.getCrossProduct( d ).normalize();
        double rad = Math.toRadians( sweepDeg );
        Vector facing = right.clone().multiply( Math.cos( rad ) ).add( swipe.clone().multiply( Math.sin( rad ) ) );
        // radDeg above 260 picks arc_full, above 175 arc_wide, otherwise arc_narrow; 180 gives
        // arc_wide.
        String shape = radDeg > 260 ? "arc_full" : radDeg > 175 ? "arc_wide" : "arc_narrow";
        // The sprites are anchored 0.55 × len behind o along dir.
        Location origin = o.clone().subtract( d.clone().multiply( len * 0.55 ) );
        Quaternionf rot = basis( facing, d );
        // Scale is len / 0.35, so len 1.4 gives 4; mirror negates X, flipping the arc.
        float s = (float) (len / 0.35), sgn = mirror ? -1 : 1;
        // Starting roll is 0.45 of the arc angle, capped at 1.1 rad, converted to degrees: radDeg
        // 90 gives 0.707 rad ≈ 40.5°, radDeg 180 hits the cap ≈ 63°; it unwinds to −10 % of that
        // by the end.
        float roll = (float) Math.toDegrees( Math.min( 1.1, Math.toRadians( radDeg ) * 0.45 ) );
        Color hot = p.dust();
        // Grow lasts two ticks more than requested and never under 2: grow 1 gives 3, grow −3
        // gives 2.
        int g = Math.max( 2, grow + 2 );

        sprite( shape ).at( origin ).color( hot ).rot( rot )
            .scale( new Vector3f( sgn * s * 0.8f, s * 0.8f, 1 ), new Vector3f( sgn * s, s, 1 ) )
            .end( new Vector3f( sgn * s * 1.06f, s * 1.06f, 1 ) )
            .spin( sgn * roll, -sgn * roll * 0.1f ).time( g, hold, 5 ).play();

        sprite( shape ).at( origin ).color( hot ).rot( rot )
            .scale( new Vector3f( sgn * s * 0.84f, s * 0.84f, 1 ), new Vector3f( sgn * s * 0.98f, s * 0.98f, 1 ) )
            .end( new Vector3f( sgn * s * 1.02f, s * 1.02f, 1 ) )
            .spin( sgn * roll * 0.9f, -sgn * roll * 0.1f ).time( g, hold, 4 ).play();

        if ( loudness >= 0.5 )
            sprite( shape ).at( origin ).color( hot ).rot( rot ).dim( 2 )
                .scale( new Vector3f( sgn * s * 0.9f, s * 0.9f, 1 ), new Vector3f( sgn * s * 1.12f, s * 1.12f, 1 ) )
                .end( new Vector3f( sgn * s * 1.2f, s * 1.2f, 1 ) )
                .spin( sgn * roll * 1.2f, -sgn * roll * 0.3f ).time( g + 1, hold + 2, 8 ).play();

        // Tip of the arc: dir turned by half of radDeg toward facing (the other way when
        // mirrored), scaled to len from origin. For radDeg 90 that is len × (0.707 dir + 0.707
        // facing).
        Vector out = d.clone().multiply( Math.cos( Math.toRadians( radDeg / 2 ) ) )
            .add( facing.clone().multiply( sgn * Math.sin( Math.toRadians( radDeg / 2 ) ) ) ).multiply( len );
        Location tip = origin.clone().add( out );
        World w = o.getWorld();
        w.spawnParticle( Particle.DUST_COLOR_TRANSITION, tip, 5, 0.15, 0.15, 0.15, 0,
            new Particle.DustTransition( Color.WHITE, hot, 1.1f ) );
        w.spawnParticle( Particle.ELECTRIC_SPARK, o, 4, 0.35 * len, 0.2 * len, 0.35 * len, 0.08 );
    }

    /**
     * Cross mark facing along dir: a = side(dir) and b = −(a × dir) span the plane perpendicular
     * to dir, so the model's flat face looks along dir. A main sprite spinning in from −25° and a
     * dimmer, larger one share that rotation at 2.2 × len, then impact() adds a flash of 1.6 ×
     * len.
     */
    public void cross( Location o, Vector dir, double len, Palette p, int hold )
    {
        Vector d = dir.clone().normalize();
        Vector a = side( d ), b = a.getCrossProduct( d ).normalize().multiply( -1 );
        Color hot = p.dust();
        Quaternionf rot = basis( a, b );
        float s = (float) len * 2.2f;

        sprite( "cross" ).at( o ).color( hot ).rot( rot )
            .size( s * 0.3f, s, s * 1.08f ).spin( -25, 0 ).time( 3, hold, 6 ).play();
        sprite( "cross" ).at( o ).color( hot ).rot( rot ).dim( 2 )
            .size( s * 0.5f, s * 1.2f, s * 1.35f ).time( 3, hold + 2, 8 ).play();

        impact( o, hot, (float) len * 1.6f );
    }

    /**
     * Beam from a to b made of two sprites at the midpoint, on perpendicular planes that both
     * contain the a–b line, so it reads from any side. Each widens from 0.01 to thick during grow
     * and narrows back during fade, while its length stays 1.15 × distance so it overlaps both
     * ends. Points closer than 0.05 draw nothing; both ends get a glow.
     */
    public void beam( Location a, Location b, Palette p, double width, int hold )
    {
        Vector d = b.toVector().subtract( a.toVector() );
        double len = d.length();
        if ( len < 0.05 )

            return;
        Location mid = a.clone().add( d.clone().multiply( 0.5 ) );
        Vector s1 = side( d ), s2 = d.clone().crossProduct( s1 ).normalize();
        Color hot = p.dust();
        // Width 0.3 gives 0.78; the floor is 0.2.
        float thick = (float) Math.max( 0.2, width * 2.6 );
        float ln = (float) len * 1.15f;
        for ( Vector s : new Vector[]
        { s1, s2 } )
            sprite( "beam" ).at( mid ).color( hot ).rot( basis( s, d ) )
                .scale( new Vector3f( 0.01f, ln, 1 ), new Vector3f( thick, ln, 1 ) )
                .end( new Vector3f( 0.01f, ln, 1 ) ).time( 2, hold, 5 ).play();
        glow( a, hot, (float) width * 3.0f, hold + 2 );
        glow( b, hot, (float) width * 3.0f, hold + 2 );
    }

    /**
     * Vertical beam of the given height over o, built like beam() on the fixed X and Z planes,
     * plus a flat ground ring growing from radius to 4 × radius and a glow near the base.
     */
    public void pillar( Location o, double height, Palette p, double radius, int hold )
    {
        Color hot = p.dust();
        Location mid = o.clone().add( 0, height / 2, 0 );
        // Radius 0.5 gives 1.4; the floor is 0.4.
        float thick = (float) Math.max( 0.4, radius * 2.8 );
        float ln = (float) height * 1.2f;
        for ( int i = 0; i < 2; i++ )
        {
            Vector s = i == 0 ? new Vector( 1, 0, 0 ) : new Vector( 0, 0, 1 );
            sprite( "beam" ).at( mid ).color( hot ).rot( basis( s, new Vector( 0, 1, 0 ) ) )
                .scale( new Vector3f( 0.01f, ln, 1 ), new Vector3f( thick, ln, 1 ) )
                .end( new Vector3f( 0.01f, ln * 1.05f, 1 ) ).time( 3, hold, 6 ).play();
        }
        sprite( "ring" ).at( o.clone().add( 0, 0.08, 0 ) ).color( hot ).flat()
            .size( (float) radius, (float) radius * 4.0f, (float) radius * 5.0f ).time( 3, hold, 6 ).play();
        glow( o.clone().add( 0, 0.4, 0 ), hot, (float) radius * 4.0f, hold + 3 );
    }

    /**
     * Ground ring burst: an outer ring, a dimmer inner ring and a flat orb, each slightly higher
     * than the last so the overlapping flat sprites do not share one plane.
     */
    public void shockwave( Location o, double radius, Palette p, int grow )
    {
        Location g = o.clone();

        // Snaps to just above the block surface: y 64.0 and y 63.995 both become 64.06, since the
        // +0.01 lets a value just under a whole number round up.
        g.setY( Math.floor( g.getY() + 0.01 ) + 0.06 );
        Color hot = p.dust();
        // Radius 2 gives scale 5.
        float s = (float) (radius / 0.4);

        sprite( "ring" ).at( g ).color( hot ).flat()
            .size( s * 0.08f, s, s * 1.06f ).time( Math.max( 2, grow ), 0, 5 ).play();

        sprite( "ring" ).at( g.clone().add( 0, 0.02, 0 ) ).color( hot ).flat().dim( 1 )
            .size( s * 0.05f, s * 0.7f, s * 0.74f ).time( Math.max( 2, grow + 1 ), 0, 5 ).play();

        sprite( "orb" ).at( g.clone().add( 0, 0.03, 0 ) ).color( hot ).flat().dim( 1 )
            .size( s * 0.2f, s * 0.55f, s * 0.6f ).time( 2, 1, 5 ).play();
    }

    /**
     * Pair of flat, counter-rotating rune circles on the ground. The returned Runnable ends them
     * early: for each sprite not yet fading it cuts hold so the fade starts at the current age, or
     * right after grow while still growing. life was fixed by play() and is not recomputed, so
     * each sprite still runs to its original end, resting in its final fade state meanwhile.
     */
    public Runnable sigil( Location o, double radius, Palette p, int ticks, double spinDeg )
    {
        Location g = o.clone();
        g.setY( Math.floor( g.getY() + 0.01 ) + 0.05 );
        Color hot = p.dust();
        // Total spin is spinDeg per tick over ticks; the inner ring turns 1.4 times as far the
        // other way.
        float s = (float) (radius / 0.46), deg = (float) (spinDeg * ticks);
        String shape = p == BLOOD || p == SHADOW || p == FEL || p == SOUL ? "rune_b" : "rune_a";
        // With grow 6 and fade 8 the outer sprite's life equals ticks whenever ticks ≥ 14: ticks
        // 40 gives hold 26 and life 40, while the inner one, growing for 8, gets life 42.
        int hold = Math.max( 0, ticks - 14 );

        Sprite a = sprite( shape ).at( g ).color( hot ).flat()
            .size( s * 0.3f, s, s * 1.04f ).spin( 0, deg ).time( 6, hold, 8 ).play();

        Sprite b = sprite( shape.equals( "rune_a" ) ? "rune_b" : "rune_a" ).at( g.clone().add( 0, 0.02, 0 ) ).color( hot ).flat().dim( 2 )
            .size( s * 0.2f, s * 0.62f, s * 0.6f ).spin( 0, -deg * 1.4f ).time( 8, hold, 8 ).play();

        return () ->
        {
            for ( Sprite r : new Sprite[]
            { a, b } )
                if ( r.age < r.grow + r.hold ) r.hold = Math.max( 0, r.age - r.grow );
        };
    }

    /**
     * Flat crack decals on the ground in a fixed ember colour, each turned randomly about the
     * vertical and stacked 0.005 apart, lasting 3 + 40 + 12 ticks.
     */
    public void cracks( Location o, Vector dir, int power, double radius )
    {
        Location g = o.clone();
        g.setY( Math.floor( g.getY() + 0.01 ) + 0.04 );
        // Power 0–2 gives one decal, 3–5 two, 6 and up three; negative power still gives one.
        int n = Math.max( 1, Math.min( 3, power / 3 + 1 ) );
        for ( int i = 0; i < n; i++ )
        {
            Quaternionf rot = new Quaternionf( FLAT ).rotateZ( (float) (Math.random() * Math.PI * 2) );
            sprite( "crack" ).at( g.clone().add( 0, 0.005 * i, 0 ) ).color( EMBER.dust() )
                .rot( rot ).size( (float) radius * 0.6f, (float) radius * 2.2f ).time( 3, 40, 12 ).play();
        }
    }

    public void debris( Location o, int n, double force )
    {
        World w = o.getWorld();
        // Samples the block half a block below o; air or non-solid blocks fall back to cobbled
        // deepslate so the debris is always a solid block.
        BlockData mat = o.clone().add( 0, -0.5, 0 ).getBlock().getBlockData();
        if ( mat.getMaterial().isAir() || !mat.getMaterial().isSolid() )
            mat = Material.COBBLED_DEEPSLATE.createBlockData();
        for ( int i = 0; i < n; i++ )
        {
            // Each block starts at a random angle up to 1.2 blocks from o and flies outward along
            // that same angle.
            double ang = Math.random() * Math.PI * 2, d = Math.random() * 1.2;
            FallingBlock b = w.spawnFallingBlock( o.clone().add( Math.cos( ang ) * d, 0.3, Math.sin( ang ) * d ), mat );
            b.setDropItem( false );
            b.setHurtEntities( false );
            b.setPersistent( false );
            b.addScoreboardTag( TAG );
            b.addScoreboardTag( "forge_debris" );
            // With force 1 the horizontal speed is 0.15–0.45 and the upward speed 0.35–0.8 blocks
            // per tick; force scales all three.
            b.setVelocity( new Vector( Math.cos( ang ) * (0.15 + Math.random() * 0.3) * force, (0.35 + Math.random() * 0.45) * force, Math.sin( ang ) * (0.15 + Math.random() * 0.3) * force ) );
            // own() removes any block still in flight after 40 ticks or on clear(); one already
            // invalid is just dropped from the list.
            own( b, 40 );
        }
        w.spawnParticle( Particle.BLOCK, o.clone().add( 0, 0.3, 0 ), 50, 1, 0.2, 1, 0.2, mat );
        sprite( "smoke" ).at( o.clone().add( 0, 0.6, 0 ) ).color( Color.fromRGB( 90, 80, 76 ) ).face()
            .size( 1, 3.2f, 4.2f ).time( 4, 4, 12 ).drift( new Vector( 0, 0.04, 0 ), 0.95 ).play();
    }

    /**
     * Flat casting circle: the "sigil_" + kind model twice, counter-rotating, a ring rising off
     * the ground and particle dust. burst gives longer holds, more spin, a higher rise (2.4
     * instead of 1.3 blocks) and extra end-rod particles.
     */
    public void castSigil( Location o, String kind, Color hot, float radius, boolean burst )
    {
        Location g = o.clone();
        g.setY( Math.floor( g.getY() + 0.01 ) + 0.04 );
        // Radius 0.92 gives scale 2.
        float s = radius / 0.46f;
        sprite( "sigil_" + kind ).at( g ).color( hot ).flat()
            .size( s * 0.2f, s, s * 1.08f ).spin( 0, burst ? 200 : 120 )
            .time( 3, burst ? 10 : 4, 7 ).play();
        sprite( "sigil_" + kind ).at( g.clone().add( 0, 0.02, 0 ) ).color( hot ).flat().dim( 2 )
            .size( s * 0.4f, s * 1.2f, s * 1.3f ).spin( 0, -90 ).time( 4, burst ? 8 : 2, 6 ).play();
        sprite( "ring" ).at( g.clone().add( 0, 0.05, 0 ) ).color( hot ).flat()
            .size( s * 0.2f, s * 0.9f, s * 1.1f ).path( new Vector3f(), new Vector3f( 0, burst ? 2.4f : 1.3f, 0 ) )
            .time( 6, 0, 5 ).play();
        g.getWorld().spawnParticle( Particle.DUST_COLOR_TRANSITION, g.clone().add( 0, 0.4, 0 ),
            burst ? 30 : 14, radius * 0.4, 0.25, radius * 0.4, 0,
            new Particle.DustTransition( hot, Color.WHITE, 1.1f ) );
        if ( burst ) g.getWorld().spawnParticle( Particle.END_ROD, g.clone().add( 0, 0.6, 0 ),
            16, radius * 0.3, 0.4, radius * 0.3, 0.04 );
    }

    /**
     * Returns a configured but unplayed sprite; the caller must still call play(). Start and base
     * size are equal, so it appears at full size.
     */
    public Sprite prop( String name, Location at, Quaternionf rot, Color c, float size )
    {
        return sprite( name ).at( at ).color( c ).rot( rot ).size( size, size );
    }

    /**
     * Rotation whose local Y points along tilt and whose local X points along upHint with its tilt
     * component removed. When upHint is nearly parallel to tilt, side(tilt) takes its place.
     */
    public static Quaternionf along( Vector tilt, Vector upHint )
    {
        Vector t = tilt.clone().normalize();
        Vector hint = upHint.clone().subtract( t.clone().multiply( upHint.dot( t ) ) );
        if ( hint.lengthSquared() < 1e-4 )

            hint = side( t );
        return basis( hint.normalize(), t );
    }

    /**
     * Sprite that drops from dropHeight above its resting height lift × size down to it during grow,
     * easing in, then holds and fades over 6 ticks; path takes the higher point first. Returns
     * grow, the tick count until it lands.
     */
    public int plunge( String name, Location o, Color c, float size, float lift, float dropHeight, int grow, int hold, Quaternionf flatRot )
    {
        Vector3f rest = new Vector3f( 0, lift * size, 0 ), top = new Vector3f( 0, lift * size + dropHeight, 0 );
        sprite( name ).at( o ).color( c ).rot( flatRot ).size( size, size ).path( top, rest ).ease().time( grow, hold, 6 ).play();
        return grow;
    }

    /**
     * Billboarded orb growing from 0.3 × size to size in 2 ticks; a negative hold counts as 0.
     */
    public void glow( Location o, Color c, float size, int hold )
    {
        sprite( "orb" ).at( o ).color( c ).face().size( size * 0.3f, size, size * 1.1f ).time( 2, Math.max( 0, hold ), 4 ).play();
    }

    /**
     * Star spinning 40°, an orb slightly larger than size, and five sparks whose speed grows with
     * size (size 2 gives 0.45).
     */
    public void impact( Location o, Color c, float size )
    {
        sprite( "star" ).at( o ).color( c ).face()
            .size( size * 0.2f, size, size * 1.25f ).spin( 0, 40 ).time( 2, 1, 5 ).play();
        sprite( "orb" ).at( o ).color( c ).face()
            .size( size * 0.3f, size * 1.2f, size * 1.4f ).time( 2, 1, 4 ).play();
        sparks( o, c, 5, 0.25 + size * 0.1 );
    }

    /**
     * Each spark gets a random direction whose vertical part, before normalizing, lies between
     * −0.2 and 0.6 against ±0.5 horizontally, so most fly upward, at 0.6–1.2 × speed and for 4–7
     * hold ticks. With drag 0.82 a spark launched at v travels under v / 0.18 ≈ 5.6 v blocks.
     */
    public void sparks( Location o, Color c, int n, double speed )
    {
        for ( int i = 0; i < n; i++ )
        {
            Vector drift = new Vector( Math.random() - 0.5, Math.random() * 0.8 - 0.2, Math.random() - 0.5 ).normalize()
                .multiply( speed * (0.6 + Math.random() * 0.6) );
            sprite( "spark" ).at( o ).color( c ).face().size( 0.35f, 0.45f, 0.05f ).spin( 0, 180 )
                .drift( drift, 0.82 ).time( 1, 4 + (int) (Math.random() * 4), 4 ).play();
        }
    }

    /**
     * Lightning flash from a to b: two crossed sprites along the line as in beam(), 1 tick of
     * growth and 7 ticks in all, and a small glow at b. Points closer than 0.1 draw nothing.
     */
    public void bolt( Location a, Location b, Color c )
    {
        Vector d = b.toVector().subtract( a.toVector() );
        double len = d.length();
        if ( len < 0.1 )

            return;
        Location mid = a.clone().add( d.clone().multiply( 0.5 ) );
        Vector s1 = side( d ), s2 = d.clone().crossProduct( s1 ).normalize();
        for ( Vector s : new Vector[]
        { s1, s2 } )
            sprite( "bolt" ).at( mid ).color( c ).rot( basis( s, d ) )
                .scale( new Vector3f( (float) len * 0.35f, (float) len, 1 ), new Vector3f( (float) len * 0.45f, (float) len * 1.05f, 1 ) )
                .time( 1, 2, 3 ).play();
        glow( b, c, 1.4f, 2 );
    }

    /**
     * Upright flame that turns toward the viewer about the vertical and rises 0.02 blocks every
     * tick without slowing (drag 1).
     */
    public void flame( Location o, Color c, float size, int hold )
    {
        sprite( "flame" ).at( o ).color( c ).vertical()
            .size( size * 0.4f, size, size * 0.8f ).time( 3, hold, 5 ).drift( new Vector( 0, 0.02, 0 ), 1 ).play();
    }

    /**
     * Billboarded puff with a random spin of up to ±60° that rises 0.03 at first, slowing by 3 %
     * per tick.
     */
    public void smoke( Location o, Color c, float size, int hold )
    {
        sprite( "smoke" ).at( o ).color( c ).face()
            .size( size * 0.5f, size, size * 1.5f ).spin( 0, (float) (Math.random() * 120 - 60) ).time( 4, hold, 10 ).drift( new Vector( 0, 0.03, 0 ), 0.97 ).play();
    }

    public void skull( Location o, Color c, float size, int hold )
    {
        sprite( "skull" ).at( o ).color( c ).face().size( size * 0.3f, size, size * 1.2f ).time( 3, hold, 6 ).drift( new Vector( 0, 0.05, 0 ), 0.96 ).play();
    }

    /**
     * Growing, spinning swirl that lies flat on the ground when flat is true and faces the viewer
     * otherwise.
     */
    public void swirl( Location o, Color c, float size, int hold, float spinDeg, boolean flat )
    {
        Sprite s = sprite( "swirl" ).at( o ).color( c ).size( size * 0.3f, size, size * 1.1f )
            .spin( 0, spinDeg ).time( 4, hold, 6 );
        if ( flat ) s.flat();
        else s.face();
        s.play();
    }

    /**
     * Claw mark oriented like cross(), facing along dir, with an impact at 0.6 × size.
     */
    public void claw( Location o, Vector dir, Color c, float size )
    {
        Vector d = dir.clone().normalize();
        Vector a = side( d ), b = a.getCrossProduct( d ).normalize().multiply( -1 );

        sprite( "claw" ).at( o ).color( c ).rot( basis( a, b ) )
            .size( size * 0.4f, size, size * 1.1f ).spin( -20, 0 ).time( 2, 2, 6 ).play();
        impact( o, c, size * 0.6f );
    }

    /**
     * Shard whose local Y points along dir, with side(dir) as the model's X; dir need not be
     * normalized.
     */
    public void shard( Location o, Vector dir, Color c, float size, int hold )
    {
        sprite( "shard" ).at( o ).color( c ).rot( basis( side( dir ), dir ) )
            .size( size * 0.2f, size, size ).time( 3, hold, 5 ).play();
    }

    /**
     * Draws one step of a rising three-strand spiral, to be called with an increasing tick.
     * Strands sit 2.094 rad (a third of a turn) apart and advance 0.35 rad per tick, while the
     * height climbs to height over 20 ticks and restarts: tick 10 places them at half height.
     */
    public void spiralUp( Location o, Color c, double radius, double height, int tick )
    {
        for ( int i = 0; i < 3; i++ )
        {
            double a = tick * 0.35 + i * 2.094, y = (tick % 20) / 20.0 * height;
            o.getWorld().spawnParticle( Particle.DUST_COLOR_TRANSITION,
                o.clone().add( Math.cos( a ) * radius, y, Math.sin( a ) * radius ), 1, 0, 0, 0, 0,
                new Particle.DustTransition( Color.WHITE, c, 1.0f ) );
        }
    }

    /**
     * Spawns a display of st at uniform scale size, optionally outlined in glow, and registers it
     * with own() without a time limit, so it lasts until removed or cleared.
     */
    public ItemDisplay item( Location o, ItemStack st, float size, Color glow )
    {
        return own( o.getWorld().spawn( o, ItemDisplay.class, e ->
        {
            e.setItemStack( st );
            e.setItemDisplayTransform( ItemDisplay.ItemDisplayTransform.NONE );
            e.setBrightness( new Display.Brightness( 15, 15 ) );
            e.setPersistent( false );
            e.setTeleportDuration( 1 );
            e.setInterpolationDuration( 1 );
            e.addScoreboardTag( TAG );
            if ( glow != null )
            {
                e.setGlowing( true );
                e.setGlowColorOverride( glow );
            }
            e.setTransformation( new Transformation( new Vector3f(), new Quaternionf(), new Vector3f( size ), new Quaternionf() ) );
        } ), 0 );
    }

    /**
     * BlockDisplay with the given transformation, using light for both block and sky brightness.
     * Unlike block(), it is not passed to own(), so clear() does not remove it.
     */
    BlockDisplay plate( Location o, Material m, Transformation t, Color glow, int light )
    {
        return o.getWorld().spawn( o, BlockDisplay.class, bd ->
        {
            bd.setBlock( m.createBlockData() );
            bd.setBrightness( new Display.Brightness( light, light ) );
            bd.setPersistent( false );
            bd.addScoreboardTag( TAG );
            bd.setTransformation( t );
            if ( glow != null )
            {
                bd.setGlowing( true );
                bd.setGlowColorOverride( glow );
            }
        } );
    }

    /**
     * Cube of edge size centred on o: the −size/2 translation moves the unit block's corner so its
     * centre sits on the entity, e.g. size 0.5 spans −0.25 to 0.25 on each axis. It stays until
     * removed or cleared.
     */
    public BlockDisplay block( Location o, Material m, float size, Color glow )
    {
        return own( plate( o, m,
            new Transformation( new Vector3f( -size / 2f ), new Quaternionf(), new Vector3f( size ), new Quaternionf() ),
            glow, 15 ), 0 );
    }

    /**
     * Points the model's (1,1,0) diagonal along dir, then rolls it rollRad about dir, and moves
     * the display to o. Only the interpolation delay is reset, so the duration already on the
     * display (1 tick for item()) applies.
     */
    public static void aim( ItemDisplay e, Location o, Vector dir, double rollRad, float size )
    {
        if ( !e.isValid() ) return;
        Vector3f d = v3( dir ).normalize();
        Quaternionf r = new Quaternionf().rotateAxis( (float) rollRad, d )
            .mul( new Quaternionf().rotationTo( new Vector3f( 1, 1, 0 ).normalize(), d ) );
        e.teleport( o );
        e.setInterpolationDelay( 0 );
        e.setTransformation( new Transformation( new Vector3f(), r, new Vector3f( size ), new Quaternionf() ) );
    }

    /**
     * Moves the display to o and sets its rotation to along(axis, up): model Y along axis, model X
     * toward up, with a 1-tick interpolation.
     */
    public static void aimModel( ItemDisplay e, Location o, Vector axis, Vector up, float size )
    {
        if ( !e.isValid() ) return;
        e.teleport( o );
        e.setInterpolationDelay( 0 );
        e.setInterpolationDuration( 1 );
        e.setTransformation( new Transformation( new Vector3f(), along( axis, up ),
            new Vector3f( size ), new Quaternionf() ) );
    }

    /**
     * Yaw-only rotation turning local +Z toward dir's horizontal direction: dir (1,0,0) gives
     * atan2(1, 0) = 90°, which carries +Z to +X.
     */
    public static Quaternionf facing( Vector dir )
    {
        return new Quaternionf().rotateY( (float) Math.atan2( dir.getX(), dir.getZ() ) );
    }

    /**
     * Stretches a block display into a bar of length len and square thickness thick along forward,
     * centred on o; the up hint switches to world X when forward is within about 26° of vertical,
     * and the change interpolates over 1 tick.
     */
    public static void orient( BlockDisplay bd, Location o, Vector forward, float len, float thick )
    {
        if ( !bd.isValid() ) return;
        bd.teleport( o );
        morph( bd, box( basis( forward, Math.abs( forward.getY() ) > 0.9
            ? new Vector( 1, 0, 0 ) : new Vector( 0, 1, 0 ) ), len, thick, thick ), 1 );
    }

    public enum Pose { RUN, STRIKE, LUNGE, CROUCH, FLOURISH, SLAM, CAST, KNEEL }

    /**
     * Turns on the entity's outline and adds it, by UUID string, to the team whose colour tints
     * that outline.
     */
    public void glow( Entity e, ChatColor color )
    {
        e.setGlowing( true );
        team( color ).addEntry( e.getUniqueId().toString() );
    }

    /**
     * One team per colour, created on first use and reused afterwards.
     */
    final Map<ChatColor, Team> teams = new EnumMap<>( ChatColor.class );

    /**
     * Looks up or registers the team forge_glow_<colour> on the main scoreboard, so a team already
     * there under that name is reused; its colour is set when it is first cached here.
     */
    Team team( ChatColor color )
    {
        return teams.computeIfAbsent( color, c ->
        {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            String name = "forge_glow_" + c.name().toLowerCase( Locale.ROOT );
            Team t = sb.getTeam( name );
            if ( t == null ) t = sb.registerNewTeam( name );
            t.setColor( c );
            return t;
        } );
    }

    /**
     * Spawns a marker armor stand dressed as who, in the given pose. Armor comes from who's worn
     * pieces, falling back to a head of who for the helmet and leather dyed kit for the rest. It
     * is registered with own() without a time limit, and vanishTicks > 0 schedules vanish() with
     * kit as the halo colour.
     */
    public ArmorStand ghost( Player who, Location origin, Pose pose, int vanishTicks, Color kit, ChatColor glow, ItemStack mainHand, ItemStack offHand )
    {
        ArmorStand s = origin.getWorld().spawn( origin, ArmorStand.class, e ->
        {
            e.setMarker( true );
            e.setBasePlate( false );
            e.setArms( true );
            e.setGravity( false );
            e.setInvulnerable( true );
            e.setPersistent( false );
            e.setSilent( true );
            e.addScoreboardTag( TAG );
            e.setGlowing( glow != null );

            ItemStack head = new ItemStack( Material.PLAYER_HEAD );
            SkullMeta sm = (SkullMeta) head.getItemMeta();
            sm.setOwningPlayer( who );
            head.setItemMeta( sm );

            EntityEquipment eq = e.getEquipment();
            EntityEquipment gear = who.getEquipment();
            eq.setHelmet( worn( gear.getHelmet(), head ) );
            eq.setChestplate( worn( gear.getChestplate(), dyed( Material.LEATHER_CHESTPLATE, kit ) ) );
            eq.setLeggings( worn( gear.getLeggings(), dyed( Material.LEATHER_LEGGINGS, kit ) ) );
            eq.setBoots( worn( gear.getBoots(), dyed( Material.LEATHER_BOOTS, kit ) ) );
            ItemStack heldMain = gear.getItemInMainHand();
            ItemStack heldOff = gear.getItemInOffHand();
            // With mainHand null the main hand stays empty; otherwise who's item is copied if it
            // carries an item model component, else mainHand is used.
            if ( mainHand != null ) eq.setItemInMainHand(
                !heldMain.isEmpty() && heldMain.hasData( DataComponentTypes.ITEM_MODEL ) ? heldMain.clone() : mainHand );
            // The off hand is set when offHand is given or who holds something there; who's item
            // wins if it carries an item model component, otherwise offHand, which may be null.
            if ( offHand != null || !heldOff.isEmpty() ) eq.setItemInOffHand(
                !heldOff.isEmpty() && heldOff.hasData( DataComponentTypes.ITEM_MODEL ) ? heldOff.clone() : offHand );
            pose( e, pose );
        } );
        if ( glow != null ) team( glow ).addEntry( s.getUniqueId().toString() );

        own( s, 0 );
        // Going through later() means clear() cancels the vanish, and own() then removes the stand
        // instead.
        if ( vanishTicks > 0 ) later( vanishTicks, () -> vanish( s, kit ) );
        return s;
    }

    /**
     * Copy of the worn piece, or fallback when the slot is null or empty.
     */
    static ItemStack worn( ItemStack gear, ItemStack fallback )
    {
        return gear != null && !gear.isEmpty() ? gear.clone() : fallback;
    }

    /**
     * m must be a leather armor material, since its meta is cast to LeatherArmorMeta.
     */
    public static ItemStack dyed( Material m, Color c )
    {
        ItemStack it = new ItemStack( m );
        LeatherArmorMeta lm = (LeatherArmorMeta) it.getItemMeta();
        lm.setColor( c );
        it.setItemMeta( lm );
        return it;
    }

    /**
     * Angles are written in degrees and scaled by D into the radians EulerAngle uses. FLOURISH and
     * CAST leave the leg poses as they were.
     */
    public static void pose( ArmorStand s, Pose p )
    {
        double D = Math.PI / 180;
        switch ( p )
        {
            case RUN ->
            {
                s.setRightArmPose( new EulerAngle( -40 * D, 0, 10 * D ) );
                s.setLeftArmPose( new EulerAngle( 35 * D, 0, -10 * D ) );
                s.setRightLegPose( new EulerAngle( -35 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 30 * D, 0, 0 ) );
                s.setBodyPose( EulerAngle.ZERO );
            }

            case STRIKE ->
            {
                s.setRightArmPose( new EulerAngle( -100 * D, -30 * D, 0 ) );
                s.setLeftArmPose( new EulerAngle( -20 * D, 0, -60 * D ) );
                s.setBodyPose( new EulerAngle( 0, -25 * D, 0 ) );
                s.setRightLegPose( new EulerAngle( -25 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 20 * D, 0, 0 ) );
            }

            case LUNGE ->
            {
                s.setRightArmPose( new EulerAngle( -85 * D, 0, 0 ) );
                s.setLeftArmPose( new EulerAngle( -85 * D, 0, 0 ) );
                s.setBodyPose( new EulerAngle( 18 * D, 0, 0 ) );
                s.setRightLegPose( new EulerAngle( -50 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 40 * D, 0, 0 ) );
            }

            case CROUCH ->
            {
                s.setRightArmPose( new EulerAngle( 20 * D, 0, 40 * D ) );
                s.setLeftArmPose( new EulerAngle( 20 * D, 0, -40 * D ) );
                s.setBodyPose( new EulerAngle( 30 * D, 0, 0 ) );
                s.setRightLegPose( new EulerAngle( -70 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 10 * D, 0, 0 ) );
            }

            case FLOURISH ->
            {
                s.setRightArmPose( new EulerAngle( -150 * D, 0, 20 * D ) );
                s.setLeftArmPose( new EulerAngle( -150 * D, 0, -20 * D ) );
                s.setBodyPose( EulerAngle.ZERO );
            }

            case SLAM ->
            {
                s.setRightArmPose( new EulerAngle( -170 * D, 0, 0 ) );
                s.setLeftArmPose( new EulerAngle( -170 * D, 0, 0 ) );
                s.setBodyPose( new EulerAngle( -10 * D, 0, 0 ) );
                s.setRightLegPose( new EulerAngle( -20 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 20 * D, 0, 0 ) );
            }

            case CAST ->
            {
                s.setRightArmPose( new EulerAngle( -120 * D, 20 * D, 0 ) );
                s.setLeftArmPose( new EulerAngle( -120 * D, -20 * D, 0 ) );
                s.setBodyPose( new EulerAngle( -8 * D, 0, 0 ) );
            }

            case KNEEL ->
            {
                s.setRightArmPose( new EulerAngle( -10 * D, 0, 20 * D ) );
                s.setLeftArmPose( new EulerAngle( -60 * D, 0, -10 * D ) );
                s.setBodyPose( new EulerAngle( 15 * D, 0, 0 ) );
                s.setRightLegPose( new EulerAngle( -90 * D, 0, 0 ) );
                s.setLeftLegPose( new EulerAngle( 0, 0, 0 ) );
            }
        }
    }

    /**
     * Dark smoke one block above the entity, a halo glow when halo is set, then removal; an
     * already-invalid entity gets no effect.
     */
    public void vanish( Entity e, Color halo )
    {
        if ( !e.isValid() ) return;
        Location l = e.getLocation().add( 0, 1, 0 );
        smoke( l, Color.fromRGB( 40, 34, 48 ), 1.8f, 2 );
        if ( halo != null ) glow( l, halo, 1.2f, 1 );
        e.remove();
    }

    /**
     * Two fans of eight feathers on the player's back that sway for life ticks. Feathers 0–7 take
     * side −1 and 8–15 side +1; they spawn at near-zero scale and only show after the first morph.
     * The animation ends when the player goes offline or life is reached, and kill() removes every
     * feather.
     */
    public void wings( Player p, Palette pal, int life )
    {
        int n = 8;
        List<ItemDisplay> fs = new ArrayList<>();
        for ( int i = 0; i < n * 2; i++ )
            fs.add( p.getWorld().spawn( p.getLocation(), ItemDisplay.class, e ->
            {
                e.setItemStack( vfx( "feather", 0, pal.dust() ) );
                e.setItemDisplayTransform( ItemDisplay.ItemDisplayTransform.NONE );
                e.setBrightness( new Display.Brightness( 15, 15 ) );
                e.setPersistent( false );
                e.setTeleportDuration( 1 );
                e.addScoreboardTag( TAG );
                e.setTransformation( new Transformation( new Vector3f(), new Quaternionf(), new Vector3f( 0.001f ), new Quaternionf() ) );
            } ) );
        add( new Anim()
        {
            int age;

            @Override public boolean tick()
            {
                if ( !p.isOnline() || age >= life ) return false;
                Location pl = p.getLocation();
                // Pitch is zeroed so the wings stay upright when the player looks up or down. Yaw
                // is negated because yaw 90 faces −X, and rotationY(−90°) carries +Z there.
                pl.setPitch( 0 );
                Quaternionf yaw = new Quaternionf().rotationY( (float) Math.toRadians( -pl.getYaw() ) );
                // Sway swings ±12° with a period of about 21 ticks (2π / 0.3).
                double sway = Math.sin( age * 0.3 ) * 12;
                // Size ramps in over 7 ticks and out over the last 6: with life 40, age 3 gives
                // 3/7 ≈ 0.43 and age 37 gives 3/6 = 0.5.
                float fade = (float) Math.min( 1, age / 7.0 ) * (float) Math.min( 1, (life - age) / 6.0 );
                for ( int i = 0; i < fs.size(); i++ )
                {
                    int side = i < n ? -1 : 1, slot = i % n;
                    ItemDisplay f = fs.get( i );
                    // Slot 0 starts at 80° and each later slot is 13° lower, down to −11° for slot
                    // 7, before sway.
                    double a = Math.toRadians( 80 - slot * 13 + sway );
                    Vector dir = new Vector( side * Math.cos( a ), Math.sin( a ), -0.3 ).normalize();
                    // Outer slots are longer: slot 7 is 1 + 7 × 0.28 = 2.96 before fade.
                    float s = (float) (1 + slot * 0.28) * fade;
                    Quaternionf rot = new Quaternionf( yaw ).mul( basis(
                        new Vector( 0, 0, 1 ).crossProduct( dir ).normalize(), dir ) );
                    // Feather base: a shoulder point turned by yaw, plus half the feather length
                    // along its own rotated Y, so the feather extends outward from that point.
                    Vector3f loc = yaw.transform( new Vector3f( side * 0.18f, 1.35f, -0.3f ) )
                        .add( new Quaternionf( rot ).transform( new Vector3f( 0, s * 0.5f, 0 ) ) );
                    f.teleport( pl );
                    // Every feather is teleported each tick, but its shape is resent only every 2
                    // ticks with a 2-tick interpolation; scales are kept at least 0.001.
                    if ( age % 2 == 0 ) morph( f, new Transformation( loc, rot,
                        new Vector3f( Math.max( 0.001f, s * 0.42f ), Math.max( 0.001f, s ), 1 ), new Quaternionf() ), 2 );
                }
                if ( age % 3 == 0 ) pl.getWorld().spawnParticle( Particle.END_ROD,
                    pl.clone().add( 0, 1.5, 0 ), 2, 0.8, 0.4, 0.3, 0.01 );
                age++;
                return true;
            }

            @Override public void kill() { fs.forEach( Entity::remove ); }
        } );
    }

    public static void dust( Location o, Color c, float size, int count, double spread )
    {
        o.getWorld().spawnParticle( Particle.DUST_COLOR_TRANSITION, o, count, spread, spread, spread, 0,
            new Particle.DustTransition( c, Color.WHITE, size ) );
    }

    /**
     * Dust points from a to b at roughly step spacing, both ends included: length 2 and step 0.5
     * give 4 steps and 5 points, and a distance shorter than step still gives both ends.
     */
    public static void line( Location a, Location b, Color c, float size, double step )
    {
        Vector d = b.toVector().subtract( a.toVector() );
        int steps = (int) Math.max( 1, d.length() / step );
        for ( int i = 0; i <= steps; i++ )
            a.getWorld().spawnParticle( Particle.DUST, a.clone().add( d.clone().multiply( (double) i / steps ) ),
                1, 0, 0, 0, 0, new Particle.DustOptions( c, size ) );
    }

    /**
     * Spreads points dust particles evenly around a horizontal circle of radius r; points ≤ 0
     * draws nothing.
     */
    public static void ring( Location o, double r, Color c, float size, int points )
    {
        for ( int i = 0; i < points; i++ )
        {
            double a = i * Math.PI * 2 / points;
            o.getWorld().spawnParticle( Particle.DUST, o.clone().add( Math.cos( a ) * r, 0, Math.sin( a ) * r ),
                1, 0, 0, 0, 0, new Particle.DustOptions( c, size ) );
        }
    }

    /**
     * 24 dust particles 0.5 rad apart (about 1.9 turns) rising from o to 23/24 of h; each unit of
     * phase turns the whole helix by 0.3 rad.
     */
    public static void helix( Location o, double r, double h, Color c, int phase )
    {
        for ( int i = 0; i < 24; i++ )
        {
            double a = i * 0.5 + phase * 0.3;
            o.getWorld().spawnParticle( Particle.DUST, o.clone().add( Math.cos( a ) * r, i * h / 24, Math.sin( a ) * r ),
                1, 0, 0, 0, 0, new Particle.DustOptions( c, 1f ) );
        }
    }

    public static void sound( Location o, Sound s, float vol, float pitch )
    {
        o.getWorld().playSound( o, s, vol, pitch );
    }

    public static void flash( Location o )
    {
        // FLASH's data type is checked at runtime, and a white Color is passed only when the
        // particle expects one.
        if ( Particle.FLASH.getDataType() == Color.class )
            o.getWorld().spawnParticle( Particle.FLASH, o, 1, Color.WHITE );
        else o.getWorld().spawnParticle( Particle.FLASH, o, 1 );
    }

    /**
     * Floating text that starts at 0.4 × size, hops up to 1.25 × size over 3 ticks from tick 1,
     * then from tick 5 drifts up to 1.4 blocks while shrinking to 0.55 × size over 15 ticks. The
     * sequence's end callback removes it after 22 ticks, or when the effects are cleared.
     */
    public void popup( Location o, String text, float size )
    {
        TextDisplay t = o.getWorld().spawn( o, TextDisplay.class, e ->
        {
            e.setText( text );
            e.setBillboard( Display.Billboard.CENTER );
            e.setDefaultBackground( false );
            e.setBackgroundColor( Color.fromARGB( 0, 0, 0, 0 ) );
            e.setShadowed( true );
            e.setSeeThrough( true );
            e.setPersistent( false );
            e.setBrightness( new Display.Brightness( 15, 15 ) );
            e.addScoreboardTag( TAG );
            e.setTransformation( new Transformation( new Vector3f(), new Quaternionf(), new Vector3f( size * 0.4f ), new Quaternionf() ) );
        } );
        // Random sideways offset up to ±0.45, half of it applied on the hop.
        double x = (Math.random() - 0.5) * 0.9;
        seq( 22, i ->
        {
            if ( !t.isValid() ) return;
            if ( i == 1 ) morph( t, new Transformation( new Vector3f( (float) x * 0.5f, 0.45f, 0 ),
                new Quaternionf(), new Vector3f( size * 1.25f ), new Quaternionf() ), 3 );
            if ( i == 5 ) morph( t, new Transformation( new Vector3f( (float) x, 1.4f, 0 ),
                new Quaternionf(), new Vector3f( size * 0.55f ), new Quaternionf() ), 15 );
        }, t::remove );
    }

    /**
     * Text like popup's but at a fixed scale with 1-tick teleport smoothing, registered with own()
     * without a time limit so it lasts until removed or cleared.
     */
    public TextDisplay label( Location o, String text, float scale )
    {
        return own( o.getWorld().spawn( o, TextDisplay.class, e ->
        {
            e.setText( text );
            e.setBillboard( Display.Billboard.CENTER );
            e.setDefaultBackground( false );
            e.setBackgroundColor( Color.fromARGB( 0, 0, 0, 0 ) );
            e.setShadowed( true );
            e.setSeeThrough( true );
            e.setPersistent( false );
            e.setBrightness( new Display.Brightness( 15, 15 ) );
            e.addScoreboardTag( TAG );
            e.setTeleportDuration( 1 );
            e.setTransformation( new Transformation( new Vector3f(), new Quaternionf(), new Vector3f( scale ), new Quaternionf() ) );
        } ), 0 );
    }
}
