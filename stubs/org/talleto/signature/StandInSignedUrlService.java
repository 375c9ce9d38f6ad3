// Stand-in for the host server's signed URL service: HMAC-SHA256 signatures with a per-run random key.
package org.talleto.signature;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.springframework.stereotype.Component;

/** serverUrl/repoKey/path?expires=epochSeconds&signature=hex(HMAC(repoKey/path:expires)). */
@Component
public class StandInSignedUrlService implements SignedUrlService {

    private final byte[] key = new byte[32];

    {
        new SecureRandom().nextBytes(key);
    }

    @Override
    public String createSignedUrl(String serverUrl, String path, String repoKey, long expirySeconds,
            boolean internal) {
        long expires = System.currentTimeMillis() / 1000 + expirySeconds;
        String target = repoKey + "/" + path;
        return serverUrl.replaceAll("/$", "") + "/" + URLEncoder.encode(repoKey, StandardCharsets.UTF_8) + "/" + path
                + "?expires=" + expires + "&signature=" + sign(target + ":" + expires);
    }

    /** The signature of "repoKey/path:expires". */
    @SneakyThrows
    public String sign(String data) {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
