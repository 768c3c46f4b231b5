// Stand-in for the app's own backend: the v1/v2 driver calls (sign-up, OTP, profile, rides, scheduled rides, team).
package com.quarato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.quarato.backend.Backend.*;

/**
 * Rules: a ride request is offered to every online verified driver who has no ride in progress and
 * is not the secondary driver of an ONLINE team; accepting it assigns the driver and, in a team, the
 * partner too (fare and earnings are split between them). Sign-up drivers stay unverified until
 * Backend.verify(phone). A ride request's window (rideRequestSeconds) starts when it is first offered,
 * then it is EXPIRED. POST team isPrimary true makes the sender the primary driver. Amounts are whole
 * pesos; taxes and driverEarning are per driver; taxes.extra is the sum of ice and ive.
 */
final class DriverApi {
    static final int PAGE_SIZE = 5;
    static final Set<String> IN_PROGRESS = Set.of("ASSIGNED", "DRIVER_WAITING", "DRIVER_PAID_WAITING", "ONGOING", "DRIVER_RATING_PENDING");
    private static final String V1 = "api/v1/driver/", V2 = "api/v2/driver/", ID = "([^/]+)";
    private final Backend b;

    DriverApi(Backend b) { this.b = b; }

    void register() {
        b.open("POST", V1 + "sign_up", this::signUp);
        b.open("POST", V1 + "login", q -> {
            JsonObject d = b.driverByPhone(q.str("countryCode") + q.str("phoneNumber"));
            if (d == null) throw fail("No hay una cuenta con este número");
            return otpSent(d, "LOGIN", q.str("countryCode"), q.str("phoneNumber"));
        });
        b.open("POST", V1 + "otp/verify", this::verifyOtp);
        b.open("POST", V1 + "otp/resend", q -> {
            JsonObject otp = b.otps.get(q.str("otpAuthKey"));
            if (otp == null) throw fail("La solicitud del código no es válida");
            b.sms(otp);
            return o("message", "Te enviamos un nuevo código");
        });
        b.on("PUT", V1 + "go_online", q -> {
            if (!bool(q.me, "isVerified")) throw fail("Tu cuenta aún no ha sido verificada");
            if (bool(q.me, "isOnline")) throw fail("Ya estás en línea");
            return otpSent(q.me, "GO_ONLINE", s(q.me, "countryCode"), s(q.me, "phoneNumber"));
        });
        b.on("PUT", V1 + "go_offline", q -> { offline(q.me); return o("message", "Estás fuera de línea"); });
        b.on("PUT", V1 + "logout", q -> {
            offline(q.me);
            b.tokens.remove(q.token);
            return o("message", "Cerraste tu sesión");
        });
        b.on("PUT", V1 + "phone_number", q -> {
            String cc = q.str("countryCode"), num = q.str("phoneNumber");
            if (blank(cc) || blank(num)) throw fail("Ingresa el número de teléfono");
            if (b.driverByPhone(cc + num) != null) throw fail("Este número ya está registrado");
            return otpSent(q.me, "PHONE", cc, num);
        });
        b.on("GET", V1 + "profile", q -> o("data", o("driver", mine(q.me))));
        b.on("GET", V1 + "earnings", q -> o("data", o("driver", mine(q.me))));
        b.on("POST", V1 + "profile", q -> {
            for (String k : new String[]{"firstName", "lastName", "email"}) if (!blank(q.str(k))) q.me.addProperty(k, q.str(k).trim());
            return saved(q.me, "Perfil actualizado");
        });
        b.on("POST", V1 + "profile/bio", q -> {
            if (blank(q.str("bio"))) throw fail("Cuéntanos sobre ti");
            q.me.addProperty("bio", q.str("bio"));
            q.me.addProperty("comment", q.str("comment"));
            return saved(q.me, "Información guardada");
        });
        b.on("PUT", V1 + "licence_info", q -> {
            if (blank(q.str("licenceNumber")) || blank(q.str("driverIdNumber"))) throw fail("Faltan los datos de la licencia");
            for (String k : new String[]{"driverIdNumber", "cityOfIdExpedition", "licenceType", "licenceValidationDate", "licenceNumber", "dateOfBirth", "dateOfIdExpedition"})
                q.me.addProperty(k, q.str(k));
            return saved(q.me, "Licencia guardada");
        });
        b.on("GET", V1 + "profile/pic/link", q -> {
            String name = q.query.get("filename");
            if (blank(name)) throw fail("Falta el nombre del archivo");
            name = name.substring(name.lastIndexOf('/') + 1);
            b.links.add("uploads/" + id(q.me) + "/" + name);
            return o("data", o("link", b.fileUrl("uploads/" + id(q.me) + "/" + name)));
        });
        b.on("PUT", V1 + "profile/pic/uploaded", q -> {
            String name = q.str("fileName"), path = "uploads/" + id(q.me) + "/" + (name == null ? "" : name.substring(name.lastIndexOf('/') + 1));
            if (blank(name) || !b.files.containsKey(path)) throw fail("No recibimos la foto");
            q.me.addProperty("profilePic", path);
            saved(q.me, "");
            return o("message", "Foto actualizada", "data", o("driver", mine(q.me)));
        });
        b.on("POST", V1 + "geo", q -> {
            q.me.add("currentLocation", o("lat", num(q.body, "lat"), "lon", num(q.body, "lon")));
            return o("message", "Ubicación recibida");
        });
        b.on("POST", V1 + "firebase/token", q -> {
            q.me.addProperty("firebaseRegistrationToken", q.str("firebaseRegistrationToken"));
            return o("message", "Token guardado");
        });

        b.on("GET", V1 + "rides/requested", q -> {
            JsonArray list = new JsonArray();
            if (offered(q.me))
                for (JsonElement e : b.arr("rides")) {
                    JsonObject r = e.getAsJsonObject();
                    if (!requested(r, q.me)) continue;
                    if (!r.has("rideRequestExpiryTimestamp")) r.addProperty("rideRequestExpiryTimestamp", ts(b.now() + 1000 * b.setting("rideRequestSeconds")));
                    list.add(out(r));
                }
            return rides(list);
        });
        b.on("GET", V1 + "rides/current", q -> {
            JsonArray list = new JsonArray();
            JsonObject r = current(q.me);
            if (r != null) list.add(out(r));
            return rides(list);
        });
        b.on("PUT", V1 + "rides/" + ID + "/accept", q -> {
            JsonObject r = b.find("rides", "_id", q.args[0]);
            if (r == null || !requested(r, q.me)) throw fail("Este servicio ya no está disponible");
            if (!offered(q.me)) throw fail("No puedes tomar servicios en este momento");
            assign(r, q.me);
            return ride(r, "Servicio aceptado");
        });
        b.on("PUT", V1 + "rides/" + ID + "/reject", q -> {
            JsonObject r = b.find("rides", "_id", q.args[0]);
            if (r == null || !requested(r, q.me)) throw fail("Este servicio ya no está disponible");
            if (!r.has("rejectedBy")) r.add("rejectedBy", new JsonArray());
            r.getAsJsonArray("rejectedBy").add(id(q.me));
            return ride(r, "Servicio rechazado");
        });
        b.on("PUT", V1 + "rides/" + ID + "/arrived", q -> {
            JsonObject r = myRide(q, "ASSIGNED");
            r.addProperty("status", "DRIVER_WAITING");
            r.addProperty("arrivedAt", ts(b.now()));
            r.addProperty("freeWaitingExpiryTimestamp", ts(b.now() + 1000 * b.setting("freeWaitingSeconds")));
            return ride(r, "Llegaste al punto de recogida");
        });
        b.on("PUT", V1 + "rides/" + ID + "/begin", q -> {
            JsonObject r = myRide(q, "DRIVER_WAITING", "DRIVER_PAID_WAITING");
            if (!String.valueOf(s(r, "rideCode")).equals(q.str("rideCode"))) throw fail("Código de servicio incorrecto");
            r.addProperty("finalWaitingCost", num(r, "waitingCost"));
            r.addProperty("status", "ONGOING");
            r.addProperty("startedAt", ts(b.now()));
            r.add("beginLocation", o("lat", num(q.body, "lat"), "lon", num(q.body, "lon")));
            return ride(r, "Servicio iniciado");
        });
        b.on("PUT", V1 + "rides/" + ID + "/end", q -> {
            JsonObject r = myRide(q, "ONGOING"), start = r.getAsJsonObject("startLocation");
            JsonObject end = q.body.has("lat") ? o("lat", num(q.body, "lat"), "lon", num(q.body, "lon")) : r.getAsJsonObject("endLocation");
            double km = km(start, end), min = (b.now() - ms(s(r, "startedAt"))) / 60000.0;
            long cost = Math.round(b.rate("baseFare") + b.rate("perKm") * km + b.rate("perMinute") * min + num(r, "finalWaitingCost"));
            double share = cost * b.rate("driverShare") / r.getAsJsonArray("assignedDrivers").size();
            long ice = Math.round(share * b.rate("iceRate")), ive = Math.round(share * b.rate("iveRate"));
            r.addProperty("actualCost", cost);
            r.add("taxes", o("ice", ice, "ive", ive, "extra", ice + ive));
            r.addProperty("driverEarning", Math.round(share) - ice - ive);
            r.addProperty("status", "DRIVER_RATING_PENDING");
            r.addProperty("endedAt", ts(b.now()));
            r.add("dropLocation", end);
            return ride(r, "Servicio terminado");
        });
        b.on("PUT", V1 + "rides/" + ID + "/rate", q -> {
            JsonObject r = myRide(q, "DRIVER_RATING_PENDING"), user = b.find("riders", "_id", s(r, "userId"));
            double rating = num(q.body, "rating"), n = Math.max(1, num(user, "ratingCount"));
            if (rating < 1 || rating > 5) throw fail("Califica de 1 a 5 estrellas");
            user.addProperty("rating", Math.round((num(user, "rating") * n + rating) / (n + 1) * 100) / 100.0);
            user.addProperty("ratingCount", (int) n + 1);
            r.addProperty("driverRating", rating);
            r.addProperty("status", "COMPLETED");
            r.addProperty("completedAt", ts(b.now()));
            return ride(r, "Gracias por calificar");
        });
        b.on("PUT", V1 + "rides/" + ID + "/cancel", q -> {
            JsonObject r = myRide(q, "ASSIGNED", "DRIVER_WAITING", "DRIVER_PAID_WAITING");
            boolean noShow = "DRIVER_PAID_WAITING".equals(s(r, "status"));
            r.addProperty("cancelCost", noShow ? b.rate("cancelFee") + num(r, "waitingCost") : 0);
            r.addProperty("status", "DRIVER_CANCELLED");
            r.addProperty("cancelledAt", ts(b.now()));
            return ride(r, "Servicio cancelado");
        });

        b.on("GET", V1 + "rides/scheduled/" + ID + "/(-?\\d+)/(\\d+)", q -> scheduled(q.args[0], q.num(1), q.num(2)));
        b.on("GET", V2 + "rides/scheduled/(\\d+)", q -> scheduled("pickupTime", 1, q.num(0)));
        b.on("GET", V1 + "rides/my_scheduled", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.arr("rides")) {
                JsonObject r = e.getAsJsonObject();
                if (bool(r, "isSchedule") && "ACCEPTED".equals(s(r, "status")) && assigned(r, q.me)) list.add(out(r));
            }
            return rides(list);
        });
        b.on("PUT", V1 + "rides/scheduled/accept/" + ID, q -> {
            JsonObject r = b.find("rides", "_id", q.args[0]);
            if (r == null || !open(r)) throw fail("Este servicio ya fue tomado");
            if (!bool(q.me, "isVerified")) throw fail("Tu cuenta aún no ha sido verificada");
            JsonArray drivers = new JsonArray();
            drivers.add(entry(q.me));
            r.add("assignedDrivers", drivers);
            r.addProperty("status", "ACCEPTED");
            return ride(r, "Servicio programado aceptado");
        });
        b.on("PUT", V1 + "rides/scheduled/start/" + ID, q -> {
            JsonObject r = myRide(q, "ACCEPTED");
            if (current(q.me) != null) throw fail("Ya tienes un servicio en curso");
            assign(r, q.me);
            return ride(r, "Servicio iniciado");
        });
        b.on("PUT", V1 + "rides/scheduled/cancel/" + ID, q -> {
            JsonObject r = myRide(q, "ACCEPTED");
            r.remove("assignedDrivers");
            r.addProperty("status", "PENDING");
            return ride(r, "Servicio programado cancelado");
        });

        b.on("GET", V1 + "team/candidates", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.arr("drivers")) {
                JsonObject d = e.getAsJsonObject();
                if (d != q.me && bool(d, "isOnline") && bool(d, "isVerified") && team(d) == null) list.add(pub(d));
            }
            return o("data", list);
        });
        b.on("POST", V1 + "team", q -> {
            JsonObject other = b.find("drivers", "_id", q.str("driverId"));
            if (!bool(q.me, "isOnline")) throw fail("Debes estar en línea para formar un equipo");
            if (team(q.me) != null) throw fail("Ya tienes un equipo o una solicitud pendiente");
            if (other == null || other == q.me || !bool(other, "isOnline") || team(other) != null) throw fail("Este conductor ya no está disponible");
            boolean primary = bool(q.body, "isPrimary");
            JsonObject t = o("_id", b.newId("t"), "primaryDriver", id(primary ? q.me : other), "secondaryDriver", id(primary ? other : q.me),
                    "status", "REQUESTED", "requestExpiryTimestamp", ts(b.now() + 1000 * b.setting("teamRequestSeconds")),
                    "requestedBy", id(q.me), "createdAt", ts(b.now()), "updatedAt", ts(b.now()));
            b.arr("teams").add(t);
            q.me.addProperty("teamId", id(t));
            other.addProperty("teamId", id(t));
            return o("message", "Enviamos tu solicitud a " + s(other, "firstName"));
        });
        b.on("GET", V1 + "team/requests", q -> {
            JsonObject t = team(q.me);
            if (t == null || !"REQUESTED".equals(s(t, "status"))) return o("message", "No tienes solicitudes de equipo", "data", new JsonObject());
            return o("data", o("requests", o("team", t, "driverInfo", pub(partner(t, q.me)), "incoming", !id(q.me).equals(s(t, "requestedBy")))));
        });
        b.on("GET", V1 + "team/current", q -> {
            JsonObject t = team(q.me);
            if (t == null) return o("message", "No tienes equipo", "data", new JsonObject());
            return o("data", o("team", o("team", t, "driverInfo", pub(partner(t, q.me)), "isPrimaryDriver", id(q.me).equals(s(t, "primaryDriver")))));
        });
        b.on("PUT", V1 + "team/accept", q -> {
            JsonObject t = request(q);
            if (id(q.me).equals(s(t, "requestedBy"))) throw fail("Tu compañero debe aceptar la solicitud");
            t.addProperty("status", "ONLINE");
            t.addProperty("updatedAt", ts(b.now()));
            return o("message", "Ya forman un equipo");
        });
        b.on("PUT", V1 + "team/reject", q -> { end(request(q), "REJECTED"); return o("message", "Solicitud rechazada"); });
        b.on("PUT", V1 + "team/relegate", q -> {
            JsonObject t = team(q.me);
            if (t == null || !"ONLINE".equals(s(t, "status"))) throw fail("No tienes un equipo activo");
            String p = s(t, "primaryDriver");
            t.addProperty("primaryDriver", s(t, "secondaryDriver"));
            t.addProperty("secondaryDriver", p);
            t.addProperty("updatedAt", ts(b.now()));
            return o("message", "Cambiaron los roles del equipo");
        });
    }

    /** Brings the clock-driven states up to date: team requests, ride requests and waiting. */
    void sweep() {
        long now = b.now();
        for (JsonElement e : b.arr("teams")) {
            JsonObject t = e.getAsJsonObject();
            if ("REQUESTED".equals(s(t, "status")) && ms(s(t, "requestExpiryTimestamp")) <= now) end(t, "EXPIRED");
        }
        for (JsonElement e : b.arr("rides")) {
            JsonObject r = e.getAsJsonObject();
            String status = s(r, "status");
            if ("REQUESTED".equals(status) && r.has("rideRequestExpiryTimestamp") && ms(s(r, "rideRequestExpiryTimestamp")) <= now)
                r.addProperty("status", "EXPIRED");
            if ("DRIVER_WAITING".equals(status) && ms(s(r, "freeWaitingExpiryTimestamp")) <= now) {
                r.addProperty("status", status = "DRIVER_PAID_WAITING");
                r.addProperty("paidWaitingExpiryTimestamp", ts(ms(s(r, "freeWaitingExpiryTimestamp")) + 1000 * b.setting("paidWaitingSeconds")));
                r.add("meta", o("paidWaitingCost", b.setting("paidWaitingPerMinute")));
            }
            if ("DRIVER_PAID_WAITING".equals(status)) {
                long paid = Math.min(now, ms(s(r, "paidWaitingExpiryTimestamp"))) - ms(s(r, "freeWaitingExpiryTimestamp"));
                r.addProperty("waitingCost", b.setting("paidWaitingPerMinute") * ((paid + 59999) / 60000));
            }
        }
    }

    private JsonObject signUp(Req q) {
        String cc = q.str("countryCode"), num = q.str("phoneNumber");
        if (blank(q.str("firstName")) || blank(q.str("lastName")) || blank(cc) || blank(num)) throw fail("Completa tus datos");
        if (!bool(q.body, "isValidAge") || !bool(q.body, "hasHealthInsurance") || !bool(q.body, "hasLicence"))
            throw fail("Debes ser mayor de edad y tener licencia y seguro de salud");
        if (b.driverByPhone(cc + num) != null) throw fail("Este número ya está registrado");
        JsonObject d = o("_id", b.newId("d"), "firstName", q.str("firstName"), "lastName", q.str("lastName"), "email", q.str("email"),
                "countryCode", cc, "phoneNumber", num, "appVersion", q.str("appVersion"), "isValidAge", true, "hasHealthInsurance", true,
                "hasLicence", true, "isVerified", false, "isOnline", false, "rating", "5.0", "createdAt", ts(b.now()), "updatedAt", ts(b.now()));
        b.arr("drivers").add(d);
        return otpSent(d, "SIGNUP", cc, num);
    }

    private JsonObject otpSent(JsonObject d, String purpose, String cc, String num) {
        return o("message", "Te enviamos un código por SMS al " + cc + " " + num, "data", o("otpAuthKey", b.sendOtp(d, purpose, cc, num)));
    }

    /** The otpAuthKey decides what the code confirms (verifyPurpose is not needed). */
    private JsonObject verifyOtp(Req q) {
        JsonObject otp = b.otps.get(q.str("otpAuthKey"));
        if (otp == null) throw fail("La solicitud del código no es válida");
        if (!s(otp, "code").equals(String.valueOf(q.str("otp")).trim())) throw fail("Código incorrecto");
        JsonObject d = b.find("drivers", "_id", s(otp, "driver"));
        String purpose = s(otp, "purpose"), token = q.token != null && id(d).equals(b.tokens.get(q.token)) ? q.token : null;
        if (purpose.equals("PHONE")) {
            if (b.driverByPhone(s(otp, "countryCode") + s(otp, "phoneNumber")) != null) throw fail("Este número ya está registrado");
            d.addProperty("countryCode", s(otp, "countryCode"));
            d.addProperty("phoneNumber", s(otp, "phoneNumber"));
        }
        if (purpose.equals("GO_ONLINE")) d.addProperty("isOnline", true);
        if (token == null && !purpose.equals("SIGNUP") && !purpose.equals("LOGIN"))
            for (Map.Entry<String, String> t : b.tokens.entrySet()) if (t.getValue().equals(id(d))) token = t.getKey();
        if (token == null) b.tokens.put(token = UUID.randomUUID().toString(), id(d));
        b.otps.remove(q.str("otpAuthKey"));
        saved(d, "");
        String message = purpose.equals("PHONE") ? "Tu número fue actualizado" : purpose.equals("GO_ONLINE") ? "Estás en línea" : "Código verificado";
        return o("message", message, "data", o("authKey", token));
    }

    private JsonObject saved(JsonObject d, String message) {
        d.addProperty("updatedAt", ts(b.now()));
        return o("message", message);
    }

    private void offline(JsonObject d) {
        JsonObject t = team(d);
        if (t != null) end(t, "ENDED");
        d.addProperty("isOnline", false);
    }

    /** A driver as other drivers see it: profilePicUrl served by this stand-in. */
    JsonObject pub(JsonObject d) {
        JsonObject r = d.deepCopy();
        r.remove("firebaseRegistrationToken");
        JsonElement pic = r.remove("profilePic");
        if (pic != null) r.addProperty("profilePicUrl", b.fileUrl(pic.getAsString()));
        return r;
    }

    /** The driver's own profile, with earnings computed from the completed rides. */
    private JsonObject mine(JsonObject d) {
        JsonObject r = pub(d);
        int count = 0;
        double hours = 0, earnings = 0, ice = 0, ive = 0;
        for (JsonElement e : b.arr("rides")) {
            JsonObject ride = e.getAsJsonObject();
            if (!"COMPLETED".equals(s(ride, "status")) || !assigned(ride, d)) continue;
            count++;
            hours += (ms(s(ride, "endedAt")) - ms(s(ride, "startedAt"))) / 3600000.0;
            earnings += num(ride, "driverEarning");
            ice += num(ride.getAsJsonObject("taxes"), "ice");
            ive += num(ride.getAsJsonObject("taxes"), "ive");
        }
        r.addProperty("ridesCount", count);
        r.addProperty("rideHours", Math.round(hours * 100) / 100.0);
        r.addProperty("totalEarnings", earnings);
        r.addProperty("totalWithdrawals", num(d, "totalWithdrawals"));
        r.add("totalTaxes", o("ice", ice, "ive", ive, "extra", ice + ive));
        return r;
    }

    JsonObject team(JsonObject d) {
        JsonObject t = b.find("teams", "_id", s(d, "teamId"));
        return t != null && ("REQUESTED".equals(s(t, "status")) || "ONLINE".equals(s(t, "status"))) ? t : null;
    }

    private JsonObject partner(JsonObject t, JsonObject me) {
        return b.find("drivers", "_id", id(me).equals(s(t, "primaryDriver")) ? s(t, "secondaryDriver") : s(t, "primaryDriver"));
    }

    private JsonObject request(Req q) {
        JsonObject t = b.find("teams", "_id", q.str("teamId"));
        if (t == null || t != team(q.me) || !"REQUESTED".equals(s(t, "status"))) throw fail("La solicitud ya no está vigente");
        return t;
    }

    private void end(JsonObject t, String status) {
        t.addProperty("status", status);
        t.addProperty("updatedAt", ts(b.now()));
        for (String k : new String[]{"primaryDriver", "secondaryDriver"}) {
            JsonObject d = b.find("drivers", "_id", s(t, k));
            if (d != null && id(t).equals(s(d, "teamId"))) d.remove("teamId");
        }
    }

    private boolean offered(JsonObject d) {
        JsonObject t = team(d);
        return bool(d, "isOnline") && bool(d, "isVerified") && current(d) == null
                && !(t != null && "ONLINE".equals(s(t, "status")) && id(d).equals(s(t, "secondaryDriver")));
    }

    private boolean requested(JsonObject r, JsonObject d) {
        return "REQUESTED".equals(s(r, "status")) && !bool(r, "isSchedule")
                && !(r.has("rejectedBy") && r.getAsJsonArray("rejectedBy").contains(new JsonPrimitive(id(d))));
    }

    private boolean open(JsonObject r) {
        return bool(r, "isSchedule") && "PENDING".equals(s(r, "status")) && ms(s(r, "pickupTime")) > b.now();
    }

    private JsonObject current(JsonObject d) {
        for (JsonElement e : b.arr("rides")) {
            JsonObject r = e.getAsJsonObject();
            if (IN_PROGRESS.contains(s(r, "status")) && assigned(r, d)) return r;
        }
        return null;
    }

    private static boolean assigned(JsonObject r, JsonObject d) {
        if (r.has("assignedDrivers"))
            for (JsonElement a : r.getAsJsonArray("assignedDrivers")) if (id(d).equals(s(a.getAsJsonObject(), "driverId"))) return true;
        return false;
    }

    /** The driver's ride given in the path, in one of the given states. */
    private JsonObject myRide(Req q, String... states) {
        JsonObject r = b.find("rides", "_id", q.args[0]);
        if (r == null || !assigned(r, q.me)) throw fail("Este servicio no está asignado a ti");
        if (!List.of(states).contains(s(r, "status"))) throw fail("El servicio no permite esta acción ahora");
        return r;
    }

    /** Assigns the ride to the driver and, in an ONLINE team, to the partner. */
    private void assign(JsonObject r, JsonObject d) {
        JsonArray drivers = new JsonArray();
        drivers.add(entry(d));
        JsonObject t = team(d);
        if (t != null && "ONLINE".equals(s(t, "status"))) drivers.add(entry(partner(t, d)));
        r.add("assignedDrivers", drivers);
        r.addProperty("status", "ASSIGNED");
        r.addProperty("bookedAt", ts(b.now()));
    }

    private JsonObject entry(JsonObject d) {
        return o("_id", b.newId("a"), "driverId", id(d), "status", "ACCEPTED", "assignedAt", ts(b.now()),
                "acceptedAt", ts(b.now()), "driverLocation", d.get("currentLocation"));
    }

    /** A ride as the app receives it: the rider (with cars) in "user", no rideCode. */
    private JsonObject out(JsonObject r) {
        JsonObject c = r.deepCopy();
        c.remove("rideCode");
        c.remove("rejectedBy");
        c.add("user", b.find("riders", "_id", s(r, "userId")));
        return c;
    }

    private JsonObject ride(JsonObject r, String message) { return o("message", message, "data", o("ride", out(r))); }

    private JsonObject rides(JsonArray list) { return o("data", o("rides", list, "timestamp", ts(b.now()))); }

    private JsonObject scheduled(String field, int order, int page) {
        if (!field.equals("createdAt") && !field.equals("pickupTime")) throw fail("No se puede ordenar por " + field);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : b.arr("rides")) if (open(e.getAsJsonObject())) all.add(e.getAsJsonObject());
        Comparator<JsonObject> by = Comparator.comparing(r -> String.valueOf(s(r, field)));
        all.sort(order < 0 ? by.reversed() : by);
        JsonArray list = new JsonArray();
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) list.add(out(all.get(i)));
        return o("data", o("rides", list, "hasNextPage", all.size() > from + PAGE_SIZE, "page", page, "timestamp", ts(b.now())));
    }

    private static double km(JsonObject a, JsonObject z) {
        double la1 = Math.toRadians(num(a, "lat")), la2 = Math.toRadians(num(z, "lat")), dLon = Math.toRadians(num(z, "lon") - num(a, "lon"));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
}
