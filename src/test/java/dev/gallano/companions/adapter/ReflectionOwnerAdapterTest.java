/*
 * Tests ReflectionOwnerAdapter, which finds owner methods on a mob by name and parameter type.
 * Each Base subclass exposes a different set of such methods: getters return the Object in value,
 * and setters either store into value or append a line to calls so the test can see which ones
 * ran. The tests cover when the adapter claims a mob, how it turns the different getter results
 * into a UUID, which setters clearOwner and setOwner use, and what counts as success.
 */
package dev.gallano.companions.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

class ReflectionOwnerAdapterTest {
    private static final ReflectionOwnerAdapter ADAPTER = new ReflectionOwnerAdapter();
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    public static class Base extends Mob {
        /**
         * Declared as Object so a getter can hand back a UUID, an entity, an Optional, a reference
         * record or an unrelated value.
         */
        public Object value;
        final List<String> calls = new ArrayList<>();
        Base() { super(EntityType.PIG, null); }
    }

    public static class OwnerId extends Base {
        public Object getOwnerId() { return value; }
        public void setOwnerId(UUID owner) { value = owner; }
    }

    /** getOwner needs a tame-looking mob; getOwnerUUID(int) never counts. */
    public static class OwnerNoTame extends Base {
        public Object getOwner() { return value; }
        public UUID getOwnerUUID(int slot) { return A; }
    }

    /** getOwner is asked before getOwnerReference; a value without an owner passes on. */
    public static class Tame extends OwnerNoTame {
        public boolean isTame() { return true; }
        public Ref getOwnerReference() { return new Ref(B); }
    }

    public static class TameNoOwner extends Base {
        public void setTamed(boolean tamed) {}
    }

    /**
     * The record component named getUUID produces a getUUID() accessor, the shape the adapter
     * reads from reference values.
     */
    public record Ref(UUID getUUID) {}

    public static class Clearable extends Base {
        public UUID getOwnerUUID() { return null; }
        public void setOwnerUUID(UUID owner) { calls.add("setOwnerUUID " + owner); }
        public void setOwner(LivingEntity owner) { calls.add("setOwner " + owner); }
        /**
         * A setter with a long parameter that clearOwner must not call; the expected call list
         * leaves it out.
         */
        public void setOwnerId(long id) { calls.add("setOwnerId(long)"); }
        public void setTame(boolean tame, boolean effects, String why) { calls.add("setTame " + tame + effects + why); }
    }

    public static class Wrong extends Base {
        public UUID getOwnerUUID() { return null; }
        public void setOwner(UUID owner) { calls.add("setOwner"); }
        /**
         * Neither this Object-typed setter nor setOwner(UUID) is used by setOwner, as the empty
         * call list shows.
         */
        public void setOwnerUUID(Object owner) { throw new IllegalStateException(); }
    }

    @Test
    void supportsNeedsAnOwnerUuidAccessorOrATameLookingMobWithAnyOwnerAccessor() {
        // Clearable and OwnerId have UUID owner accessors; Tame looks tame and has getOwner;
        // OwnerNoTame lacks the tame look; TameNoOwner has no owner getter.
        assertTrue(ADAPTER.supports(new Clearable()));
        assertTrue(ADAPTER.supports(new OwnerId()));
        assertTrue(ADAPTER.supports(new Tame()));
        assertFalse(ADAPTER.supports(new OwnerNoTame()));
        assertFalse(ADAPTER.supports(new TameNoOwner()));
        assertFalse(ADAPTER.supports(new Base()));
    }

    @Test
    void ownerIsReadFromUuidEntityOptionalOrReferenceValues() {
        OwnerId byId = new OwnerId();
        byId.value = A;
        assertEquals(A, ADAPTER.owner(byId));
        Tame tame = new Tame();
        Base someone = new Base();
        // Traced in order: an entity gives its own UUID, Optional of A gives A, an Optional of an
        // entity gives that entity's UUID, and a Ref gives its id. null, an empty Optional and a
        // string give nothing, so the answer falls through to getOwnerReference, which returns B.
        Object[] values = {someone, Optional.of(A), Optional.of(someone), new Ref(A),
                null, Optional.empty(), "not an owner"};
        UUID[] owners = {someone.getUUID(), A, someone.getUUID(), A, B, B, B};
        for (int i = 0; i < values.length; i++) {
            tame.value = values[i];
            assertEquals(owners[i], ADAPTER.owner(tame), "value " + i);
        }
    }

    @Test
    void clearOwnerNullsEveryObjectSetterAndUntames() {
        Clearable mob = new Clearable();
        assertTrue(ADAPTER.clearOwner(mob));
        // Sorted because the test does not fix the call order; setOwnerId(long) is absent from the
        // calls.
        assertEquals(List.of("setOwner null", "setOwnerUUID null", "setTame falsefalsenull"),
                mob.calls.stream().sorted().toList());
        // A mob with no owner setters reports nothing cleared, and so does one whose setters all
        // throw.
        assertFalse(ADAPTER.clearOwner(new Base()));
        assertFalse(ADAPTER.clearOwner(new Wrong() {
            @Override public void setOwner(UUID owner) { throw new IllegalStateException(); }
        }), "setters that throw changed nothing");
    }

    @Test
    void setOwnerUsesOnlyExactUuidSetters() {
        OwnerId ids = new OwnerId();
        assertTrue(ADAPTER.setOwner(ids, A));
        assertEquals(A, ids.value);
        Wrong wrong = new Wrong();
        assertFalse(ADAPTER.setOwner(wrong, A));
        assertEquals(List.of(), wrong.calls);
    }
}
