// Stand-in for the app's web service (web_services.php), its FTP upload server and its photo server,
// which can't be had here.
//
// This class is the web service's data (in memory, seeded from seed.txt) and its requests.
// A request is told by the first of its fields that names a known request.
package com.briviro.dengueta.lk.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    /** An answer: its body and its Content-Type. */
    record Answer(String contentType, String body) {
        static Answer json(JSONObject o) { return new Answer("application/json; charset=UTF-8", o.toString()); }
        static Answer csv(StringBuilder b) { return new Answer("text/csv; charset=UTF-8", b.toString()); }
    }

    record User(String id, String name, String password, String role, String phone, String email, String area) {}
    record Gnd(String gnd, String moh, String phi) {}
    record Patient(String id, String hospital, String name, String age, String gnd, String address, String place) {}
    record Verification(String patientId, Map<String, String> fields, String imageId, String lat, String lng) {}
    record Report(String username, String place, String imageId, String comment, String curTime) {}

    private final List<User> users = new ArrayList<>();
    private final List<Gnd> gnds = new ArrayList<>();
    private final List<Patient> patients = new ArrayList<>();
    private final List<Verification> verifications = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, Function<Map<String, String>, Answer>> requests = new LinkedHashMap<>();

    Store() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/seed.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("gnd")) gnds.add(new Gnd(f[1], f[2], f[3]));
                else if (f[0].equals("user")) users.add(new User(String.valueOf(users.size() + 1), f[1], f[2], f[3], f[4], f[5], f[6]));
                else throw new IOException("seed.txt: bad line " + line);
            }
        }
        requests.put("user_login", this::userLogin);
        requests.put("password_recovery", this::passwordRecovery);
        requests.put("insert_user", this::insertUser);
        requests.put("getGnd", p -> distinct("getGndList", "gndName", Gnd::gnd));
        requests.put("getMoh", p -> distinct("getMohList", "MOH", Gnd::moh));
        requests.put("getPhi", p -> distinct("getPhiList", "PHI", Gnd::phi));
        requests.put("add_patient", this::addPatient);
        requests.put("view_patient", p -> patientList("AllPatientresult", null, null, true));
        requests.put("moh_data", p -> patientList("view_MohPatients", Gnd::moh, p.get("mohLocation"), false));
        requests.put("phi_data", p -> patientList("view_PhiPatients", Gnd::phi, p.get("phiLocation"), true));
        requests.put("verifyPatient", this::verifyPatient);
        requests.put("public_upload", this::publicUpload);
        requests.put("getPublicIssue", p -> publicIssues());
        requests.put("get_Mapdata", p -> mapData());
        requests.put("view_users", p -> userList());
        requests.put("download_report", this::downloadReport);
    }

    /** Answers one call of web_services.php; returns the request's name too, for the log. */
    synchronized Map.Entry<String, Answer> handle(Map<String, String> params) {
        for (String field : params.keySet()) {
            Function<Map<String, String>, Answer> request = requests.get(field);
            if (request != null) return Map.entry(field, request.apply(params));
        }
        return Map.entry("?", Answer.json(new JSONObject().put("result", "unknown request")));
    }

    private static String get(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }
    private static JSONObject entry(String result) { return new JSONObject().put("result", result); }
    private static Answer list(String key, JSONArray entries) { return Answer.json(new JSONObject().put(key, entries)); }
    private static Answer one(String key, String result) { return list(key, new JSONArray().put(entry(result))); }

    private Answer userLogin(Map<String, String> p) {
        for (User u : users) {
            if (u.name().equals(get(p, "user_name")) && u.password().equals(get(p, "password"))) {
                return list("user_login_status", new JSONArray().put(entry("success").put("User_id", u.id())
                        .put("Role", u.role()).put("User_name", u.name()).put("Phone", u.phone())
                        .put("Email", u.email()).put("Area", u.area())));
            }
        }
        return one("user_login_status", "Incorrect user name or password");
    }

    private Answer passwordRecovery(Map<String, String> p) {
        String email = get(p, "email_id").strip();
        boolean known = !email.isEmpty() && users.stream().anyMatch(u -> u.email().equalsIgnoreCase(email));
        String msg = known ? "Your password has been sent to " + email : "This e-mail address is not registered";
        return Answer.json(new JSONObject().put("loginresults", entry(msg)));
    }

    private Answer insertUser(Map<String, String> p) {
        String name = get(p, "username");
        String msg;
        if (users.stream().anyMatch(u -> u.name().equals(name))) msg = "User name already taken";
        else if (!get(p, "password").equals(get(p, "c_password"))) msg = "Passwords do not match";
        else {
            users.add(new User(String.valueOf(users.size() + 1), name, get(p, "password"), get(p, "role"),
                    get(p, "phone"), get(p, "email"), get(p, "area")));
            msg = "User created successfully";
        }
        return one("loginresults", msg);
    }

    private Answer distinct(String key, String field, Function<Gnd, String> of) {
        Set<String> names = new LinkedHashSet<>();
        gnds.forEach(g -> names.add(of.apply(g)));
        JSONArray a = new JSONArray();
        names.forEach(n -> a.put(entry("success").put(field, n)));
        return list(key, a);
    }

    private Answer addPatient(Map<String, String> p) {
        patients.add(new Patient(String.valueOf(patients.size() + 1), get(p, "hospital_name"), get(p, "patient_name"),
                get(p, "age"), get(p, "gnd"), get(p, "address"), get(p, "place")));
        return one("Patientresult", "success");
    }

    /** Whether the patient's GN division lies in the given area (MOH or PHI); a null area means any. */
    private boolean inArea(Patient pt, Function<Gnd, String> areaOf, String area) {
        return areaOf == null || gnds.stream().anyMatch(g -> g.gnd().equals(pt.gnd()) && areaOf.apply(g).equals(area));
    }

    private Answer patientList(String key, Function<Gnd, String> areaOf, String area, boolean withPlace) {
        JSONArray a = new JSONArray();
        for (Patient pt : patients) {
            if (!inArea(pt, areaOf, area)) continue;
            JSONObject o = entry("success").put("Patient_id", pt.id()).put("hospital_name", pt.hospital())
                    .put("patient_name", pt.name()).put("age", pt.age()).put("GND", pt.gnd()).put("address", pt.address());
            a.put(withPlace ? o.put("place", pt.place()) : o);
        }
        return list(key, a);
    }

    private Answer verifyPatient(Map<String, String> p) {
        verifications.add(new Verification(get(p, "phi_Id"), new LinkedHashMap<>(p), get(p, "image_id"),
                get(p, "latdi"), get(p, "landi")));
        return one("verifyPatient", "success");
    }

    private Answer publicUpload(Map<String, String> p) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        reports.add(new Report(get(p, "username"), get(p, "place"), get(p, "image_id"), get(p, "comment"), now));
        return one("uploadresult", "success");
    }

    private Answer publicIssues() {
        JSONArray a = new JSONArray();
        for (Report r : reports) {
            a.put(entry("success").put("publicName", r.username()).put("place", r.place()).put("comment", r.comment())
                    .put("imageName", "upload/public/" + r.imageId()).put("curTime", r.curTime()));
        }
        return list("getMohList", a);
    }

    private Answer mapData() {
        JSONArray a = new JSONArray();
        verifications.forEach(v -> a.put(entry("Success").put("lat", v.lat()).put("lng", v.lng())));
        return list("getMohList", a);
    }

    private Answer userList() {
        JSONArray a = new JSONArray();
        users.forEach(u -> a.put(entry("success").put("User_name", u.name()).put("Role", u.role()).put("Area", u.area())));
        return list("userList", a);
    }

    /** The latest verification of a patient, or null. */
    private Verification verificationOf(Patient pt) {
        Verification found = null;
        for (Verification v : verifications) if (v.patientId().equals(pt.id())) found = v;
        return found;
    }

    private static void csvLine(StringBuilder b, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            String c = cells[i] == null ? "" : cells[i];
            if (c.matches("(?s).*[,\"\r\n].*")) c = '"' + c.replace("\"", "\"\"") + '"';
            b.append(i == 0 ? "" : ",").append(c);
        }
        b.append('\n');
    }

    private Answer downloadReport(Map<String, String> p) {
        String code = get(p, "download_report");
        StringBuilder b = new StringBuilder();
        switch (code) {
            case "0", "1", "3", "4" -> {
                boolean verified = code.equals("1") || code.equals("4");
                boolean moh = code.equals("3") || code.equals("4");
                if (verified) csvLine(b, "id", "patient_name", "age", "gnd", "address", "place", "hospital_name", "lat", "lng");
                else csvLine(b, "id", "patient_name", "age", "gnd", "address", "place", "hospital_name");
                for (Patient pt : patients) {
                    if (moh && !inArea(pt, Gnd::moh, get(p, "area"))) continue;
                    Verification v = verificationOf(pt);
                    if (verified && v == null) continue;
                    if (verified) csvLine(b, pt.id(), pt.name(), pt.age(), pt.gnd(), pt.address(), pt.place(), pt.hospital(), v.lat(), v.lng());
                    else csvLine(b, pt.id(), pt.name(), pt.age(), pt.gnd(), pt.address(), pt.place(), pt.hospital());
                }
            }
            case "5" -> {
                csvLine(b, "curTime", "username", "place", "comment", "imageName");
                for (Report r : reports) csvLine(b, r.curTime(), r.username(), r.place(), r.comment(), "upload/public/" + r.imageId());
            }
            default -> { return Answer.json(new JSONObject().put("result", "unknown report")); }
        }
        return Answer.csv(b);
    }
}
