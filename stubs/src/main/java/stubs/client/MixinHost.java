/*
 * Stand-in for the part of Fabric's loader that drives sponge-mixin (stand-in host code): the three
 * services sponge-mixin looks up through META-INF/services (Service, Bootstrap, Properties), and
 * transformer(), which on its first call boots Mixin, adds the mod's mixin configs (every client
 * runs the same mod), moves to the DEFAULT phase (on the client side, since the configs list client
 * mixins) and makes the transformer that GameLoader passes class bytes through. Class bytes are
 * read from this class's loader (classBytes).
 */
package stubs.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinHost {
    private static final ClassLoader LOADER = MixinHost.class.getClassLoader();
    private static IMixinTransformerFactory factory;
    private static IMixinTransformer transformer;

    static synchronized IMixinTransformer transformer(List<String> mixinConfigs) throws ReflectiveOperationException {
        if (transformer == null) {
            MixinBootstrap.init();
            mixinConfigs.forEach(Mixins::addConfiguration);
            for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT))
                MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = factory.createTransformer();
        }
        return transformer;
    }

    /** The bytes of class name as this class's loader holds them. */
    static byte[] classBytes(String name) throws ClassNotFoundException, IOException {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        }
    }

    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "ForgeHUD stand-in client"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, LOADER); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
        /**
         * runTransformers is ignored and the bytes are always the untransformed ones from this
         * class's loader, while Fabric's service passes the flag on to choose transformed or
         * untransformed bytes.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            ClassNode node = new ClassNode();
            new ClassReader(MixinHost.classBytes(name)).accept(node, readerFlags);
            return node;
        }
    }

    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "ForgeHUD stand-in client"; }
        @Override public String getServiceClassName() { return Service.class.getName(); }
        @Override public void bootstrap() {}
    }

    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) { Object value = values.get(key); return value == null ? fallback : value.toString(); }
    }
}
