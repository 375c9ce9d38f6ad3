/*
 * Keeps one GPG public key and one GPG private key as files in the security folder under the home
 * etc directory, and keeps the signing passphrase in the security section of the central
 * configuration. Each save or delete of a key file ends with propagateGpgKeyChange, which reports
 * the file event to the configuration manager so the change can reach other cluster nodes;
 * failures there are only logged. verify ties the three pieces together by signing a random string
 * with the stored private key and passphrase and checking the signature with the stored public
 * key.
 */
package org.talleto.addon.common.gpg;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;
import org.talleto.util.StringInputStream;
import org.jalrenor.config.wrappers.FileEventType;
import org.jalrenor.security.crypto.signing.gpg.GpgSigner;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GpgKeyStoreImpl implements GpgKeyStore {
    private static final Logger log = LoggerFactory.getLogger(GpgKeyStoreImpl.class);

    public static final String PUBLIC_KEY_FILE_NAME = "artifactory.gpg.public";
    public static final String PRIVATE_KEY_FILE_NAME = "artifactory.gpg.private";

    @Autowired
    private CentralConfigService centralConfigService;

    @Override
    public File getPublicKeyFile() {
        // The path is built anew on each call from the current home, not held in a field.
        return new File(ArtifactoryHome.get().getEtcDir(), "security/" + PUBLIC_KEY_FILE_NAME);
    }

    @Nullable
    public String getPublicKey() throws IOException {
        File file = getPublicKeyFile();
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        } else {
            log.debug("Fail to return public GPG file, file doesn't exists");
            return null;
        }
    }

    public List<byte[]> getPublicKeys() throws IOException {
        List<byte[]> publicKeys = Lists.newArrayList();
        // Empty when no public key file has been saved.
        String publicKey = getPublicKey();
        if (publicKey != null) {
            publicKeys.add(publicKey.getBytes());
        }
        return publicKeys;
    }

    @Override
    public void savePublicKey(String newKey) throws Exception {
        validatePublicKey(newKey);

        File securityFolder = ArtifactoryHome.get().getSecurityDir();
        SecurityFolderHelper.checkPermissionsOnSecurityFolder(securityFolder);

        File file = getPublicKeyFile();
        // Existence is captured before creating the file so the propagated event is CREATE for a
        // new key and MODIFY for an overwrite; if createNewFile returns false the save stops
        // before anything is written.
        boolean fileExistsPriorToChange = file.exists();
        if (!fileExistsPriorToChange && !file.createNewFile()) {
            throw new IOException("Failed creating public key file: " + file.getAbsolutePath());
        }

        // Replaces the whole file content with the new key, using the platform default charset.
        FileUtils.write(file, newKey);
        SecurityFolderHelper.checkPermissionsOnSecurityFolder(securityFolder);

        propagateGpgKeyChange(file, fileExistsPriorToChange ? FileEventType.MODIFY : FileEventType.CREATE);
        log.info("Successfully updated GPG public key");
    }

    @Override
    public void savePrivateKey(String newKey) throws Exception {
        validatePrivateKey(newKey);

        File securityFolder = ArtifactoryHome.get().getSecurityDir();
        SecurityFolderHelper.checkPermissionsOnSecurityFolder(securityFolder);

        File file = getPrivateKeyFile();
        boolean fileExistsPriorToChange = file.exists();
        if (!fileExistsPriorToChange && !file.createNewFile()) {
            throw new IOException("Failed creating private key file: " + file.getAbsolutePath());
        }

        FileUtils.write(file, newKey);
        // The event type follows the same rule as for the public key: MODIFY if the file existed
        // before this call, otherwise CREATE.
        propagateGpgKeyChange(file, fileExistsPriorToChange ? FileEventType.MODIFY : FileEventType.CREATE);
        log.info("Successfully updated GPG private key");
    }

    @Override
    public void savePassPhrase(String passphrase) {
        // Edits to this descriptor only take effect through saveEditedDescriptorAndReload below.
        MutableCentralConfigDescriptor editedDescriptor = centralConfigService.getMutableDescriptor();
        SigningKeysSettings signingKeysSettings = editedDescriptor.getSecurity().getSigningKeysSettings();
        // Creates the settings when none are configured yet; a null passphrase is stored as given,
        // which clears any previous one.
        if (signingKeysSettings == null){
            signingKeysSettings = new SigningKeysSettings();
        }
        signingKeysSettings.setPassphrase(passphrase);
        SecurityDescriptor securityDescriptor = editedDescriptor.getSecurity();
        securityDescriptor.setSigningKeysSettings(signingKeysSettings);
        centralConfigService.saveEditedDescriptorAndReload(editedDescriptor);
        log.info("Successfully updated GPG passphrase");
    }

    /**
     * A missing file, an empty file and a read error all count as having no private key.
     */
    public boolean hasPrivateKey() {
        try {
            return StringUtils.isNotEmpty(getPrivateKey());
        } catch (IOException e) {
            return false;
        }
    }

    public String getPrivateKey() throws IOException {
        File file = getPrivateKeyFile();
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        } else {
            return "";
        }
    }

    public void removePublicKey() {
        File file = getPublicKeyFile();
        if (file.exists()) {
            file.delete();
            propagateGpgKeyChange(file, FileEventType.DELETE);
            log.info("Public key was deleted");
        }
    }

    public void removePrivateKey() {
        // Because this goes through hasPrivateKey, an empty private key file is left in place and
        // no DELETE event is sent, whereas removePublicKey deletes any existing public key file.
        if (hasPrivateKey()) {
            File file = getPrivateKeyFile();
            file.delete();
            propagateGpgKeyChange(file, FileEventType.DELETE);
            log.info("Private key was deleted");
        }
    }

    public boolean verify(String passphrase) {
        // Signs a random string with the private key and checks it against the public key
        String stringToSign = RandomStringUtils.random(20);
        try {
            String signed = GpgSigner.signFile(getPrivateKey(), passphrase, new StringInputStream(stringToSign));
            // Any exception while reading the keys, signing or verifying makes the method return
            // false instead of propagating.
            return GpgSigner.verifyFile(getPublicKey(), signed, new StringInputStream(stringToSign));
        } catch (Exception e) {
            log.debug("Error while verifying GPG passphrase: {}", e.getMessage());
            return false;
        }
    }

    public boolean hasPublicKey() {
        try {
            return StringUtils.isNotEmpty(getPublicKey());
        } catch (IOException e) {
            return false;
        }
    }

    private File getPrivateKeyFile() {
        return new File(ArtifactoryHome.get().getEtcDir(), "security/" + PRIVATE_KEY_FILE_NAME);
    }

    private void validatePrivateKey(String fileContent) {

    }

    private void validatePublicKey(String fileContent) {

    }

    private void propagateGpgKeyChange(File file, FileEventType eventType) {
        try {
            // Reports the change under the security prefix so the configuration manager treats the
            // key file as a changed security file.
            ContextHelper.get().getConfigurationManager().forceFileChanged(file, "artifactory.security.", eventType);
        } catch (Exception e) {
            log.debug("Failed to propagate private gpg change", e);
            log.warn("Failed to propagate private gpg change to other cluster nodes: {}", e.getMessage());
        }
    }
}
