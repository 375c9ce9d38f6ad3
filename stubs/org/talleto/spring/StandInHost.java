// Stand-in for the host server itself: starts one Spring context holding the library's beans and the
// stand-in host services, and makes it answer ContextHelper.get() as the server does.
package org.talleto.spring;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.config.ConfigurationManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * {@link #get()} starts the shared context once per JVM: it scans the host's packages and the library's,
 * sets {@link ContextHelper}, runs init() on reloadable beans (honouring initAfter) and
 * then onContextCreated() on each {@link ContextCreationListener}. The home folder is the one named by
 * the system property "talleto.home", or a new temp folder; its settings file etc/system.properties
 * gets a random security.masterKey when it has none.
 */
public final class StandInHost {

    private static AnnotationConfigApplicationContext context;

    private StandInHost() {
    }

    public static synchronized AnnotationConfigApplicationContext get() {
        if (context == null) {
            bindHome();
            AnnotationConfigApplicationContext started = new AnnotationConfigApplicationContext();
            started.scan("org.talleto", "org.jalrenor", "com.jfrog");
            started.refresh();
            started.registerShutdownHook();
            ContextHelper.set(new Context(started));
            initReloadables(started);
            started.getBeansOfType(ContextCreationListener.class).values().forEach(ContextCreationListener::onContextCreated);
            context = started;
        }
        return context;
    }

    private static void bindHome() {
        try {
            String named = System.getProperty(ArtifactoryHome.HOME_PROPERTY);
            File home = named == null || named.isBlank() ? Files.createTempDirectory("talleto-home").toFile() : new File(named);
            ArtifactoryHome artifactoryHome = new ArtifactoryHome(home);
            artifactoryHome.getTempWorkDir().mkdirs();
            artifactoryHome.getSecurityDir().mkdirs();
            if (artifactoryHome.getSysConfig().helper().getMasterKey().isEmpty()) {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                Files.writeString(new File(artifactoryHome.getEtcDir(), "system.properties").toPath(),
                        "\nsecurity.masterKey=" + HexFormat.of().formatHex(key) + "\n", StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            ArtifactoryHome.bind(artifactoryHome);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** ReloadableBeans and @Reloadable beans; a bean waits for the pending beans of its initAfter types. */
    private static void initReloadables(ApplicationContext ctx) {
        Map<Object, Boolean> unique = new IdentityHashMap<>();
        ctx.getBeansOfType(ReloadableBean.class).values().forEach(b -> unique.put(b, true));
        ctx.getBeansWithAnnotation(Reloadable.class).values().forEach(b -> unique.put(b, true));
        List<Object> pending = new ArrayList<>(unique.keySet());
        while (!pending.isEmpty()) {
            Object next = pending.stream().filter(b -> Arrays.stream(initAfter(b))
                    .noneMatch(t -> pending.stream().anyMatch(o -> o != b && t.isInstance(o))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            if (next instanceof ReloadableBean reloadable) {
                reloadable.init();
            } else {
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(next.getClass(), "init"), next);
            }
        }
    }

    private static Class<?>[] initAfter(Object bean) {
        Reloadable reloadable = AnnotationUtils.findAnnotation(bean.getClass(), Reloadable.class);
        return reloadable == null ? new Class<?>[0] : reloadable.initAfter();
    }

    /** The server's context interfaces, answered from the Spring context. */
    private record Context(ApplicationContext spring) implements InternalArtifactoryContext {
        @Override
        public <T> T beanForType(Class<T> type) {
            return spring.getBean(type);
        }

        @Override
        public AuthorizationService getAuthorizationService() {
            return beanForType(AuthorizationService.class);
        }

        @Override
        public InternalRepositoryService getRepositoryService() {
            return beanForType(InternalRepositoryService.class);
        }

        @Override
        public ConfigurationManager getConfigurationManager() {
            return beanForType(ConfigurationManager.class);
        }

        @Override
        public SecurityService getSecurityService() {
            return beanForType(SecurityService.class);
        }
    }
}
