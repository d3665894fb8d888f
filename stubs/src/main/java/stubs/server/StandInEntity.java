/* The stand-in server's entities: each keeps the state that ForgeHUD sets and reads (location,
 * tags, persistent data, name, health, equipment, display fields), with no physics or AI. */
package stubs.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StandInEntity implements Entity {
    final UUID id = UUID.randomUUID();
    final EntityType type;
    Location location;
    final double width, height;
    boolean removed;
    String customName;
    Vector velocity = new Vector();
    final Set<String> tags = new LinkedHashSet<>();
    final PersistentDataContainer data = new PersistentDataContainer();

    StandInEntity(EntityType type, Location at, double width, double height) { this.type = type; this.location = at.clone(); this.width = width; this.height = height; }
    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    /**
     * Without a custom name this gives the type constant in lower case, such as zombie, where
     * Paper gives the entity type's display name.
     */
    @Override public String getName() { return customName != null ? customName : type.name().toLowerCase(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public boolean isValid() { return !removed && !isDead(); }
    @Override public boolean isDead() { return removed; }
    @Override public void remove() { removed = true; ((StandInWorld) getWorld()).entities.remove(this); }
    /**
     * Standing counts as being at or below the flat ground height, within 1e-6, so an entity
     * placed above it is never on the ground; Paper takes the state from the entity's movement.
     */
    @Override public boolean isOnGround() { return location.getY() <= StandInWorld.GROUND + 1e-6; }
    @Override public double getHeight() { return height; }
    @Override public double getWidth() { return width; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    /**
     * This and the setters down to setFallDistance change nothing here, while in Paper each one
     * sets the entity's state.
     */
    @Override public void setCustomNameVisible(boolean visible) {}
    @Override public void setGlowing(boolean glowing) {}
    @Override public void setPersistent(boolean persistent) {}
    @Override public void setSilent(boolean silent) {}
    @Override public void setGravity(boolean gravity) {}
    @Override public void setInvulnerable(boolean invulnerable) {}
    @Override public void setFallDistance(float distance) {}
    /**
     * Always 0 here; Paper counts the ticks the entity has spent freezing.
     */
    @Override public int getFreezeTicks() { return 0; }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z)); out.remove(this); return out;
    }
    /** A number rounded to one decimal, as the console prints health and damage. */
    static double one(double v) { return Math.round(v * 10) / 10.0; }
    /** One line for the console's entities listing. */
    String describe() { return type + (customName != null ? " '" + customName + "'" : "") + (tags.isEmpty() ? "" : " tags=" + tags); }

    /** Items by equipment slot, for mobs and armor stands. */
    static class Equipment implements EntityEquipment {
        final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        @Override public ItemStack getItem(EquipmentSlot slot) { ItemStack s = items.get(slot); return s == null ? new ItemStack(Material.AIR) : s; }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { if (item == null || item.isEmpty()) items.remove(slot); else items.put(slot, item.clone()); }
    }

    /** A living entity: health under MAX_HEALTH, damage through the damage events, death at 0. */
    public static class Living extends StandInEntity implements LivingEntity {
        final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
        final Map<PotionEffectType, PotionEffect> effects = new java.util.LinkedHashMap<>();
        EntityEquipment equipment = new Equipment();
        double health;
        boolean dead, ai = true, invisible;
        Player killer;

        Living(EntityType type, Location at, double width, double height, double maxHealth) {
            super(type, at, width, height);
            getAttribute(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
            health = maxHealth;
        }
        @Override public boolean isDead() { return dead || removed; }
        @Override public double getHealth() { return health; }
        @Override public void setHealth(double h) {
            if (h < 0 || h > getAttribute(Attribute.MAX_HEALTH).getValue()) throw new IllegalArgumentException("Health must be between 0 and max health, was " + h);
            health = h;
            if (health <= 0 && !dead) die();
        }
        @Override public AttributeInstance getAttribute(Attribute a) { return attributes.computeIfAbsent(a, k -> new AttributeInstance(k, () -> worn(k))); }
        /** The attribute's modifiers on the items in the hands and armour slots, each only in a slot its group holds. */
        List<org.bukkit.attribute.AttributeModifier> worn(Attribute a) {
            List<org.bukkit.attribute.AttributeModifier> out = new ArrayList<>();
            for (EquipmentSlot slot : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND, EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
                var meta = equipment.getItem(slot).getItemMeta();
                if (meta != null && meta.getAttributeModifiers() != null)
                    for (var m : meta.getAttributeModifiers().get(a)) if (m.getSlotGroup().test(slot)) out.add(m);
            }
            return out;
        }
        @Override public void damage(double amount) { damage(amount, null); }
        /** Fires the damage event (by-entity when a source is given); unless cancelled, takes the final damage off health. */
        @Override public void damage(double amount, Entity source) {
            if (isDead()) return;
            EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                    : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
            hurt(event);
        }
        void hurt(EntityDamageEvent event) {
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled() || isDead()) return;
            Entity by = event instanceof EntityDamageByEntityEvent e ? e.getDamager() : null;
            if (by instanceof Projectile a && a.getShooter() instanceof Player s) killer = s; else if (by instanceof Player p) killer = p;
            health = Math.max(0, health - event.getFinalDamage());
            if (health <= 0) die();
        }
        void die() {
            dead = true;
            health = 0;
            EntityDeathEvent death = deathEvent();
            Bukkit.getPluginManager().callEvent(death);
            for (ItemStack drop : death.getDrops()) if (drop != null && !drop.isEmpty()) getWorld().dropItemNaturally(location, drop);
            afterDeath();
        }
        EntityDeathEvent deathEvent() { return new EntityDeathEvent(this, new ArrayList<>()); }
        /**
         * The body leaves the world at once here; Paper keeps a dead mob for its death animation
         * before removing it.
         */
        void afterDeath() { ((StandInWorld) getWorld()).entities.remove(this); }
        @Override public EntityEquipment getEquipment() { return equipment; }
        /**
         * A fixed 85% of the height stands in for the eye height, which Paper takes per entity
         * type.
         */
        @Override public Location getEyeLocation() { return location.clone().add(0, height * 0.85, 0); }
        @Override public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
        @Override public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
        @Override public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
        @Override public void setAI(boolean ai) { this.ai = ai; }
            @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
        @Override public boolean isInvisible() { return invisible; }
        /**
         * Ignored here, so a second hit right after the first always lands, where Paper's
         * no-damage ticks would block it.
         */
        @Override public void setNoDamageTicks(int ticks) {}
        @Override public void setRemoveWhenFarAway(boolean remove) {}
        /**
         * Always 0 here; Paper reports the absorption health the entity has.
         */
        @Override public double getAbsorptionAmount() { return 0; }
        @Override public Player getKiller() { return killer; }
        @Override String describe() { return super.describe() +  " health=" + one(health) + "/" + one(getAttribute(Attribute.MAX_HEALTH).getValue()) + (ai ? "" : " noAI")
                + (invisible ? " invisible" : "") + (equipment instanceof Equipment e && !e.items.isEmpty() ? " wears=" + e.items.values().stream().map(ItemStack::getType).toList() : ""); }
    }

    /** A mob of no type ForgeHUD tells apart (a pig, a cow). */
    public static class StandInMob extends Living implements Mob {
        LivingEntity target;
        /**
         * Every mob gets the same 0.6 by 1.95 box whatever its type, unlike Paper, which sizes
         * each type apart.
         */
        StandInMob(EntityType type, Location at, double maxHealth) { super(type, at, 0.6, 1.95, maxHealth); }
        @Override public void setAware(boolean aware) {}
        @Override public void setTarget(LivingEntity target) { this.target = target; }
        @Override public LivingEntity getTarget() { return target; }
    }

    /** Mobs answer instanceof as their type does in Bukkit: only zombies are Zombie, only wolves Tameable. */
    public static class StandInMonster extends StandInMob implements Monster {
        /**
         * Every monster type starts with 20 health here, unlike Paper, where each type has its
         * own.
         */
        StandInMonster(EntityType type, Location at) { super(type, at, 20); }
    }
    public static class StandInVillager extends StandInMob implements Villager {
        StandInVillager(Location at) { super(EntityType.VILLAGER, at, 20); }
    }
    public static class StandInTrader extends StandInMob implements WanderingTrader {
        StandInTrader(Location at) { super(EntityType.WANDERING_TRADER, at, 20); }
    }
    public static class StandInWolf extends StandInMob implements Tameable {
        OfflinePlayer owner;
        StandInWolf(Location at) { super(EntityType.WOLF, at, 8); }
        @Override public OfflinePlayer getOwner() { return owner; }
    }

    public static class StandInZombie extends StandInMonster implements Zombie {
        StandInZombie(Location at) { super(EntityType.ZOMBIE, at); }
        @Override public void setAdult() {}
        @Override public void setShouldBurnInDay(boolean burn) {}
    }

    public static class StandInArmorStand extends Living implements ArmorStand {
        StandInArmorStand(Location at) { super(EntityType.ARMOR_STAND, at, 0.5, 1.975, 20); }
        /**
         * Arm, body and leg poses and the marker, base plate and arms flags are dropped here;
         * Paper stores them on the stand.
         */
        @Override public void setRightArmPose(EulerAngle pose) {}
        @Override public void setLeftArmPose(EulerAngle pose) {}
        @Override public void setBodyPose(EulerAngle pose) {}
        @Override public void setRightLegPose(EulerAngle pose) {}
        @Override public void setLeftLegPose(EulerAngle pose) {}
        @Override public void setMarker(boolean marker) {}
        @Override public void setBasePlate(boolean plate) {}
        @Override public void setArms(boolean arms) {}
    }

    public static class StandInFallingBlock extends StandInEntity implements FallingBlock {
        StandInFallingBlock(Location at) { super(EntityType.FALLING_BLOCK, at, 0.98, 0.98); }
        @Override public void setDropItem(boolean drop) {}
        @Override public void setHurtEntities(boolean hurt) {}
    }

    public static class StandInInteraction extends StandInEntity implements Interaction {
        StandInInteraction(Location at) { super(EntityType.INTERACTION, at, 1, 1); }
        /**
         * Fixed at 1 here; Paper gives the size set on the interaction, which is 1 by default.
         */
        @Override public float getInteractionWidth() { return 1; }
        @Override public float getInteractionHeight() { return 1; }
    }

    public static class StandInItem extends StandInEntity implements Item {
        final ItemStack item;
        StandInItem(Location at, ItemStack item) { super(EntityType.ITEM, at, 0.25, 0.25); this.item = item.clone(); }
        @Override public ItemStack getItemStack() { return item.clone(); }
        @Override String describe() { return super.describe() + " " + item; }
    }

    /** Display entities keep their transformation and display fields; nothing is drawn. */
    public static class StandInDisplay extends StandInEntity implements Display {
        Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        StandInDisplay(EntityType type, Location at) { super(type, at, 0, 0); }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        /**
         * The interpolation, billboard, brightness, view range, shadow, size and glow setters
         * store nothing here, unlike Paper's.
         */
        @Override public void setInterpolationDuration(int ticks) {}
        @Override public void setInterpolationDelay(int ticks) {}
        @Override public void setTeleportDuration(int ticks) {}
        @Override public void setBillboard(Billboard b) {}
        @Override public void setBrightness(Brightness brightness) {}
        @Override public void setViewRange(float range) {}
        @Override public void setShadowRadius(float radius) {}
        @Override public void setShadowStrength(float strength) {}
        @Override public void setDisplayWidth(float width) {}
        @Override public void setDisplayHeight(float height) {}
        @Override public void setGlowColorOverride(Color color) {}
        @Override String describe() { return super.describe() + " " + transformation; }
    }

    public static class StandInTextDisplay extends StandInDisplay implements TextDisplay {
        String text;
        StandInTextDisplay(Location at) { super(EntityType.TEXT_DISPLAY, at); }
        @Override public void setText(String text) { this.text = text; }
        @Override public void setShadowed(boolean shadowed) {}
        @Override public void setSeeThrough(boolean seeThrough) {}
        @Override public void setDefaultBackground(boolean background) {}
        @Override public void setBackgroundColor(Color color) {}
        @Override String describe() { return super.describe() + " text='" + org.bukkit.ChatColor.stripColor(text) + "'"; }
    }

    public static class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
        ItemStack item;
        StandInItemDisplay(Location at) { super(EntityType.ITEM_DISPLAY, at); }
        @Override public ItemStack getItemStack() { return item; }
        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
        @Override public void setItemDisplayTransform(ItemDisplayTransform transform) {}
        @Override String describe() { return super.describe() + (item == null ? "" : " item=" + item.getType() + (item.hasData(io.papermc.paper.datacomponent.DataComponentTypes.ITEM_MODEL) ? "[" + item.getData(io.papermc.paper.datacomponent.DataComponentTypes.ITEM_MODEL) + "]" : "")); }
    }

    public static class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
        StandInBlockDisplay(Location at) { super(EntityType.BLOCK_DISPLAY, at); }
        /**
         * The block is dropped here, unlike Paper, which shows it.
         */
        @Override public void setBlock(BlockData block) {}
    }
}
