/*
 * Holds one TV's connection details. The whole list is persisted as a JSON array string under
 * "list" in the private "tvs" preferences, and the last used id is kept under "last". Every list
 * change loads the array, edits it and rewrites it whole. Entries are matched by id(), so name,
 * key and mac do not affect identity.
 */
package app.fenretec.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tv {
    static final String ANDROID = "android", LG = "lg", SAMSUNG = "samsung";

    String type, host, name;
    String key = "", mac = "";

    Tv(String type, String host, String name) {
        this.type = type; this.host = host; this.name = name;
    }

    /**
     * For example, type "lg" and host h give "lg@h".
     */
    String id() { return type + "@" + host; }

    String typeLabel() {
        switch (type) {
            case LG: return "LG webOS";
            case SAMSUNG: return "Samsung Tizen";
            // Covers ANDROID and any unrecognised type.
            default: return "Android TV / Google TV";
        }
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type).put("host", host).put("name", name)
             .put("key", key).put("mac", mac);
        } catch (Exception ignored) { }
        return o;
    }

    static Tv fromJson(JSONObject o) {
        // optString yields "" for missing fields, so entries saved without key or mac load with
        // empty strings.
        Tv t = new Tv(o.optString("type"), o.optString("host"), o.optString("name"));
        t.key = o.optString("key");
        t.mac = o.optString("mac");
        return t;
    }

    static List<Tv> load(Context c) {
        List<Tv> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        } catch (Exception ignored) { }
        return out;
    }

    static void save(Context c, List<Tv> list) {
        JSONArray a = new JSONArray();
        for (Tv t : list) a.put(t.toJson());
        prefs(c).edit().putString("list", a.toString()).apply();
    }

    static void put(Context c, Tv t) {       // add or replace by id
        List<Tv> list = load(c);
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id().equals(t.id())) { list.set(i, t); save(c, list); return; }
        list.add(t);
        save(c, list);
    }

    static void remove(Context c, Tv t) {
        List<Tv> list = load(c);
        // Iterating backwards keeps the indexes valid while removing, so every duplicate with that
        // id is dropped.
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).id().equals(t.id())) list.remove(i);
        save(c, list);
    }

    static Tv find(Context c, String id) {
        for (Tv t : load(c)) if (t.id().equals(id)) return t;
        return null;
    }

    /**
     * Returns "" when no TV has been marked as last.
     */
    static String lastId(Context c) { return prefs(c).getString("last", ""); }

    static void setLast(Context c, String id) {
        prefs(c).edit().putString("last", id).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tvs", Context.MODE_PRIVATE);
    }
}
