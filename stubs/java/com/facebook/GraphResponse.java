// Stand-in for the Facebook SDK's GraphResponse: the answer of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "{Response: " + json + "}";
    }
}
