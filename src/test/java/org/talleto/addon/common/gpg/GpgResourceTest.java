/*
 * Tests the GPG REST resource by taking the bean and setting its request field to a proxy
 * HttpServletRequest. The proxy's getHeader answers from a map, and every other method returns
 * null. The test checks a 404 for a missing public key, serving the key as an attachment, storing
 * both keys, taking the passphrase from the X-GPG-PASSPHRASE header, and a 500 when the private
 * key cannot be written.
 */
package org.talleto.addon.common.gpg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.StandInHost;

class GpgResourceTest {

    final ApplicationContext ctx = StandInHost.get();

    /** The resource as the JAX-RS container hands it out, its request carrying these headers. */
    GpgResource resource(Map<String, String> headers) throws Exception {
        GpgResource resource = ctx.getBean(GpgResource.class);
        // The request is set through reflection because no JAX-RS container runs here to inject
        // it.
        Field request = GpgResource.class.getDeclaredField("request");
        request.setAccessible(true);
        request.set(resource, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeader") ? headers.get(args[0]) : null));
        return resource;
    }

    String passphrase() {
        return ctx.getBean(CentralConfigService.class).getDescriptor().getSecurity().getSigningKeysSettings().getPassphrase();
    }

    @Test
    void servesAndStoresKeysAndPassphrase() throws Exception {
        GpgResource resource = resource(Map.of("X-GPG-PASSPHRASE", "from-header"));
        ctx.getBean(GpgKeyStoreImpl.class).removePublicKey();
        // The public key was just removed, so the resource answers 404.
        assertEquals(404, resource.getPublicKey().getStatus());

        assertEquals(200, resource.putPublicKey("public key").getStatus());
        Response got = resource.getPublicKey();
        assertEquals(200, got.getStatus());
        assertEquals("attachment; filename=artifactory.gpg.public", got.getHeaderString("Content-Disposition"));
        assertEquals(ctx.getBean(GpgKeyStoreImpl.class).getPublicKeyFile(), got.getEntity());
        assertEquals(200, resource.putPrivateKey("private key").getStatus());
        assertEquals("private key", ctx.getBean(GpgKeyStoreImpl.class).getPrivateKey());

        assertEquals(200, resource.putPassPhrase().getStatus());
        assertEquals("from-header", passphrase());
        // Without the header, the stored passphrase becomes null rather than keeping the earlier
        // value.
        resource(Map.of()).putPassPhrase();
        assertNull(passphrase());

        File privateFile = new File(ArtifactoryHome.get().getSecurityDir(), GpgKeyStoreImpl.PRIVATE_KEY_FILE_NAME);
        privateFile.delete();
        // A directory placed where the private key file goes makes the write fail. It is deleted
        // again before the asserts, so a failed assert does not leave it behind.
        assertTrue(privateFile.mkdir());
        Response failed = resource.putPrivateKey("private key");
        privateFile.delete();
        assertEquals(500, failed.getStatus());
        assertEquals("Fail to configure the private key.", failed.getEntity());
    }
}
