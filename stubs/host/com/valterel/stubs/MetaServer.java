/*
 * Stand-in for the provider's metadata API at api.example (MetaRepository): a movie's or show's
 * details from the Catalog, with its pictures on media.example and a show's episode numbers.
 * See stubs/README.md.
 */
package com.valterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.valterel.stubs.Catalog.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class MetaServer implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServers.params(ex);
        try {
            Item it = Catalog.get().item(PortalServer.num(p.get("id")));
            if (path.equals("/vmeta")) {
                // {} for an id that is not of the type asked for ("movie" or "serie").
                int type = "serie".equals(p.get("type")) ? Catalog.SHOW : Catalog.MOVIE;
                PortalServer.reply(ex, 200, it != null && it.type == type ? meta(it) : new JSONObject());
            } else if (path.equals("/android/vod")) {
                // The portal's older movie API: an array of one.
                JSONArray out = new JSONArray();
                if (it != null && it.type == Catalog.MOVIE) out.put(meta(it));
                PortalServer.reply(ex, 200, out);
            } else {
                StandInServers.send(ex, 404, "text/plain", "no such page");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The keys Meta.parse reads; a show's episodes as {id, s (season), e (episode), plot}. */
    private static JSONObject meta(Item it) throws JSONException {
        JSONObject o = new JSONObject().put("title", it.name);
        for (String k : new String[] {"plot", "cast", "director", "genre", "rating", "age", "year"}) {
            if (it.data.has(k)) o.put(k, it.data.get(k));
        }
        String picture = "http://media.example" + PortalServer.logoPath(it);
        o.put("poster", picture).put("backdrop", picture);
        if (it.type == Catalog.SHOW) {
            JSONArray eps = new JSONArray();
            episodes(eps, 1, it.episodes);
            for (int s = 0; s < it.seasons.size(); s++) episodes(eps, s + 1, it.seasons.get(s).items);
            o.put("episodes", eps);
        }
        return o;
    }

    private static void episodes(JSONArray out, int season, List<Item> eps) throws JSONException {
        for (int e = 0; e < eps.size(); e++) {
            out.put(new JSONObject().put("id", eps.get(e).id).put("s", season).put("e", e + 1)
                    .put("plot", eps.get(e).data.optString("plot")));
        }
    }
}
