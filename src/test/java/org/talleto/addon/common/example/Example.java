/*
 * Setup comes first: the generic local repository exists and the admin user is logged in before
 * RepoService is fetched and used. Each write is followed at once by setting that file's stage
 * property, so the property search later sees every file.
 */
package org.talleto.addon.common.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.v2.RepoService;
import org.springframework.context.ConfigurableApplicationContext;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

/**
 * Starts the library in the stand-in host, writes a few files with properties through the
 * RepoService bean, finds them by name pattern and by property, and reads one back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext host = StandInHost.get();
        host.getBean(InMemoryRepositoryService.class).createLocal("example-local", RepoType.GENERIC);
        InMemorySecurityService security = host.getBean(InMemorySecurityService.class);
        security.admin("alice");
        security.login("alice");

        RepoService repoService = host.getBean(RepoService.class);
        // Each row is a path and its stage value. Two rows are release, so the property search
        // should list docs/readme.txt and lib/app.jar, while the *.txt search should list both
        // docs files.
        String[][] files = {{"docs/readme.txt", "release"}, {"docs/notes.txt", "draft"}, {"lib/app.jar", "release"}};
        for (String[] file : files) {
            repoService.write("example-local", file[0],
                    new ByteArrayInputStream(("content of " + file[0]).getBytes(StandardCharsets.UTF_8)));
            repoService.attributeHandler().setAttribute("example-local", file[0], "stage", file[1]);
            System.out.println("wrote " + file[0] + " (stage=" + file[1] + ")");
        }

        System.out.println("find name '*.txt':");
        for (Artifact a : repoService.finder().findArtifacts("example-local", "", "*.txt")) {
            System.out.println("  " + a.getPath());
        }
        System.out.println("find property stage=release:");
        // Matches files whose stage property equals release; the last argument is passed as null.
        for (Artifact a : repoService.finder().findArtifactsWithProperties("example-local", Map.of("stage", "release"), null)) {
            System.out.println("  " + a.getPath());
        }
        // try-with-resources closes the stream before the host is shut down.
        try (InputStream in = repoService.read("example-local", "docs/readme.txt")) {
            System.out.println("read docs/readme.txt: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        host.close();
    }
}
