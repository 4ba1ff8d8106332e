/*
 * Stand-in for the card gateway API that the SDK's DipApiService calls, for runs and tests on this
 * machine. It computes every answer from the request and its data file (gateway-data.json), plus
 * the state it gathers while running: registered devices, account states, PIN operations and PINs.
 * The OTP "SMS" is printed to System.out. Uses only the JDK and Gson.
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStandIn {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String PREFIX = "/v2/";
    private static final int MAX_OTP_FAILURES = 3;

    private final HttpServer server;
    private final JsonObject data;
    private final PrivateKey privateKey;
    private final byte[] publicKey;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> devices = new LinkedHashSet<>();
    private final Map<String, String> states = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, Operation> operations = new HashMap<>();
    /** Wrong codes per account, across its operations: the screen allows one try per operation. */
    private final Map<String, Integer> otpFailures = new HashMap<>();
    private String lastOtp;
    private byte dipVersion = 1;

    /** A PIN operation started by pin/initiate. */
    private static final class Operation {
        final String accountId;
        final String otp;

        Operation(String accountId, String otp) {
            this.accountId = accountId;
            this.otp = otp;
        }
    }

    /** Ends a request with an error body. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    public GatewayStandIn(int port, File dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(
                new PKCS8EncodedKeySpec(b64(data.get("privateKey").getAsString())));
            privateKey = key;
            publicKey = factory.generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Invalid privateKey in " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public synchronized String lastOtp() {
        return lastOtp;
    }

    public synchronized String accountState(String externalAccountId) {
        return states.get(externalAccountId);
    }

    public synchronized String pin(String externalAccountId) {
        return pins.get(externalAccountId);
    }

    /** Sets the format version written in front of each AU card-details payload (1 at start). */
    public synchronized void setDipVersion(int version) {
        dipVersion = (byte) version;
    }

    public synchronized Set<String> devices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(devices));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/gateway/gateway-data.json");
        GatewayStandIn gateway = new GatewayStandIn(port, file);
        gateway.start();
        System.out.println(gateway.baseUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                throw new ApiError(404, "not_found", "Unknown path");
            }
            path = path.substring(PREFIX.length());
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith("card/")) {
                text = cardPage(path.substring("card/".length()));
                type = "text/html; charset=utf-8";
            } else {
                checkAuth(exchange);
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                text = route(method + " " + path, query, body(exchange, method)).toString();
            }
        } catch (ApiError e) {
            status = e.status;
            text = error(e.code, e.getMessage()).toString();
        } catch (Exception e) {
            status = 500;
            text = error("server_error", String.valueOf(e)).toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkAuth(HttpExchange exchange) {
        if (!data.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("EML-API-Key"))) {
            throw new ApiError(401, "invalid_api_key", "Invalid API key");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (JsonElement allowed : data.getAsJsonArray("authorizations")) {
            if (allowed.getAsString().equals(auth)) {
                return;
            }
        }
        throw new ApiError(401, "not_authorized", "Not authorized");
    }

    private JsonObject route(String request, Map<String, String> query, JsonObject body) throws Exception {
        if (request.equals("POST account/device")) {
            devices.add(field(body, "deviceId"));
            return new JsonObject();
        }
        if (!Arrays.asList("GET account/tokens", "GET account/token", "GET transaction/history",
                "POST account/activate", "POST account/deactivate", "POST account/pin/check",
                "POST account/pin/initiate", "POST account/pin/validate", "POST account/pin/execute",
                "POST account/dip").contains(request)) {
            throw new ApiError(404, "not_found", "Unknown path");
        }
        if (query.get("cid") == null) {
            throw new ApiError(400, "missing_parameter", "Missing query parameter: cid");
        }
        JsonObject account = account(query.get("eaid"), query.get("cid"));
        String eaid = account.get("externalAccountId").getAsString();
        JsonObject result = new JsonObject();
        switch (request) {
            case "GET account/tokens":
                result.add("tokens", account.getAsJsonArray("walletReferences").deepCopy());
                return result;
            case "GET account/token":
                return token(account, query.get("wallet"));
            case "GET transaction/history":
                return history(account, query);
            case "POST account/activate":
                if (!eaid.equals(field(body, "externalAccountId"))) {
                    throw new ApiError(400, "account_mismatch", "The account in the body does not match the request");
                }
                states.put(eaid, "active");
                return result;
            case "POST account/deactivate":
                states.put(eaid, "deactivated:" + field(body, "reason"));
                return result;
            case "POST account/pin/check":
                field(body, "deviceId");
                String phone = account.get("phoneNumber").getAsString();
                StringBuilder masked = new StringBuilder();
                for (int i = 0; i < phone.length(); i++) {
                    masked.append(i < phone.length() - 3 ? '*' : phone.charAt(i));
                }
                result.addProperty("phoneNumber", masked.toString());
                return result;
            case "POST account/pin/initiate":
                field(body, "deviceId");
                field(body, "commMethod");
                String operationId = UUID.randomUUID().toString();
                lastOtp = String.format(Locale.US, "%06d", random.nextInt(1000000));
                operations.put(operationId, new Operation(eaid, lastOtp));
                System.out.println("SMS to " + account.get("phoneNumber").getAsString() + ": your code is " + lastOtp);
                result.addProperty("operationId", operationId);
                return result;
            case "POST account/pin/validate":
                checkOtp(eaid, body, decrypt(body));
                return result;
            case "POST account/pin/execute":
                JsonObject plain = decrypt(body);
                String pin = field(plain, "pin");
                if (!pin.matches("[0-9]{4,6}")) {
                    throw new ApiError(400, "invalid_pin", "The PIN must be 4 to 6 digits");
                }
                checkOtp(eaid, body, plain);
                pins.put(eaid, pin);
                operations.remove(body.get("operationId").getAsString());
                return result;
            default:
                return dip(account, query.get("p"), body);
        }
    }

    /** Finds the account by externalAccountId; a null cid (card page only) matches any company. */
    private JsonObject account(String eaid, String cid) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("externalAccountId").getAsString().equals(eaid)
                    && (cid == null || account.get("companyId").getAsString().equals(cid))) {
                return account;
            }
        }
        throw new ApiError(404, "account_not_found", "Account not found");
    }

    private JsonObject token(JsonObject account, String wallet) throws GeneralSecurityException {
        if (!"google".equals(wallet) && !"samsung".equals(wallet)) {
            throw new ApiError(400, "invalid_wallet", "Unknown wallet");
        }
        String eaid = account.get("externalAccountId").getAsString();
        String card = account.get("cardNumber").getAsString();
        byte[] opaque = hmac(b64(data.get("hmacSecret").getAsString()),
            (eaid + ":" + wallet + ":" + card).getBytes(StandardCharsets.UTF_8));
        JsonObject result = new JsonObject();
        result.addProperty("externalAccountId", eaid);
        result.addProperty("token", Base64.getEncoder().encodeToString(opaque));
        result.addProperty("panLastFour", card.substring(card.length() - 4));
        result.add("productType", account.get("productType"));
        result.add("provider", account.get("provider"));
        result.add("client", account.get("client").deepCopy());
        return result;
    }

    private JsonObject history(JsonObject account, Map<String, String> query) {
        long start = date(query.get("startDate"), "startDate");
        long end = date(query.get("endDate"), "endDate");
        int offset = number(query.get("offset"), 0, 0, "offset");
        int limit = number(query.get("limit"), Integer.MAX_VALUE, 1, "limit");
        final Map<JsonObject, Long> when = new IdentityHashMap<>();
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement element : account.getAsJsonArray("transactions")) {
            JsonObject transaction = element.getAsJsonObject();
            when.put(transaction, date(transaction.get("date").getAsString(), "date"));
            all.add(transaction);
        }
        Collections.sort(all, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(when.get(a), when.get(b));
            }
        });
        String currency = account.get("currencyCode").getAsString();
        double balance = account.get("openingBalance").getAsDouble();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject transaction : all) {
            double amount = transaction.get("amount").getAsDouble();
            double fee = transaction.has("fee") ? transaction.get("fee").getAsDouble() : 0;
            balance = Math.round((balance + amount + fee) * 100) / 100.0;
            long time = when.get(transaction);
            if (time >= start && time <= end) {
                JsonObject out = transaction.deepCopy();
                out.remove("amount");
                out.remove("fee");
                out.add("baseAmount", money(amount, currency));
                out.add("feeTotal", money(fee, currency));
                out.add("runningBalance", money(balance, currency));
                hits.add(0, out);
            }
        }
        int from = Math.min(offset, hits.size());
        int to = (int) Math.min(hits.size(), (long) from + limit);
        JsonArray page = new JsonArray();
        for (JsonObject transaction : hits.subList(from, to)) {
            page.add(transaction);
        }
        JsonObject result = new JsonObject();
        result.add("externalAccountId", account.get("externalAccountId"));
        result.addProperty("resultCount", page.size());
        result.addProperty("resultOffset", offset);
        result.addProperty("totalCount", hits.size());
        result.add("transactions", page);
        return result;
    }

    private void checkOtp(String eaid, JsonObject body, JsonObject plain) {
        Operation operation = operations.get(field(body, "operationId"));
        if (operation == null || !operation.accountId.equals(eaid)) {
            throw new ApiError(404, "operation_not_found", "PIN operation not found");
        }
        Integer failures = otpFailures.get(eaid);
        if (failures != null && failures >= MAX_OTP_FAILURES) {
            throw blocked();
        }
        if (!operation.otp.equals(field(plain, "otp"))) {
            failures = failures == null ? 1 : failures + 1;
            otpFailures.put(eaid, failures);
            if (failures >= MAX_OTP_FAILURES) {
                throw blocked();
            }
            throw new ApiError(400, "invalid_otp", "The code you entered is incorrect");
        }
    }

    private static ApiError blocked() {
        return new ApiError(423, "pin_blocked", "Too many incorrect codes. PIN setup is blocked, please contact support.");
    }

    private JsonObject decrypt(JsonObject body) {
        if (!Arrays.equals(b64(field(body, "publicKey")), publicKey)) {
            throw new ApiError(400, "invalid_public_key", "The request was encrypted for an unknown public key");
        }
        if (!"SHA256".equals(field(body, "hashAlgorithm"))) {
            throw new ApiError(400, "invalid_hash_algorithm", "Unsupported hash algorithm");
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] key = rsa.doFinal(b64(field(body, "key")));
            if (key.length != 16) {
                throw new GeneralSecurityException("AES key must be 16 bytes");
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(b64(field(body, "iv"))));
            byte[] plain = aes.doFinal(b64(field(body, "data")));
            return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ApiError(400, "decryption_failed", "The request could not be decrypted");
        }
    }

    private JsonObject dip(JsonObject account, String processor, JsonObject body) throws GeneralSecurityException {
        JsonObject result = new JsonObject();
        String card = account.get("cardNumber").getAsString();
        if (!"au".equals(processor)) {
            result.addProperty("cardUrl", baseUrl() + "card/" + account.get("externalAccountId").getAsString());
            result.add("termsUrl", account.get("termsUrl"));
            result.add("cardBackText", account.get("cardBackText"));
            result.addProperty("securityCode", card.substring(card.length() - 4));
            return result;
        }
        if (!data.get("appKey").getAsString().equals(field(body, "appKey"))) {
            throw new ApiError(403, "invalid_app_key", "Invalid app key");
        }
        byte[] dipKey = b64(field(body, "dipKey"));
        if (dipKey.length != 32) {
            throw new ApiError(400, "invalid_dip_key", "The dip key must be 32 bytes");
        }
        byte[] aesKey = hmac(b64(data.get("hmacSecret").getAsString()), dipKey);
        String plain = card + ";" + account.get("expiryMonth").getAsString()
            + account.get("expiryYear").getAsString() + ";" + account.get("cvv").getAsString();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[1 + iv.length + encrypted.length];
        payload[0] = dipVersion;
        System.arraycopy(iv, 0, payload, 1, iv.length);
        System.arraycopy(encrypted, 0, payload, 1 + iv.length, encrypted.length);
        result.addProperty("dip", Base64.getEncoder().encodeToString(payload));
        return result;
    }

    private String cardPage(String eaid) {
        JsonObject account = account(eaid, null);
        String card = account.get("cardNumber").getAsString();
        JsonObject client = account.getAsJsonObject("client");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Card</title></head><body>"
            + "<div id=\"card\"><p id=\"number\">**** **** **** " + card.substring(card.length() - 4) + "</p>"
            + "<p id=\"name\">" + client.get("firstName").getAsString() + " " + client.get("lastName").getAsString()
            + "</p><p id=\"expiry\">" + account.get("expiryMonth").getAsString() + "/"
            + account.get("expiryYear").getAsString().substring(2) + "</p></div></body></html>";
    }

    private static JsonObject body(HttpExchange exchange, String method) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        if (!method.equals("POST")) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "invalid_body", "The request body must be a JSON object");
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        try {
            for (String part : raw.split("&")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "invalid_query", "Malformed query string");
        }
        return result;
    }

    private static String field(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new ApiError(400, "missing_field", "Missing or invalid field: " + name);
        }
        return value.getAsString();
    }

    private static long date(String value, String name) {
        if (value == null) {
            throw new ApiError(400, "invalid_date", "Missing date: " + name);
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value.replace(' ', '+')).getTime();
        } catch (ParseException e) {
            throw new ApiError(400, "invalid_date", "Invalid date for " + name + ", expected " + DATE_PATTERN);
        }
    }

    private static int number(String value, int fallback, int min, String name) {
        try {
            int n = value == null ? fallback : Integer.parseInt(value);
            if (n >= min) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ApiError(400, "invalid_" + name, "Invalid " + name);
    }

    private static JsonObject money(double amount, String currency) {
        JsonObject result = new JsonObject();
        result.addProperty("amount", amount);
        result.addProperty("currencyCode", currency);
        return result;
    }

    private static byte[] hmac(byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    private static byte[] b64(String value) {
        try {
            return Base64.getMimeDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "invalid_base64", "Invalid base64 value");
        }
    }

    private static JsonObject error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        JsonObject result = new JsonObject();
        result.addProperty("refreshAuth", false);
        result.add("error", error);
        return result;
    }
}
