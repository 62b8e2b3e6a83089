// Plain stand-in for the publisher's social backend (not rebuilt): it takes the picture a player shares through
// Facebook (the config's "upload_image_url", a multipart/form-data POST with the file in the part "image") and answers
// {"status":1,"data":"<the picture's address on the CDN>"}, or {"status":0,...} when the request holds no picture.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SocialEndpoints implements BackendStandIn.Endpoints {
    private static final Pattern IMAGE_PART = Pattern.compile("Content-Disposition: form-data; name=\"image\"; filename=\"([^\"]+)\"");

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (!path.equals("/facebook/upload_image")) {
            return false;
        }
        Matcher image = IMAGE_PART.matcher(body);
        if (!image.find()) {
            BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("msg", "no image"));
            return true;
        }
        String url = "https://cdn.caltanix.com/social/uploads/" + UUID.randomUUID().toString().replace("-", "") + "/" + image.group(1);
        BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1).put("data", url));
        return true;
    }
}
