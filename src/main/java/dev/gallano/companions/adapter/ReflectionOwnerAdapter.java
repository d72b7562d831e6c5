package dev.gallano.companions.adapter;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reflection-based fallback for third-party owned mobs. It recognizes mobs by their
 * owner accessors and tame/tamed methods, without loading any mob class directly.
 */
public final class ReflectionOwnerAdapter implements CompanionAdapter {

    /**
     * This is the lookup order in owner(); the first accessor that yields a UUID wins.
     */
    private static final String[] OWNER_METHODS =
            {"getOwnerUUID", "getOwnerId", "getOwner", "getOwnerReference"};
    /**
     * clearOwner calls each of these with null, as long as its single parameter is not primitive.
     */
    private static final String[] CLEAR_METHODS = {"setOwnerUUID", "setOwnerId", "setOwner"};

    @Override
    public boolean supports(LivingEntity entity) {
        Class<?> type = entity.getClass();
        // A no-arg owner-UUID accessor is enough on its own.
        boolean hasOwner = hasNoArgMethod(type, "getOwnerUUID") || hasNoArgMethod(type, "getOwnerId");
        if (!hasOwner) {
            // Otherwise the mob must look tameable and expose some no-arg owner accessor.
            boolean looksTameable = hasNoArgMethod(type, "isTame") || hasNoArgMethod(type, "isTamed")
                    || hasMethodNamed(type, "setTame") || hasMethodNamed(type, "setTamed");
            if (!looksTameable) return false;
            for (String owner : OWNER_METHODS) {
                // getOwner or getOwnerReference counts only for mobs that look tameable.
                if (hasNoArgMethod(type, owner)) return true;
            }
            return false;
        }
        return true;
    }

    private static boolean hasNoArgMethod(Class<?> type, String name) {
        try {
            // NoSuchMethodException, a ReflectiveOperationException, means the method is absent
            // and the check returns false.
            return type.getMethod(name).getParameterCount() == 0;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /** Whether any public method has this name, regardless of its parameters. */
    private static boolean hasMethodNamed(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) return true;
        }
        return false;
    }

    @Override
    public UUID owner(LivingEntity entity) {
        for (String name : OWNER_METHODS) {
            try {
                Method method = entity.getClass().getMethod(name);
                if (method.getParameterCount() != 0) continue;
                // The accessor may return a UUID, an Entity, an Optional or a reference object;
                // ownerFromValue turns each into a UUID or null.
                UUID owner = ownerFromValue(method.invoke(entity));
                if (owner != null) return owner;
            } catch (ReflectiveOperationException ignored) {
                // A malformed optional mob must never break normal play.
            }
        }
        return null;
    }

    @Override
    public boolean clearOwner(LivingEntity entity) {
        // Scan by name and arity rather than exact signatures.
        boolean changed = false;
        // Every matching setter is invoked, not just the first, and changed is true if any call
        // went through.
        for (Method method : entity.getClass().getMethods()) {
            for (String name : CLEAR_METHODS) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    Class<?> parameter = method.getParameterTypes()[0];
                    if (parameter.isPrimitive()) continue; // owner setters take an object/null
                    try {
                        // The one-element array passes a single null argument; a bare null would
                        // be read as a null argument array.
                        method.invoke(entity, new Object[] {null});
                        changed = true;
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
            // Untame via setTame/setTamed whose first parameter is boolean:
            // false for every boolean parameter, null for the rest.
            if ((method.getName().equals("setTame") || method.getName().equals("setTamed"))
                    && method.getParameterCount() >= 1
                    && method.getParameterTypes()[0] == boolean.class) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                try {
                    Object[] args = new Object[method.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        // For example, setTame(boolean, boolean) is called as (false, false).
                        args[i] = parameterTypes[i] == boolean.class ? Boolean.FALSE : null;
                    }
                    method.invoke(entity, args);
                    changed = true;
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return changed;
    }

    @Override
    public boolean setOwner(LivingEntity entity, UUID owner) {
        // Only setters that take exactly a UUID are used; success means the call returned, and the
        // registry then reads the owner back to check it.
        for (String name : new String[] {"setOwnerUUID", "setOwnerId"}) {
            try {
                Method method = entity.getClass().getMethod(name, UUID.class);
                method.invoke(entity, owner);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private static UUID ownerFromValue(Object value) {
        if (value == null) return null;
        if (value instanceof UUID uuid) return uuid;
        if (value instanceof Entity entity) return entity.getUUID();
        if (value instanceof Optional<?> optional) {
            // Unwraps recursively, so Optional<UUID> and Optional<Entity> both work, and an empty
            // Optional gives null.
            return optional.map(ReflectionOwnerAdapter::ownerFromValue).orElse(null);
        }
        try {
            Method getUuid = value.getClass().getMethod("getUUID");
            if (getUuid.getParameterCount() == 0
                    && getUuid.invoke(value) instanceof UUID ownerUuid) {
                return ownerUuid; // An owner reference object exposing getUUID().
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }
}
