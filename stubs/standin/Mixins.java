// Stand-in for the Fabric loader's mixin weaving, done by hand: a targeted stand-in method calls head(...) first and returning(...) before each return.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the mixin configs named in fabric.mod.json. An {@code @Inject} handler of an instance target is copied
 * into a class beside the target as a static method taking the target first, so inside it {@code this} is the
 * target object and {@code @Shadow} members are the target's own; a static handler is called as it is.
 */
public final class Mixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INJECT = Type.getDescriptor(Inject.class);

    /** A handler to call with (target if {@code takesTarget}, the target method's arguments, callback info). */
    private record Handler(Method method, String at, boolean takesTarget) {
    }

    /** "target.Class#method" to its handlers; read on first use. */
    private static Map<String, List<Handler>> handlers;

    private Mixins() {
    }

    /** At the head of {@code owner.method}; {@code target} is the object called, null for a static method. */
    public static void head(Object target, Class<?> owner, String method, Object... args) {
        // The callback info is always built as not cancellable, whatever the handler's @Inject
        // says about cancellable, while Mixin builds it cancellable when the annotation asks for
        // it.
        dispatch(target, owner, method, "HEAD", new CallbackInfoReturnable<>(method, false), args);
    }

    /** Before a return of {@code owner.method}; the handlers see {@code value}, and what they leave is returned. */
    public static <R> R returning(Object target, Class<?> owner, String method, R value, Object... args) {
        CallbackInfoReturnable<R> info = new CallbackInfoReturnable<>(method, false, value);
        dispatch(target, owner, method, "RETURN", info, args);
        return info.getReturnValue();
    }

    private static void dispatch(Object target, Class<?> owner, String method, String at, CallbackInfo info, Object[] args) {
        // Handlers are looked up by owner and method name alone and then filtered by argument
        // count, so overloads of one name with the same count share handlers; Mixin itself selects
        // the target by its full descriptor when one is given.
        for (Handler handler : handlers().getOrDefault(owner.getName() + "#" + method, List.of())) {
            int first = handler.takesTarget() ? 1 : 0;
            // Only the HEAD and RETURN points reach a handler here, as head and returning are the
            // only callers of dispatch; a handler at any other Mixin injection point, such as
            // INVOKE or TAIL, is registered but never called.
            if (!handler.at().equals(at) || handler.method().getParameterCount() != first + args.length + 1) {
                continue;
            }
            Object[] arguments = new Object[first + args.length + 1];
            arguments[0] = target;
            System.arraycopy(args, 0, arguments, first, args.length);
            arguments[arguments.length - 1] = info;
            try {
                handler.method().invoke(null, arguments);
            } catch (InvocationTargetException thrown) {
                switch (thrown.getCause()) {
                    case RuntimeException unchecked -> throw unchecked;
                    case Error error -> throw error;
                    default -> throw new IllegalStateException(thrown.getCause());
                }
            } catch (IllegalAccessException broken) {
                throw new IllegalStateException("cannot call " + handler.method(), broken);
            }
        }
    }

    private static synchronized Map<String, List<Handler>> handlers() {
        if (handlers != null) {
            return handlers;
        }
        Map<String, List<Handler>> found = new HashMap<>();
        try {
            for (var mod : Host.modDescriptions()) {
                for (JsonElement entry : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray()) {
                    var config = Host.readJson(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                    for (JsonElement name : config.getAsJsonArray("mixins")) {
                        Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                        for (String target : targetsOf(read(mixin))) {
                            add(found, mixin, Class.forName(target, false, mixin.getClassLoader()));
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException broken) {
            throw new IllegalStateException("cannot apply the mod's mixins", broken);
        }
        handlers = found;
        return found;
    }

    private static void add(Map<String, List<Handler>> found, Class<?> mixin, Class<?> target)
            throws ReflectiveOperationException {
        Class<?> woven = null;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) {
                continue;
            }
            boolean takesTarget = !Modifier.isStatic(method.getModifiers());
            Method call = method;
            if (takesTarget) {
                woven = woven != null ? woven : weave(mixin, target);
                List<Class<?>> parameters = new ArrayList<>(List.of(target));
                parameters.addAll(List.of(method.getParameterTypes()));
                call = woven.getMethod(method.getName(), parameters.toArray(Class<?>[]::new));
            }
            call.setAccessible(true);
            for (String name : inject.method()) {
                String key = target.getName() + "#" + (name.contains("(") ? name.substring(0, name.indexOf('(')) : name);
                for (At at : inject.at()) {
                    found.computeIfAbsent(key, unused -> new ArrayList<>()).add(new Handler(call, at.value(), takesTarget));
                }
            }
        }
    }

    /** Copies the instance @Inject handlers into a new class in the target's package, each static with the target first. */
    private static Class<?> weave(Class<?> mixin, Class<?> target) throws IllegalAccessException {
        ClassNode source = read(mixin);
        String from = source.name;
        String to = Type.getInternalName(target);
        Set<String> shadows = new HashSet<>();
        for (FieldNode field : source.fields) {
            if (has(field.visibleAnnotations, SHADOW)) {
                shadows.add(field.name);
            }
        }
        for (MethodNode method : source.methods) {
            if (has(method.visibleAnnotations, SHADOW)) {
                shadows.add(method.name);
            }
        }
        ClassNode woven = new ClassNode();
        woven.visit(source.version, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                to + "$Mixin$" + from.substring(from.lastIndexOf('/') + 1), null, "java/lang/Object", null);
        for (MethodNode method : source.methods) {
            if ((method.access & Opcodes.ACC_STATIC) != 0 || !has(method.visibleAnnotations, INJECT)) {
                continue;
            }
            method.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            method.desc = "(L" + to + ";" + method.desc.substring(1);
            method.localVariables = null;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof FieldInsnNode field && field.owner.equals(from)) {
                    field.owner = shadowed(shadows, field.name, to);
                } else if (instruction instanceof MethodInsnNode call && call.owner.equals(from)) {
                    call.owner = shadowed(shadows, call.name, to);
                } else if (instruction instanceof FrameNode frame) {
                    if (frame.local != null) {
                        frame.local.replaceAll(type -> from.equals(type) ? to : type);
                    }
                    if (frame.stack != null) {
                        frame.stack.replaceAll(type -> from.equals(type) ? to : type);
                    }
                }
            }
            woven.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(0);
        woven.accept(writer);
        return MethodHandles.privateLookupIn(target, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }

    private static String shadowed(Set<String> shadows, String member, String target) {
        // A handler that touches any member of its mixin class not marked @Shadow fails here,
        // whereas Mixin merges such members into the target class.
        if (!shadows.contains(member)) {
            throw new IllegalStateException("the stand-in's weaving supports only @Shadow members in handlers, not " + member);
        }
        return target;
    }

    /** The classes the @Mixin names, as {@code value} classes or {@code targets} names; it is kept only in the class file. */
    private static List<String> targetsOf(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : mixin.invisibleAnnotations != null ? mixin.invisibleAnnotations : List.<AnnotationNode>of()) {
            for (int index = 0; annotation.desc.equals(MIXIN) && index < annotation.values.size(); index += 2) {
                if (annotation.values.get(index + 1) instanceof List<?> named) {
                    for (Object value : named) {
                        targets.add(value instanceof Type type ? type.getClassName() : value.toString().replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }

    private static boolean has(List<AnnotationNode> annotations, String descriptor) {
        return annotations != null && annotations.stream().anyMatch(annotation -> annotation.desc.equals(descriptor));
    }

    private static ClassNode read(Class<?> type) {
        ClassNode node = new ClassNode();
        try (InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
        return node;
    }
}
