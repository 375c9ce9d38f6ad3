package org.talleto.addon.common.gpg;

import static org.junit.jupiter.api.Assertions.*;
import static org.jalrenor.config.wrappers.FileEventType.*;

import java.io.File;
import java.util.List;

import org.jalrenor.config.StandInConfigurationManager;
import org.jalrenor.config.wrappers.FileEventType;
import org.jalrenor.security.crypto.signing.gpg.GPGKeyPairWrapper;
import org.jalrenor.security.crypto.signing.gpg.GpgKeypairWrapperFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.StandInHost;

class GpgKeyStoreImplTest {

    @Test
    void savesReadsVerifiesAndRemovesKeys() throws Exception {
        ApplicationContext ctx = StandInHost.get();
        GpgKeyStoreImpl store = ctx.getBean(GpgKeyStoreImpl.class);
        List<StandInConfigurationManager.FileChange> changes =
                ctx.getBean(StandInConfigurationManager.class).getChanges();
        // Starting from no key files makes the first save a CREATE. The change count taken next
        // marks where this test's own events begin.
        store.removePublicKey();
        store.removePrivateKey();
        int before = changes.size();
        GPGKeyPairWrapper pair = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();

        // A placeholder is saved first, so the real public key arrives as a MODIFY of an existing
        // file.
        store.savePublicKey("old");
        store.savePublicKey(pair.getPublicKey());
        store.savePrivateKey(pair.getPrivateKey());
        File security = ArtifactoryHome.get().getSecurityDir();
        assertEquals(new File(security, "artifactory.gpg.public"), store.getPublicKeyFile());
        assertEquals(pair.getPublicKey(), store.getPublicKey());
        assertEquals(pair.getPrivateKey(), store.getPrivateKey());
        assertTrue(store.hasPublicKey() && store.hasPrivateKey());
        // The generated pair has no passphrase, so the empty string verifies and any other value
        // fails.
        assertTrue(store.verify(""));
        assertFalse(store.verify("wrong"));

        store.removePublicKey();
        store.removePrivateKey();
        assertFalse(store.hasPublicKey() || store.hasPrivateKey());
        assertNull(store.getPublicKey());
        assertEquals(List.of(), store.getPublicKeys());
        List<FileEventType> events = changes.subList(before, changes.size()).stream()
                .map(StandInConfigurationManager.FileChange::eventType).toList();
        // Public create, public modify, private create, then one delete for each file. The last
        // change is the private file because it is removed last.
        assertEquals(List.of(CREATE, MODIFY, CREATE, DELETE, DELETE), events);
        assertEquals(new File(security, "artifactory.gpg.private"), changes.get(changes.size() - 1).file());

        store.savePassPhrase("phrase");
        assertEquals("phrase", ctx.getBean(CentralConfigService.class).getDescriptor().getSecurity()
                .getSigningKeysSettings().getPassphrase());
    }
}
