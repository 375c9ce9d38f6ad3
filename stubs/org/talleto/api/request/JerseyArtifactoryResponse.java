// Stand-in for the host server's response collector that is turned into a JAX-RS response.
package org.talleto.api.request;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.core.Response;

public class JerseyArtifactoryResponse {

    private int status = 200;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object entity;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    /** A response with the collected status, headers and entity. */
    public Response build() {
        Response.ResponseBuilder builder = Response.status(status);
        headers.forEach(builder::header);
        if (entity != null) {
            builder.entity(entity);
        }
        return builder.build();
    }
}
