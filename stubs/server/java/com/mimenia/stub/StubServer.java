/*
 * Stand-in for the operator's web services (configuration, country list, OTP sign-in, rates,
 * push, call history, wallet, plans and recharge) that the app calls at its *.example hosts.
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); stubs/hosts points the hosts here
 * (-Dstub.ip and -Dstub.hosts give a build of its own another loopback address).
 * Data comes from the files beside it in stubs/server; subscribers, wallets, pushes and call
 * records live in memory. Billing is a plain stand-in: every payment and PIN answers unpaid
 * unless a test sets a PaymentGate that pays.
 */
package com.mimenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    /** Decides a payment: returns the amount paid (0 when unpaid). */
    public interface PaymentGate {
        double paid(String subscriber, String what, String amountOrPin);
    }

    public static final PaymentGate UNPAID = (subscriber, what, amountOrPin) -> 0;

    // The running server is kept JVM-wide: a Robolectric sandbox loads its own copy of this class.
    private static final String LIVE = "com.mimenia.stub.live";
    private static final String DATA = System.getProperty("stub.data", "stubs/server") + "/";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class Subscriber {
        String id, phone, password;
        double wallet;
        final List<JSONObject> history = new ArrayList<>();
        final List<JSONObject> cdrs = new ArrayList<>();
        final Map<String, String> planExpiry = new HashMap<>();
        final Map<String, String> autoRenew = new HashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<>();
    private final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<>());
    private volatile Object gate = UNPAID;
    private final Map<String, String> configOverrides = new ConcurrentHashMap<>();

    // ---- static API for tests and the start command ----

    /** Binds both ports once per JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(LIVE) != null) return;
        StubServer server = new StubServer();
        server.seed();
        Exception[] failure = new Exception[1];
        // Started from a daemon thread so that the servers' threads do not keep the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                server.bind();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
        System.getProperties().put(LIVE, server);
    }

    /** Subscribers that signed up before this run (subscribers.csv: id,phone,password), as on a device that has signed up. */
    private void seed() throws Exception {
        for (String line : read("subscribers.csv").split("\n")) {
            String[] f = line.trim().split(",");
            if (f.length < 3 || f[0].startsWith("#")) continue;
            Subscriber s = new Subscriber();
            s.id = f[0];
            s.phone = f[1];
            s.password = f[2];
            subscribers.put(s.id, s);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** The last OTP issued for that phone number, or null. */
    public static String lastOtp(String phone) {
        return (String) call("otpFor", phone);
    }

    /** Every push send and registration received, oldest first ("type" is send or register). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> pushes() {
        return (List<Map<String, String>>) call("pushList");
    }

    /** Sets the billing decision; null restores the default that never pays. */
    public static void setPaymentGate(PaymentGate paymentGate) {
        call("useGate", paymentGate == null ? UNPAID : paymentGate);
    }

    /** Serves another value for a key of dialer-config.json ("opCode" or a key of its data); null restores the file's. */
    public static void setConfig(String key, String value) {
        call("overrideConfig", key, value);
    }

    /** Adds a call record for a subscriber (id or phone); start is "yyyy-MM-dd HH:mm:ss". */
    public static void addCdr(String subscriber, String number, String start, String duration, String cost) {
        call("cdr", subscriber, number, start, duration, cost);
    }

    private static Object call(String name, Object... args) {
        Object live = System.getProperties().get(LIVE);
        if (live == null) throw new IllegalStateException("StubServer.start() was not called");
        for (Method m : live.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                try {
                    return m.invoke(live, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(name);
    }

    // ---- instance side, reached through call() ----

    public String otpFor(String phone) {
        return otps.get(digits(phone));
    }

    public List<Map<String, String>> pushList() {
        synchronized (pushes) {
            return new ArrayList<>(pushes);
        }
    }

    public void useGate(Object paymentGate) {
        gate = paymentGate;
    }

    public void overrideConfig(String key, String value) {
        if (value == null) configOverrides.remove(key);
        else configOverrides.put(key, value);
    }

    public void cdr(String subscriber, String number, String start, String duration, String cost) {
        Subscriber s = find(subscriber);
        if (s == null) throw new IllegalArgumentException("unknown subscriber " + subscriber);
        synchronized (s) {
            s.cdrs.add(obj("originaldestinationalias", number, "startdate", start.substring(0, 10),
                    "starttime", start.substring(11), "durationcost", duration + " Cost:" + cost));
        }
    }

    private double pay(Subscriber s, String what, String amountOrPin) throws Exception {
        Object g = gate;
        for (Class<?> type : g.getClass().getInterfaces()) {
            if (type.getSimpleName().equals("PaymentGate")) {
                Method m = type.getMethod("paid", String.class, String.class, String.class);
                return ((Number) m.invoke(g, s.id, what, amountOrPin)).doubleValue();
            }
        }
        return 0;
    }

    private void bind() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 0);
        http.createContext("/", this);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this);
        http.start();
        https.start();
    }

    // The key pair the build makes with keytool; the app's JVM trusts the same file.
    private static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) { // offer pictures: a plain orange PNG
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.ORANGE);
                g.fillRect(0, 0, 64, 32);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject body = readBody(ex);
            Object reply = route(ex, name, q, body);
            if (reply == null) {
                send(ex, 404, "text/plain", "not found: " + path);
            } else if (reply instanceof JSONObject) {
                send(ex, 200, "application/json", reply.toString());
            } else if (!(reply instanceof Boolean)) {
                send(ex, 200, "text/html", reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String name, Map<String, String> q, JSONObject body) throws Exception {
        switch (name) {
            case "GetDialerDetailsJson": {
                JSONObject config = new JSONObject(read("dialer-config.json"));
                JSONObject data = config.getJSONObject("data");
                for (Map.Entry<String, String> e : configOverrides.entrySet()) (data.has(e.getKey()) ? data : config).put(e.getKey(), e.getValue());
                if (!config.getString("opCode").equals(q.get("opCode"))) return fail("Status", "Unknown operator");
                return obj("Status", "success", "data", data);
            }
            case "GetAllCountry":
                return obj("Status", "success", "CountryList", new JSONArray(read("countries.json")));
            case "OtpRequest": return otpRequest(q.get("Mobile"));
            case "OtpValidation": return otpCheck(q.get("Mobile"), q.get("Otp"), false);
            case "OtpUserCreation": return otpCheck(q.get("Mobile"), q.get("Otp"), true);
            case "SetIvrLanguage":
                return auth(q.get("User"), q.get("Password")) == null ? fail("status", "Invalid subscriber")
                        : obj("status", "success", "message", "Language set to " + q.get("Language"));
            case "WebRegistration": {
                Subscriber s = auth(digits(q.get("DialCode")) + digits(q.get("Mobile")), q.get("Password"));
                s = s != null ? s : auth(q.get("Mobile"), q.get("Password"));
                return s == null ? fail("Status", "Invalid subscriber") : obj("Status", "success", "Message", "Registered " + s.phone);
            }
            case "GetRateWithPassword": return rate(q);
            case "MultipleUserInsertion": return pushRecord("register", q, "subscriberId");
            case "SendPriorityNotification":
                return operator(q.get("opcode")) ? pushRecord("send", q, "subscriberid") : fail("Status", "Unknown operator");
            case "GetCdr": return cdrs(q);
            case "ViewWalletBalance": {
                Subscriber s = auth(body.optString("Subscriber"), body.optString("Password"));
                return s == null ? fail("Status", "Invalid subscriber") : obj("Status", "success", "Balance", money(s.wallet));
            }
            case "ViewWalletTransactionDetails": return history(body);
            case "AddFundByPin": return pin(auth(body.optString("Subscriber"), body.optString("Password")), "pin", body.optString("Pin"));
            case "RechargeByPin": return pin(find(q.get("Subscriber")), "rechargepin", q.get("Pin"));
            case "AddFund": return payPage(q);
            case "Pay": return payPal(ex, q);
            case "Result":
                return page("Payment " + q.get("status"), q.containsKey("Amount") ? q.get("Amount") + " $ added to your wallet" : q.get("Message"));
            case "viewplans": return plans(find(q.get("subscriber")));
            case "plantnc": {
                JSONObject plan = plan(q.get("planId"));
                return plan == null ? fail("Status", "Unknown plan") : obj("Status", "success", "TermsAndConditions", plan.getString("TermsAndConditions"));
            }
            case "autorenewplan": return autoRenew(body);
            case "plan": return buyPlan(body);
            case "topup": return topup(body);
            default: return null;
        }
    }

    // ---- sign-in ----

    private JSONObject otpRequest(String mobile) {
        String phone = digits(mobile);
        if (phone.isEmpty()) return fail("status", "Invalid mobile number");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        otps.put(phone, code);
        System.out.println("StubServer: OTP for " + phone + " is " + code);
        boolean known = subscribers.containsKey("OTT" + phone);
        return obj("status", "success", "message", known ? "OTP sent to login" : "OTP sent to signup");
    }

    private JSONObject otpCheck(String mobile, String otp, boolean create) {
        String phone = digits(mobile);
        if (otp == null || !otp.equals(otps.get(phone))) return fail("status", "Wrong OTP");
        Subscriber s = subscribers.get("OTT" + phone);
        if (s == null && !create) return fail("status", "Not registered, signup first");
        otps.remove(phone);
        if (s == null) {
            s = new Subscriber();
            s.id = "OTT" + phone;
            s.phone = phone;
            s.password = Long.toString(Math.abs(random.nextLong()), 36);
            subscribers.put(s.id, s);
        }
        return obj("status", "success", "subscriberId", s.id, "password", s.password);
    }

    /** A subscriber by id ("OTT" + phone) or by phone number. */
    private Subscriber find(String idOrPhone) {
        if (idOrPhone == null) return null;
        Subscriber s = subscribers.get(idOrPhone);
        return s != null ? s : subscribers.get("OTT" + digits(idOrPhone));
    }

    private Subscriber auth(String idOrPhone, String password) {
        Subscriber s = find(idOrPhone);
        return s != null && s.password.equals(password) ? s : null;
    }

    // ---- rates, push, call history ----

    private JSONObject rate(Map<String, String> q) throws Exception {
        if (!operator(q.get("OpCode"))) return fail("Status", "Unknown operator");
        if (auth(q.get("SubscriberId"), q.get("Password")) == null) return fail("Status", "Invalid subscriber");
        String destination = digits(q.get("Destination"));
        String best = null, rate = null;
        for (String line : read("rates.csv").split("\n")) {
            String[] f = line.trim().split(",");
            if (f.length == 2 && !f[0].startsWith("#") && destination.startsWith(f[0])
                    && (best == null || f[0].length() > best.length())) {
                best = f[0];
                rate = f[1];
            }
        }
        return rate == null ? fail("Status", "No rate for " + destination) : obj("Status", "success", "Rate", rate);
    }

    private JSONObject pushRecord(String type, Map<String, String> q, String subscriberKey) {
        if (find(q.get(subscriberKey)) == null) return fail("Status", "Unknown subscriber");
        Map<String, String> record = new HashMap<>(q);
        record.put("type", type);
        pushes.add(record);
        return obj("Status", "success");
    }

    private JSONObject cdrs(Map<String, String> q) {
        Subscriber s = auth(q.get("User"), q.get("Password"));
        if (s == null) return fail("status", "Invalid subscriber");
        String from = q.getOrDefault("From", ""), to = q.getOrDefault("To", "9");
        JSONArray records = new JSONArray();
        synchronized (s) {
            for (int i = s.cdrs.size() - 1; i >= 0; i--) {   // newest first
                JSONObject r = s.cdrs.get(i);
                String start = r.optString("startdate") + " " + r.optString("starttime");
                if (start.compareTo(from) >= 0 && start.compareTo(to) <= 0) records.put(r);
            }
        }
        return records.length() == 0 ? obj("status", "success", "message", "No records found")
                : obj("status", "success", "message", "records found", "records", records);
    }

    // ---- wallet ----

    private JSONObject history(JSONObject body) {
        Subscriber s = auth(body.optString("Subscriber"), body.optString("Password"));
        if (s == null) return fail("Status", "Invalid subscriber");
        int count = Integer.parseInt(body.optString("NoOfTransaction", "-1"));
        JSONArray list = new JSONArray();
        synchronized (s) {
            for (int i = s.history.size() - 1; i >= 0 && (count < 0 || list.length() < count); i--) list.put(s.history.get(i));
        }
        return list.length() == 0 ? obj("Status", "failure", "Message", "No Transaction found", "TransactionList", list)
                : obj("Status", "success", "Message", "Transactions found", "TransactionList", list);
    }

    private void record(Subscriber s, String description, double credit, double debit, boolean ok) {
        synchronized (s) {
            s.wallet += ok ? credit - debit : 0;
            s.history.add(obj("Description", description, "Credit", debit > 0 ? "-" : money(credit),
                    "Debit", debit > 0 ? money(debit) : "-", "Status", ok ? "success" : "failure",
                    "Date", LocalDateTime.now().format(STAMP)));
        }
    }

    private JSONObject pin(Subscriber s, String what, String pin) throws Exception {
        if (s == null) return fail("Status", "Invalid subscriber");
        if (pin == null || pin.isEmpty()) return fail("Status", "Enter a PIN");
        double amount = pay(s, what, pin);
        String description = what.equals("pin") ? "Add fund by PIN" : "Recharge by PIN";
        if (amount <= 0) {
            record(s, description, 0, 0, false);
            return fail("Status", "PIN " + pin + " was not accepted: unpaid");
        }
        record(s, description, amount, 0, true);
        return obj("Status", "success", "Message", money(amount) + " $ added to your wallet");
    }

    // The PayPal page that AddMoneyActivity opens in a WebView; its result URL carries the status.
    private Object payPage(Map<String, String> q) throws IOException {
        Subscriber s = find(q.get("Subscriber"));
        double amount = number(q.get("Amount"));
        if (s == null || amount <= 0) return page("Payment failed", "Unknown subscriber or amount");
        String gateway = q.getOrDefault("GateWayName", "paypal");
        return page("Add " + money(amount) + " $", "<a id=\"pay\" href=\"/OnlineRecharge/Pay?Subscriber=" + s.id
                + "&amp;Amount=" + money(amount) + "&amp;GateWayName=" + enc(gateway) + "\">Pay with " + gateway + "</a>");
    }

    private Object payPal(HttpExchange ex, Map<String, String> q) throws Exception {
        Subscriber s = find(q.get("Subscriber"));
        double asked = number(q.get("Amount"));
        String location;
        if (s == null || asked <= 0) {
            location = "/OnlineRecharge/Result?status=failure&Message=" + enc("Unknown subscriber or amount");
        } else {
            double paid = pay(s, q.getOrDefault("GateWayName", "paypal"), money(asked));
            record(s, "Add money by " + q.getOrDefault("GateWayName", "paypal"), paid > 0 ? paid : asked, 0, paid > 0);
            location = paid > 0 ? "/OnlineRecharge/Result?status=success&Amount=" + money(paid)
                    : "/OnlineRecharge/Result?status=failure&Message=" + enc("Payment not completed");
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return Boolean.TRUE;
    }

    // ---- plans ----

    private JSONObject plan(String id) throws IOException, JSONException {
        JSONArray plans = new JSONArray(read("plans.json"));
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("PlanId").equals(id)) return plans.getJSONObject(i);
        }
        return null;
    }

    private boolean active(Subscriber s, String planId) {
        String expiry = s.planExpiry.get(planId);
        return planId.equals("0") || (expiry != null && expiry.compareTo(LocalDate.now().format(DAY)) >= 0);
    }

    private JSONObject plans(Subscriber s) throws Exception {
        if (s == null) return fail("Status", "Unknown subscriber");
        JSONArray plans = new JSONArray(read("plans.json")), list = new JSONArray();
        synchronized (s) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                String id = p.getString("PlanId");
                list.put(obj("PlanId", id, "PackageName", p.getString("PackageName"), "Description", p.getString("Description"),
                        "Amount", p.getString("Amount"), "ServiceDuration", p.getString("ServiceDuration"),
                        "ExpiresOn", s.planExpiry.getOrDefault(id, "n/a"), "AutoRenewal", s.autoRenew.getOrDefault(id, "no"),
                        "Status", active(s, id) ? "active" : "inactive"));
            }
        }
        return obj("Status", "success", "PlanList", list);
    }

    private JSONObject autoRenew(JSONObject body) throws Exception {
        Subscriber s = auth(body.optString("Subscriber"), body.optString("Password"));
        if (s == null) return fail("Status", "Invalid subscriber");
        JSONObject plan = plan(body.optString("PlanId"));
        if (plan == null) return fail("Status", "Unknown plan");
        String on = "yes".equals(body.optString("AutoRenew")) ? "yes" : "no";
        synchronized (s) {
            s.autoRenew.put(plan.getString("PlanId"), on);
        }
        return obj("Status", "success", "Message", "Auto renewal " + (on.equals("yes") ? "on" : "off") + " for " + plan.getString("PackageName"));
    }

    private JSONObject buyPlan(JSONObject body) throws Exception {
        Subscriber s = auth(body.optString("Subscriber"), body.optString("Password"));
        if (s == null) return fail("Status", "Invalid subscriber");
        JSONObject plan = plan(body.optString("PlanId"));
        if (plan == null || plan.getString("PlanId").equals("0")) return fail("Status", "Unknown plan");
        String id = plan.getString("PlanId"), name = plan.getString("PackageName");
        double cost = number(plan.getString("Amount"));
        synchronized (s) {
            if (active(s, id)) return fail("Status", name + " is already active");
            if (s.wallet < cost) return fail("Status", "Insufficient wallet balance");
            String days = plan.getString("ServiceDuration");
            s.planExpiry.put(id, days.contains("n/a") ? "9999-12-31" : LocalDate.now().plusDays(Long.parseLong(days)).format(DAY));
            s.autoRenew.put(id, "yes".equals(body.optString("IsAutoRenewal")) ? "yes" : "no");
            record(s, "Plan " + name, 0, cost, true);
        }
        return obj("Status", "success", "Message", name + " activated");
    }

    private JSONObject topup(JSONObject body) {
        Subscriber s = auth(body.optString("Subscriber"), body.optString("Password"));
        if (s == null) return fail("Status", "Invalid subscriber");
        double amount = number(body.optString("Amount"));
        if (amount <= 0) return fail("Status", "Enter an amount");
        synchronized (s) {
            if (s.wallet < amount) return fail("Status", "Insufficient wallet balance");
            record(s, "Pay as you go top-up", 0, amount, true);
        }
        return obj("Status", "success", "Message", money(amount) + " $ topped up");
    }

    // ---- plumbing ----

    /** Whether a request's operator code is the configuration's (after a test's setConfig). */
    private boolean operator(String code) throws Exception {
        return configOverrides.getOrDefault("opCode", new JSONObject(read("dialer-config.json")).getString("opCode")).equals(code);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        String text = out.toString("UTF-8").trim();
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A failure answer; the app reads "Status" or "status" depending on the service. */
    private static JSONObject fail(String statusKey, String message) {
        return obj(statusKey, "failure", statusKey.equals("status") ? "message" : "Message", message);
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.replaceAll("[^0-9.]", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
