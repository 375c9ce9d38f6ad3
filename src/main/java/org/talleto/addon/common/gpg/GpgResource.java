/*
 * Exposes the GPG key store over REST under the gpg path. It offers a public key download, which
 * has no role restriction here, and admin-only PUT endpoints that replace the public key, the
 * private key and the passphrase. Request data is passed straight to GpgKeyStore. Any exception is
 * logged and turned into a 500 with a fixed message, so error details stay out of the response
 * body. Prototype scope gives each injection its own instance, and the servlet request is injected
 * through @Context.
 */
package org.talleto.addon.common.gpg;

import java.io.File;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("gpg")
public class GpgResource {
    private static final Logger log = LoggerFactory.getLogger(GpgResource.class);

    public static final String PATH_ROOT = "gpg";

    @Autowired
    AddonsManager addonsManager;

    @Autowired
    private GpgKeyStore gpgKeyStore;

    @Context
    private HttpServletRequest request;

    @GET
    @Path("key/public")
    @Produces("text/plain")
    public Response getPublicKey() {
        // Existence is checked on the file itself rather than by reading it, and the File object
        // is then sent as the response entity.
        File key = gpgKeyStore.getPublicKeyFile();
        if (!key.exists()) {
            return Response.status(Response.Status.NOT_FOUND).entity("No public gpg file exists in Artifactory").build();
        }
        return Response
                .status(Response.Status.OK)
                .header("Content-Disposition", "attachment; filename=" + GpgKeyStoreImpl.PUBLIC_KEY_FILE_NAME)
                .entity(key).build();
    }

    @PUT
    @Path("key/public")
    @RolesAllowed("admin")
    public Response putPublicKey(String publicKey) {
        try {
            gpgKeyStore.savePublicKey(publicKey);
            return Response.status(Response.Status.OK).entity("Successfully configured the gpg public key").build();
        } catch (Exception e) {
            String message = "Fail to configure the public key.";
            log.error(message, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
    }

    @PUT
    @Path("key/private")
    @Produces("text/plain")
    @RolesAllowed("admin")
    public Response putPrivateKey(String privateKey) {
        try {
            gpgKeyStore.savePrivateKey(privateKey);
            return Response.status(Response.Status.OK).entity("Successfully configured the gpg private key").build();
        } catch (Exception e) {
            String message = "Fail to configure the private key.";
            log.error(message, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
    }

    @PUT
    @Path("passphrase")
    @Produces("text/plain")
    @RolesAllowed("admin")
    public Response putPassPhrase() {
        try {
            log.debug("Trying to resolve passphrase from headers.");
            // The passphrase is taken from a header rather than the body; getHeader returns null
            // when the header is absent, and that null is saved, clearing the configured
            // passphrase.
            String passphrase = request.getHeader("X-GPG-PASSPHRASE");
            log.debug("passphrase from header is null setting null value in config.");
            gpgKeyStore.savePassPhrase(passphrase);
            // Success is reported for any value saved, including null.
            return Response.status(Response.Status.OK).entity("Successfully configured the passphrase").build();
        } catch (Exception e) {
            String message = "Fail to configure the passphrase.";
            log.error(message, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
    }
}
