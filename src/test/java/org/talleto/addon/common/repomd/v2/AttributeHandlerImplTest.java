/*
 * Walks the attribute handler through set, add, read and remove on one file in a generic local
 * repository, written while logged in as the system user. Reads give null rather than empty
 * results when nothing is stored, and stored values behave as sets.
 */
package org.talleto.addon.common.repomd.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class AttributeHandlerImplTest {

    @Test
    void attributes() {
        StandInHost.get().getBean(InMemoryRepositoryService.class).createLocal("ah-local", RepoType.GENERIC);
        StandInHost.get().getBean(InMemorySecurityService.class).authenticateAsSystem();
        StandInHost.get().getBean(ArtifactoryRepoService.class).write("ah-local", "f.txt", new ByteArrayInputStream(new byte[1]));
        AttributeHandlerImpl handler = StandInHost.get().getBean(AttributeHandlerImpl.class);
        String r = "ah-local", f = "f.txt";

        // These reads give null, not an empty map or set, before any attribute exists.
        assertNull(handler.getAllAttributes(r, f));
        assertNull(handler.getAttribute(r, f, "a"));
        assertNull(handler.getAttributes(r, f, "a"));
        handler.setAttribute(r, f, "a", "1");
        // Null entries in the list are skipped, so b ends up with x and y.
        handler.setAttributeValues(r, f, "b", Arrays.asList("x", null, "y"));
        // Adding the duplicate 2 stores it once, and adding no values changes nothing.
        handler.addAttribute(r, f, "a", false, "2", "2");
        handler.addAttribute(r, f, "a", false);
        // getAttribute returns 1 even though a also holds 2.
        assertEquals("1", handler.getAttribute(r, f, "a"));
        assertEquals(Set.of("1", "2"), handler.getAttributes(r, f, "a"));
        assertEquals(Set.of("x", "y"), handler.getAttributes(r, f, "b"));
        handler.setAttribute(r, f, "a", "3");
        assertEquals(Set.of("3"), handler.getAttributes(r, f, "a"), "set replaces the values");
        // A null single value throws NullPointerException, unlike the null map value below.
        assertThrows(NullPointerException.class, () -> handler.setAttribute(r, f, "a", null));

        Map<String, String> map = new HashMap<>(Map.of("c", "z", "a", "4"));
        map.put("b", null);
        handler.setAttributes(r, f, map);
        assertEquals(Set.of("a", "c"), handler.getAllAttributes(r, f).keySet(), "a null value removes the key");
        assertEquals(Set.of("4"), handler.getAttributes(r, f, "a"));

        handler.addAttribute(r, f, "a", true, "5", "6");
        handler.removeAttributeValues(r, f, "a", "4", "5");
        // Removing with no values listed leaves a untouched, so after 4 and 5 are taken out only 6
        // remains.
        handler.removeAttributeValues(r, f, "a");
        assertEquals(Set.of("6"), handler.getAttributes(r, f, "a"));
        handler.removeAttribute(r, f, "c");
        assertNull(handler.getAttribute(r, f, "c"));
        handler.removeAllAttributes(r, f);
        // Removing everything brings back the null of a file with no attributes.
        assertNull(handler.getAllAttributes(r, f));
    }
}
