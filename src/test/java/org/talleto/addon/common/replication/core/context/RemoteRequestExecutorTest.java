package org.talleto.addon.common.replication.core.context;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.talleto.addon.replicator.StandInReplicator;
import org.talleto.repo.http.CloseableHttpExecute;
import org.talleto.spring.StandInHost;
import org.talleto.util.HttpClientConfigurator;

class RemoteRequestExecutorTest {

    static class Executor extends RemoteRequestExecutor {
        Executor(CloseableHttpExecute client) {
            super(client);
        }

        /**
         * Nothing to release here, because the try block in the test closes the real client.
         */
        public void close() {
        }
    }

    @Test
    void executesThroughTheWrappedClient() throws Exception {
        HttpGet get = new HttpGet(StandInHost.get().getBean(StandInReplicator.class).getUrl()
                + "/api/replicator/local/details");
        List<HttpRequestBase> sent = new ArrayList<>();
        try (CloseableHttpClient client = new HttpClientConfigurator().build();
             CloseableHttpResponse response = new Executor(method -> {
                 sent.add(method);
                 return client.execute(method);
             }).execute(get)) {
            assertEquals(200, response.getStatusLine().getStatusCode());
        }
        assertEquals(List.of(get), sent);
        // Without a client, execute returns null instead of sending anything.
        assertNull(new Executor(null).execute(get));
    }
}
