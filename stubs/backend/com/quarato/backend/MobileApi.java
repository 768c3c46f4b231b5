// Stand-in for the app's own backend: the mobile/api/v1 calls (mobilization terms, mobilizations, news, companies).
package com.quarato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import static com.quarato.backend.Backend.*;

/**
 * A mobilization ("mobilizations", int id) reaches drivers through assignments ("assignments": id,
 * mobilizationId, driverId, status ASSIGNED / ACCEPTED / TAKEN). The first driver to accept takes it;
 * the others get 406. Its own status goes PENDING -> ONCOURSE -> FINISHED, or FAILED. Failures here
 * answer 4xx with {message}, as these screens only check the HTTP status.
 */
final class MobileApi {
    private static final String M = "mobile/api/v1/", N = "(\\d+)";
    private final Backend b;

    MobileApi(Backend b) { this.b = b; }

    void register() {
        b.on("GET", M + "mobilization_tac/validate", q -> {
            JsonObject terms = b.db.getAsJsonObject("mobilizationTerms");
            JsonObject accepted = q.me.getAsJsonObject("acceptedTerms");
            if (terms == null || accepted != null && num(accepted, "id") == num(terms, "id")) return o("data", null);
            String url = s(terms, "url");
            return o("data", o("id", terms.get("id"), "url", url.startsWith("http") ? url : b.url() + url));
        });
        b.on("POST", M + "mobilization_tac/accept", q -> {
            JsonObject terms = b.db.getAsJsonObject("mobilizationTerms"), tac = q.body.getAsJsonObject("termsandconditions");
            if (terms == null || tac == null || num(tac, "id") != num(terms, "id")) throw fail("Estos términos ya no están vigentes");
            q.me.add("acceptedTerms", o("id", terms.get("id"), "carrier", q.str("carrier"), "origin_ip", q.str("origin_ip"),
                    "imei", q.str("imei"), "acceptedAt", ts(b.now())));
            return o("message", "Términos aceptados");
        });
        b.on("GET", M + "driver/get-assigned-services", q -> list(q, false));
        b.on("GET", M + "driver/get-on-course-services", q -> list(q, true));
        b.on("POST", M + "driver/" + N + "/accept-mobilization", q -> {
            JsonObject a = null;
            for (JsonElement e : b.arr("assignments"))
                if (num(e.getAsJsonObject(), "mobilizationId") == q.num(0) && id(q.me).equals(s(e.getAsJsonObject(), "driverId"))) a = e.getAsJsonObject();
            if (a == null) throw new Fail(404, "Esta movilización no está asignada a ti");
            if (!"ASSIGNED".equals(s(a, "status"))) throw new Fail(406, "Esta movilización ya fue tomada");
            for (JsonElement e : b.arr("assignments"))
                if (num(e.getAsJsonObject(), "mobilizationId") == q.num(0)) e.getAsJsonObject().addProperty("status", "TAKEN");
            a.addProperty("status", "ACCEPTED");
            a.addProperty("updateDatetime", ts(b.now()));
            return out(a);
        });
        b.on("PATCH", M + "driver/" + N + "/update", q -> {
            JsonObject m = mobilization(accepted(q, q.num(0)));
            if (blank(q.str("vehicle"))) throw new Fail(400, "Ingresa la placa");
            m.addProperty("vehicle", q.str("vehicle").trim().toUpperCase());
            m.addProperty("lastUpdate", ts(b.now()));
            return m.deepCopy();
        });
        b.on("POST", M + "driver/start-mobilization", q -> status(q, "PENDING", "ONCOURSE", "START_MOBILIZATION", "Inicio de movilización"));
        b.on("POST", M + "driver/finish-mobilization", q -> status(q, "ONCOURSE", "FINISHED", "FINISH_MOBILIZATION", "Fin de movilización"));
        b.on("POST", M + "driver/" + N + "/failed-mobilization", q -> {
            JsonObject a = accepted(q, q.num(0)), m = mobilization(a);
            if (!"PENDING".equals(s(m, "status")) && !"ONCOURSE".equals(s(m, "status"))) throw new Fail(400, "La movilización ya terminó");
            m.addProperty("status", "FAILED");
            m.addProperty("lastUpdate", ts(b.now()));
            return out(a);
        });
        b.on("GET", M + "driver/" + N + "/news", q -> {
            accepted(q, q.num(0));
            JsonArray list = new JsonArray();
            for (JsonElement e : b.arr("news")) if (num(e.getAsJsonObject(), "mobilizationId") == q.num(0)) list.add(e.deepCopy());
            JsonArray newest = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) newest.add(list.get(i));
            return newest;
        });
        b.on("POST", M + "driver/" + N + "/news", q -> {
            accepted(q, q.num(0));
            JsonObject type = q.body.getAsJsonObject("type");
            if (type == null || blank(s(type, "code"))) throw new Fail(400, "Elige el tipo de novedad");
            return news(q.num(0), (int) num(q.body, "value"), q.str("detail"), type, null).deepCopy();
        });
        b.on("POST", M + "driver/news/" + N + "/upload", q -> {
            JsonObject n = b.find("news", "id", q.num(0));
            if (n == null) throw new Fail(404, "La novedad no existe");
            accepted(q, n.get("mobilizationId").getAsInt());
            Part file = q.parts.get("file");
            if (file == null || file.data.length == 0) throw new Fail(400, "Falta la foto");
            String name = file.filename == null ? "photo.jpg" : file.filename.substring(file.filename.lastIndexOf('/') + 1);
            String path = "uploads/news/" + q.num(0) + "/" + name;
            b.files.put(path, file.data);
            n.getAsJsonArray("files").add(path);
            return o("message", "Foto recibida", "url", b.fileUrl(path));
        });
        b.on("GET", M + "driver/mobilization/driver/get-companies", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.arr("companies")) {
                JsonObject c = e.getAsJsonObject();
                list.add(o("nit", s(c, "nit"), "name", s(c, "name"), "shortName", s(c, "shortName")));
            }
            return list;
        });
        b.on("GET", M + "costcenter/compoany/([^/]+)", q -> {
            JsonObject c = b.find("companies", "nit", q.args[0]);
            if (c == null) throw new Fail(404, "La empresa no existe");
            return c.has("costCenters") ? c.getAsJsonArray("costCenters").deepCopy() : new JsonArray();
        });
        b.on("POST", M + "driver/mobilization/", q -> {
            JsonObject m = new JsonObject();
            m.addProperty("id", b.nextId("mobilizations"));
            m.addProperty("status", "PENDING");
            m.addProperty("creationDate", ts(b.now()));
            m.addProperty("vehicleQty", 1);
            fill(m, q.body);
            b.arr("mobilizations").add(m);
            JsonObject a = o("id", b.nextId("assignments"), "mobilizationId", m.get("id"), "driverId", id(q.me), "assigner", "driver",
                    "enabled", 1, "status", "ACCEPTED", "creationDatetime", ts(b.now()), "updateDatetime", ts(b.now()));
            b.arr("assignments").add(a);
            return out(a);
        });
        b.on("PUT", M + "driver/mobilization/", q -> {
            JsonObject a = accepted(q, (int) num(q.body, "id")), m = mobilization(a);
            if (!"PENDING".equals(s(m, "status"))) throw new Fail(400, "La movilización ya inició");
            fill(m, q.body);
            return out(a);
        });
    }

    /** Copies the editable fields of a Mobilization body after checking them. */
    private void fill(JsonObject m, JsonObject body) {
        JsonObject company = b.find("companies", "nit", s(body.getAsJsonObject("company"), "nit"));
        if (company == null) throw new Fail(400, "Elige una empresa");
        for (String k : new String[]{"vehicle", "originAddress", "destinationAddress", "mobilizationDatetime"})
            if (blank(s(body, k))) throw new Fail(400, "Faltan datos de la movilización: " + k);
        try {
            m.addProperty("mobilizationDatetime", ts(Instant.parse(s(body, "mobilizationDatetime")).toEpochMilli()));
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Fecha no válida");
        }
        m.add("company", o("nit", s(company, "nit"), "name", s(company, "name")));
        for (String k : new String[]{"costCenterName", "observations", "originAddress", "originLat", "originLon", "destinationAddress", "destinationLat", "destinationLon"})
            if (body.has(k)) m.add(k, body.get(k));
        m.addProperty("vehicle", s(body, "vehicle").trim().toUpperCase());
        m.addProperty("lastUpdate", ts(b.now()));
    }

    private JsonArray list(Req q, boolean onCourse) {
        JsonArray list = new JsonArray();
        for (JsonElement e : b.arr("assignments")) {
            JsonObject a = e.getAsJsonObject();
            String status = s(mobilization(a), "status");
            if (!id(q.me).equals(s(a, "driverId")) || "TAKEN".equals(s(a, "status"))) continue;
            if (onCourse ? "ONCOURSE".equals(status) && "ACCEPTED".equals(s(a, "status")) : "PENDING".equals(status) || "ONCOURSE".equals(status))
                list.add(out(a));
        }
        return list;
    }

    /** start-mobilization / finish-mobilization: multipart mobilizationId, latitude, longitude, detail. */
    private JsonObject status(Req q, String from, String to, String code, String description) {
        String id = q.part("mobilizationId");
        if (blank(id)) throw new Fail(400, "Falta la movilización");
        JsonObject a = accepted(q, Integer.parseInt(id.trim())), m = mobilization(a);
        if (!from.equals(s(m, "status"))) throw new Fail(400, "La movilización no permite esta acción ahora");
        m.addProperty("status", to);
        m.addProperty("lastUpdate", ts(b.now()));
        String lat = q.part("latitude"), lon = q.part("longitude"), detail = q.part("detail");
        JsonObject at = o("lat", lat == null ? 0 : Double.parseDouble(lat), "lon", lon == null ? 0 : Double.parseDouble(lon));
        JsonObject n = news(m.get("id").getAsInt(), 0, detail == null ? "" : detail, o("code", code, "description", description), at);
        JsonObject r = out(a);
        r.addProperty("idMobilizationNews", n.get("id").getAsInt());
        return r;
    }

    private JsonObject news(int mobilizationId, int value, String detail, JsonObject type, JsonObject location) {
        JsonObject n = o("id", b.nextId("news"), "mobilizationId", mobilizationId, "value", value, "detail", detail,
                "type", type, "creationDate", ts(b.now()), "location", location, "files", new JsonArray());
        b.arr("news").add(n);
        return n;
    }

    /** The driver's accepted assignment of mobilization id. */
    private JsonObject accepted(Req q, int id) {
        for (JsonElement e : b.arr("assignments")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "mobilizationId") == id && id(q.me).equals(s(a, "driverId")) && "ACCEPTED".equals(s(a, "status"))) return a;
        }
        throw new Fail(404, "Esta movilización no está asignada a ti");
    }

    private JsonObject mobilization(JsonObject a) { return b.find("mobilizations", "id", a.get("mobilizationId").getAsInt()); }

    /** An assignment as the app's Mobilizations: driver {id, name} and the mobilization inside. */
    private JsonObject out(JsonObject a) {
        JsonObject r = a.deepCopy(), d = b.find("drivers", "_id", s(a, "driverId"));
        r.remove("driverId");
        r.remove("mobilizationId");
        int n = 1;
        while (b.arr("drivers").get(n - 1) != d) n++;
        r.add("driver", o("id", n, "name", s(d, "firstName") + " " + s(d, "lastName")));
        r.add("mobilization", mobilization(a).deepCopy());
        return r;
    }
}
