package org.talleto.addon.common.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.Base64;
import java.util.List;

import org.jalrenor.access.client.vaults.InMemoryAccessVaultClient;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.signing.gpg.GPGKeyPairWrapper;
import org.jalrenor.security.crypto.signing.gpg.GpgKeypairWrapperFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.talleto.addon.common.keys.exceptions.KeyCreationException;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.keys.KeyPairsUtil;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class KeyPairServiceTest {

    final ApplicationContext ctx = StandInHost.get();
    final KeyPairServiceBaseImpl service = ctx.getBean(KeyPairServiceBaseImpl.class);

    /**
     * The name is passed twice to the constructor. keys[0] is the private key and keys[1] the
     * public one, and every caller follows that order.
     */
    static KeyPairModel model(String name, String type, String[] keys, String passphrase, String vaultKey) {
        return new KeyPairModel(name, type, name, keys[0], keys[1], passphrase, vaultKey);
    }

    static List<String> names(List<KeyPairDescriptor> pairs) {
        return pairs.stream().map(KeyPairDescriptor::getKey).toList();
    }

    @Test
    void managesKeyPairsInTheConfig() throws Exception {
        InMemoryRepositoryService repos = ctx.getBean(InMemoryRepositoryService.class);
        repos.createLocal("kp-repo", RepoType.MAVEN);
        GPGKeyPairWrapper gpg = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();
        String[] rsa = TestKeys.pair("RSA", "pw");
        String[] ed = TestKeys.pair("Ed25519");
        // The GPG pair has no passphrase, hence the empty string; the Ed25519 pair takes null.
        service.createKeyPair(model("kp-gpg", "GPG", new String[] {gpg.getPrivateKey(), gpg.getPublicKey()}, "", null));
        service.createKeyPair(model("kp-rsa", "RSA", rsa, "pw", null));
        service.createKeyPair(model("kp-ed", "ED25519", ed, null, null));
        // An RSA private key paired with an Ed25519 public key fails validation, and the failed
        // create leaves nothing in the config.
        assertThrows(IllegalArgumentException.class,
                () -> service.createKeyPair(model("kp-bad", "RSA", new String[] {rsa[0], ed[1]}, "pw", null)));
        assertNull(service.getKeyPairByName("kp-bad"));

        // kp-repo was created with no primary and now shows kp-gpg. The first pair created filled
        // the empty reference, and the RSA and Ed25519 pairs did not replace it.
        assertEquals("kp-gpg", repos.getRepositoryConfigByKey("kp-repo").getSecurityConfig().getPrimaryKeyPairRef());
        assertEquals(gpg.getPublicKey(), service.getPrimaryKeyPairDescriptorByRepoKey("kp-repo").getPublicKey());
        assertTrue(service.hasPrivateKey("kp-repo"));
        // An unknown repository key gives false rather than an exception.
        assertFalse(service.hasPrivateKey("kp-no-repo"));

        assertTrue(service.verifyKeyPairByName("kp-gpg", ""));
        assertFalse(service.verifyKeyPairByName("kp-gpg", "wrong"));
        KeyPairDescriptor rsaPair = service.getKeyPairByName("kp-rsa");
        assertTrue(service.verifyKeyPair(rsaPair));
        assertFalse(service.verifyKeyPair(rsaPair, "wrong"));
        // A model can be verified without being stored; kp-other is never created.
        assertTrue(service.verifyKeyPairModel(model("kp-other", "ED25519", ed, null, null)));

        KeyPairModel renamed = model("kp-rsa", "RSA", rsa, "pw", null);
        renamed.setAlias("renamed");
        service.updateKeyPair(renamed);
        assertEquals("renamed", service.getKeyPairByName("kp-rsa").getAlias());
        // Filtering by the RSA and ED25519 type names leaves out the GPG pair.
        List<String> listed = names(service.getKeyPairs(List.of("RSA", "ED25519")));
        assertTrue(listed.containsAll(List.of("kp-rsa", "kp-ed")) && !listed.contains("kp-gpg"));

        // Deleting an unknown name is a no-op.
        service.deleteKeyPair("kp-none");
        service.deleteKeyPair("kp-gpg");
        service.deleteKeyPairs(List.of("kp-rsa", "kp-ed"));
        // A null type list is accepted, and after the deletions no kp- pair remains.
        assertEquals(List.of(), names(service.getKeyPairs(null)).stream().filter(n -> n.startsWith("kp-")).toList());
    }

    @Test
    void servesVaultKeyPairs() throws Exception {
        InMemoryAccessVaultClient vault = ctx.getBean(InMemoryAccessVaultClient.class);
        String[] rsa = TestKeys.pair("RSA", "pw");
        // Index 0 is the private key URI and index 1 the public one, matching the model's key
        // order.
        String[] uris = {"vault://kv/rsa/private", "vault://kv/rsa/public"};
        vault.putSecret(URI.create(uris[0]), rsa[0]);
        vault.putSecret(URI.create(uris[1]), rsa[1]);
        vault.putSecret(URI.create("vault://kv/rsa/pass"), "pw");
        // The public key of an unrelated RSA pair, used below to build a mismatched vault pair.
        vault.putSecret(URI.create("vault://kv/other/public"), TestKeys.pair("RSA")[1]);
        // The keys and the passphrase are all given as vault URIs with vault key kv.
        service.createKeyPair(model("kpv-rsa", "RSA", uris, "vault://kv/rsa/pass", "kv"));
        assertThrows(IllegalArgumentException.class, () -> service.createKeyPair(
                model("kpv-bad", "RSA", new String[] {uris[0], "vault://kv/other/public"}, "vault://kv/rsa/pass", "kv")));
        service.createKeyPair(model("kpv-internal", "RSA", TestKeys.pair("RSA"), null, null));

        CentralConfigService config = ctx.getBean(CentralConfigService.class);
        KeyPairDescriptor stored = config.getDescriptor().getKeyPair("kpv-rsa");
        // The stored descriptor keeps the URI rather than the key text and records kv as its vault
        // type.
        assertEquals(List.of("kv", uris[1]), List.of(stored.getVaultType(), stored.getPublicKey()));
        assertNull(config.getDescriptor().getKeyPair("kpv-bad"));
        KeyPairDescriptor read = service.getKeyPairByName("kpv-rsa");
        // getKeyPairByName resolves each URI from the vault, so the descriptor it returns carries
        // the real keys, the passphrase and the vault key.
        assertEquals(List.of(rsa[0], rsa[1], "pw", "kv"),
                List.of(read.getPrivateKey(), read.getPublicKey(), read.getPassphrase(), read.getVaultKey()));
        assertTrue(service.verifyKeyPairByName("kpv-rsa", "pw"));
        // The private key URI is encrypted with a PBE key derived from the master key,
        // Base64-encoded and given the encrypted prefix. A model holding a value in that form
        // still verifies.
        byte[] encrypted = JFrogCryptoHelper.encryptSymmetric(uris[0].getBytes(), JFrogCryptoHelper.generatePbeKey(
                ArtifactoryHome.get().getSysConfig().helper().getMasterKey().orElseThrow()));
        String encryptedUri = CryptoHelper.ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(encrypted);
        assertTrue(service.verifyKeyPairModel(
                model("kpv-enc", "RSA", new String[] {encryptedUri, uris[1]}, "vault://kv/rsa/pass", "kv")));

        MutableCentralConfigDescriptor edited = config.getMutableDescriptor();
        // Added directly through the descriptor, so no validation runs. The vault gone holds none
        // of these URIs.
        edited.addKeyPair(KeyPairsUtil.modelToDescriptor(
                model("kpv-gone", "RSA", new String[] {"vault://gone/a", "vault://gone/b"}, null, "gone")));
        config.saveEditedDescriptorAndReload(edited);
        // Reading a pair whose vault data cannot be resolved returns a descriptor marked
        // unavailable instead of failing.
        assertTrue(service.getKeyPairByName("kpv-gone").isUnavailable());
        assertFalse(service.getKeyPairByName("kpv-rsa").isUnavailable());

        List<KeyPairDescriptor> listed = service.getKeyPairs(List.of("RSA")).stream()
                .filter(p -> p.getKey().startsWith("kpv-")).toList();
        // The unavailable pair is still listed, and the next line shows that listed pairs keep
        // their vault type.
        assertEquals(List.of("kpv-internal", "kpv-rsa", "kpv-gone"), names(listed));
        assertEquals("kv", listed.get(1).getVaultType());
        // Removes the pairs so they do not stay in the shared host's config.
        service.deleteKeyPairs(List.of("kpv-rsa", "kpv-gone", "kpv-internal"));
    }

    @Test
    void createsTheDefaultKeyPairOnce() {
        KeyPairDescriptor created = service.getOrCreateDefaultKeyPair();
        // The default pair is stored as default-lifecycle-key and verifies with the empty
        // passphrase.
        assertTrue(service.verifyKeyPairByName("default-lifecycle-key", ""));
        // A second call returns the existing pair instead of generating a new one, so the private
        // key is unchanged.
        assertEquals(created.getPrivateKey(), service.getOrCreateDefaultKeyPair().getPrivateKey());
        // Once the default pair exists, creating it directly throws KeyCreationException.
        assertThrows(KeyCreationException.class, service::createDefaultKeyPair);
    }
}
