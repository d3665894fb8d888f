/*
 * Loads named rig definitions from the bundled rigs.json and animates them in the world as groups
 * of item_display entities, one per bone. load sorts each rig's bones so parents come first, which
 * lets apply compute every bone's offset and rotation in a single forward pass from its parent's
 * already-computed values. A Rig spawns all parts at one anchor with the facing stripped, and
 * places and turns them purely through display transformations that interpolate between updates.
 * Pose holds the per-bone Euler angles and body offsets that apply consumes, and approach eases
 * one pose toward another. point reads the positions and rotations cached by the latest apply, so
 * it should be called after apply.
 */
package local.forgehud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A skeletal character model of {@code item_display} parts parented hierarchically: rotating a
 *  bone carries every part beneath it. {@link #scale} enlarges the whole rig. Units are model
 *  pixels; rotations are XYZ Euler degrees. */
public final class Rig {

    /**
     * parent is an index into the ordered bone list, or -1 for a root; pivot is in model pixels.
     */
    public record Bone(String name, Vector3f pivot, int parent, float modelScale) {}
    /**
     * index is a linear search that returns -1 for an unknown name, which Pose.set and Pose.add
     * then ignore.
     */
    public record Def(String id, float scale, List<Bone> bones) {
        public int index(String name) {
            for (int i = 0; i < bones.size(); i++) if (bones.get(i).name().equals(name)) return i;
            return -1;
        }
    }

    /**
     * Rebuilt from scratch on every load.
     */
    static final Map<String, Def> DEFS = new HashMap<>();

    /**
     * Returns null for an id that was not loaded.
     */
    public static Def def(String id) { return DEFS.get(id); }

    /**
     * The map is cleared before reading, so a missing rigs.json leaves no rigs defined.
     */
    static void load(JavaPlugin plugin) {
        DEFS.clear();
        InputStream in = plugin.getResource("rigs.json");
        if (in == null) return;
        JsonObject root;
        try (in) { root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            JsonObject rig = e.getValue().getAsJsonObject();
            JsonObject bones = rig.getAsJsonObject("bones");
            // Order the bones so that every parent comes before its children.
            List<String> names = new ArrayList<>(bones.keySet()), order = new ArrayList<>();
            // Repeated passes append any bone whose parent is null or already placed; e.g. with
            // arm (parent body) listed before body, pass one adds body and pass two adds arm.
            while (order.size() < names.size()) for (String n : names) {
                if (order.contains(n)) continue;
                JsonElement p = bones.getAsJsonObject(n).get("parent");
                if (p.isJsonNull() || order.contains(p.getAsString())) order.add(n);
            }
            List<Bone> list = new ArrayList<>();
            for (String n : order) {
                JsonObject b = bones.getAsJsonObject(n);
                JsonArray pv = b.getAsJsonArray("pivot");
                JsonElement parent = b.get("parent");
                // Because parents are placed first, a child's parent index is always lower than
                // its own, which apply relies on.
                list.add(new Bone(n, new Vector3f(pv.get(0).getAsFloat(), pv.get(1).getAsFloat(), pv.get(2).getAsFloat()),
                        parent.isJsonNull() ? -1 : order.indexOf(parent.getAsString()),
                        b.has("model_scale") ? b.get("model_scale").getAsFloat() : 1f));
            }
            // The rig-level scale is kept on the Def; per-bone model_scale defaults to 1.
            DEFS.put(e.getKey(), new Def(e.getKey(), rig.get("scale").getAsFloat(), list));
        }
    }

    /** A full set of per-bone rotations in Euler degrees plus body offsets. {@link #set} and
     *  {@link #add} take degrees and ignore a negative bone index. */
    public static final class Pose {
        /**
         * Indexed [bone][axis] in degrees; its length must match the rig's bone count because
         * apply reads one entry per part.
         */
        public final float[][] rot;
        /**
         * lift is added to the world Y offset in blocks after pixel scaling; pitch and roll are
         * degrees applied to the whole body.
         */
        public float lift, pitch, roll;
        /** Whole-model scale; eased faster than the other fields. */
        public float size = 1f;
        public Pose(int bones) { rot = new float[bones][3]; }
        /**
         * Resets to the rest pose: no rotations or offsets, and size 1.
         */
        public void clear() { for (float[] r : rot) Arrays.fill(r, 0f); lift = 0f; pitch = 0f; roll = 0f; size = 1f; }
        public Pose set(int i, double x, double y, double z) {
            if (i < 0) return this;
            rot[i][0] = (float) x; rot[i][1] = (float) y; rot[i][2] = (float) z; return this;
        }
        public Pose add(int i, double x, double y, double z) {
            if (i < 0) return this;
            rot[i][0] += (float) x; rot[i][1] += (float) y; rot[i][2] += (float) z; return this;
        }
        /** Blend toward a target pose by the given fraction per channel. */
        public void approach(Pose t, float amount) {
            // Moves each channel a fixed fraction of the remaining gap, e.g. amount 0.25 from 0
            // toward 40 gives 10, then 17.5.
            for (int i = 0; i < rot.length; i++) for (int axis = 0; axis < 3; axis++) rot[i][axis] += (t.rot[i][axis] - rot[i][axis]) * amount;
            lift += (t.lift - lift) * amount; pitch += (t.pitch - pitch) * amount; roll += (t.roll - roll) * amount;
            // Size uses 1.5 times the fraction capped at 1, so amount 0.25 moves it 37.5% of the
            // way and any amount from about 0.67 up snaps it.
            size += (t.size - size) * Math.min(1f, amount * 1.5f);
        }
        /**
         * Smoothstep on x clamped to [0,1]: ease(0.25) is 0.15625 and ease(0.5) is 0.5.
         */
        public static double ease(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
        /**
         * Maps t between start and end to an eased 0..1, e.g. span(5,4,6) is 0.5; the 1e-6 floor
         * avoids dividing by zero when end is not after start.
         */
        public static double span(double t, double start, double end) { return ease((t - start) / Math.max(1e-6, end - start)); }
    }

    public final Def def;
    final ItemDisplay[] parts;
    public final float scale;
    /**
     * Each bone gets one display showing the item model forgehud:rig/<id>/<bone>.
     */
    public Rig(Def def, Location at, float scale) {
        this.def = def; this.scale = scale;
        int n = def.bones().size(); parts = new ItemDisplay[n]; pos = new Vector3f[n]; rot = new Quaternionf[n];
        // Facing is kept out of the entities' own yaw and pitch so apply can put it into each
        // part's transformation.
        Location spawnAt = at.clone(); spawnAt.setYaw(0); spawnAt.setPitch(0);
        for (int i = 0; i < n; i++) {
            Bone bone = def.bones().get(i);
            ItemStack stack = ItemStack.of(Material.PAPER);
            stack.setData(DataComponentTypes.ITEM_MODEL, Key.key("forgehud", "rig/" + def.id() + "/" + bone.name()));
            parts[i] = spawnAt.getWorld().spawn(spawnAt, ItemDisplay.class, d -> {
                d.setItemStack(stack); d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE); d.setPersistent(false);
                // Two-tick interpolation and teleport smoothing blend each part between successive
                // apply calls.
                d.setInvulnerable(true); d.setGravity(false); d.setInterpolationDuration(2); d.setTeleportDuration(2);
                d.setViewRange(2.5f);
                // The culling box grows with the rig scale so larger rigs are not culled too
                // early.
                d.setDisplayWidth(3f * scale); d.setDisplayHeight(4f * scale);
                d.addScoreboardTag(TAG); d.addScoreboardTag(Fx.TAG);
                // Parts start shrunk to a 0.001 scale, so nothing visible shows until the first
                // apply.
                d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(0.001f), new Quaternionf()));
            });
            pos[i] = new Vector3f(); rot[i] = new Quaternionf();
        }
        // Only part 0 casts a shadow; it is always a root, since the first bone in the sorted
        // order cannot have a parent.
        parts[0].setShadowRadius(0.5f * scale); parts[0].setShadowStrength(0.7f);
    }

    public int index(String bone) { return def.index(bone); }

    static float rad(double degrees) { return (float) Math.toRadians(degrees); }
    /** Model space to world space: X and Z are negated. */
    static Vector3f flip(Vector3f v) { return new Vector3f(-v.x, v.y, -v.z); }

    /**
     * Offsets from the anchor and world rotations of each part as of the last apply; before any
     * apply they are zero and identity.
     */
    final Vector3f[] pos; final Quaternionf[] rot;
    /** Pose size as of the last apply; 1 before any apply. */
    float size = 1f;

    /** Position every part: children carry their parent's rotation and offset, root bones carry the
     *  facing yaw, body pitch and roll. Per-part {@code model_scale} scales each part on its own. */
    public void apply(Location base, float yaw, Pose p) {
        // The body rotation applies yaw first, then pitch, then roll, all negated to match the
        // flipped X and Z axes.
        Quaternionf yawQ = new Quaternionf().rotationY(-rad(yaw)).rotateX(rad(-p.pitch)).rotateZ(rad(-p.roll));
        // Dividing unit by 16 turns model pixels into blocks, e.g. a root pivot of (0,24,0) at
        // scale 1 and size 1 sits 1.5 blocks up before rotation.
        float unit = scale * p.size;
        size = p.size;
        for (int i = 0; i < parts.length; i++) {
            Bone bone = def.bones().get(i);
            float[] degrees = p.rot[i];
            // X and Z angles are negated to match the mirrored X and Z axes of flip.
            Quaternionf local = new Quaternionf().rotationXYZ(rad(-degrees[0]), rad(degrees[1]), rad(-degrees[2]));
            if (bone.parent() < 0) {
                Vector3f o = flip(bone.pivot()).mul(unit / 16f);
                yawQ.transform(o); o.y += p.lift;
                pos[i] = o; rot[i] = new Quaternionf(yawQ).mul(local);
            } else {
                Bone parent = def.bones().get(bone.parent());
                // A child is offset by its pivot minus the parent's pivot in the parent's rotated
                // frame, e.g. (5,22,0) under (0,24,0) gives (5,-2,0), flipped to (-5,-2,0) and
                // scaled to (-0.3125,-0.125,0) blocks.
                Vector3f o = flip(new Vector3f(bone.pivot()).sub(parent.pivot())).mul(unit / 16f);
                rot[bone.parent()].transform(o);
                pos[i] = o.add(pos[bone.parent()]);
                // Rotations compose down the chain, so turning a parent carries all of its
                // descendants.
                rot[i] = new Quaternionf(rot[bone.parent()]).mul(local);
            }
        }
        // The anchor carries no rotation; facing is part of each part's transformation.
        Location anchorAt = base.clone(); anchorAt.setYaw(0); anchorAt.setPitch(0);
        for (int i = 0; i < parts.length; i++) {
            // Parts that are no longer valid are skipped, so the other parts keep updating.
            ItemDisplay d = parts[i]; if (!d.isValid()) continue;
            // Teleporting only when the anchor has moved more than 0.01 block avoids resending the
            // location every update.
            if (d.getLocation().distanceSquared(anchorAt) > 1e-4) d.teleport(anchorAt);
            // A zero delay starts interpolating toward the new transformation right away.
            d.setInterpolationDelay(0);
            // Each part's scale is unit times its model_scale, floored at 0.001 so it never
            // reaches zero.
            d.setTransformation(new Transformation(pos[i], rot[i],
                    new Vector3f(Math.max(0.001f, unit * def.bones().get(i).modelScale())), new Quaternionf()));
        }
    }

    /** World point at a model-pixel offset on a bone. */
    public Location point(Location base, String bone, float mx, float my, float mz) {
        // An unknown bone falls back to a point 1.5 blocks times scale and size above base.
        int i = index(bone);
        if (i < 0) return base.clone().add(0, 1.5 * scale * size, 0);
        Vector3f o = flip(new Vector3f(mx, my, mz)).mul(scale * size / 16f);
        // Uses the rotation, position and size cached by the last apply, so the result trails the
        // pose until apply runs again.
        rot[i].transform(o); o.add(pos[i]);
        return base.clone().add(o.x, o.y, o.z);
    }

    /** Tint every part's glow outline (null clears it). */
    public void glow(Color c) { for (ItemDisplay d : parts) { if (c == null) d.setGlowing(false); else { d.setGlowColorOverride(c); d.setGlowing(true); } } }
    /** Override the brightness of every part; a negative value clears the override. */
    public void brightness(int block) { for (ItemDisplay d : parts) d.setBrightness(block < 0 ? null : new Display.Brightness(block, Math.max(block, 10))); }
    /** True while every part exists and is valid. */
    public boolean valid() { for (ItemDisplay d : parts) if (d == null || !d.isValid()) return false; return true; }
    /**
     * Null entries are skipped, which matters if a spawn failed partway through the constructor.
     */
    public void remove() { for (ItemDisplay d : parts) if (d != null) d.remove(); }
    /**
     * Scoreboard tag added to every part at spawn so rig parts can be recognized among world
     * entities.
     */
    public static final String TAG = "forge_rig_part";
}
