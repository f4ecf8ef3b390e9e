/*
 * Stands for the carrier's provisioning gateway of the cloud ("sync and connect") client: a small
 * working HTTP server on loopback for tests. It keeps devices (MDN, PIN, token and expiry), the
 * providers ("master endpoints"), each user's webmail accounts ("user endpoints") and profile, and
 * the webmail mailboxes whose credentials it checks. Replies are the XML the client's parsers read.
 * The PIN goes out through an Sms channel, the way the field gateway sends it by SMS.
 */
package com.motorola.hux.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProvisioningGateway {
    public static final String BASE = "/icsProvisioningGateway";
    private static final String NS2 = "xmlns:ns2=\"http://vzws/snc/endpoints/request\"";
    private static final DateTimeFormatter TOKEN_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter PIN_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");

    /** Carries the PIN text message to the phone with this MDN. */
    public interface Sms {
        void send(String mdn, String text);
    }

    public static class Provider {
        public String id, key, name;
    }

    public static class Endpoint {
        public String id, providerId, email, password, accountName, displayName;
        public List<String> services = new ArrayList<String>();
    }

    public static class Device {
        public String mdn, pin, token;
        public LocalDate pinExpiry, tokenExpiry;
        public boolean verified;
        public final Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
        /** The last profile posted, as its sncProfile element. */
        public Element profile;
    }

    private static class Fault extends Exception {
        final int mStatus, mCode;

        Fault(int status, int code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    public final Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
    public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    /** Webmail mailboxes: e-mail address to password. */
    public final Map<String, String> mailboxes = new LinkedHashMap<String, String>();
    public int tokenDays = 30;
    public volatile Sms sms;

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextEndpointId = 1001;

    public ProvisioningGateway() throws IOException {
        addProvider("1", "AOL", "AOL Mail");
        addProvider("2", "Yahoo", "Yahoo! Mail");
        addProvider("3", "MSN", "Hotmail");
        addProvider("4", "Google", "Gmail");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(BASE, this::handle);
        mServer.start();
    }

    /** The value for the client's provisioning_gateway preference. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Provider addProvider(String id, String key, String name) {
        Provider p = new Provider();
        p.id = id;
        p.key = key;
        p.name = name;
        providers.put(id, p);
        return p;
    }

    public synchronized void addMailbox(String email, String password) {
        mailboxes.put(email, password);
    }

    public synchronized Device device(String mdn) {
        return devices.get(mdn);
    }

    /** An account the user set up earlier (before a reinstall, or on the web portal). */
    public synchronized Endpoint addEndpoint(String mdn, String providerId, String email,
            String password) {
        Device d = devices.get(mdn);
        if (d == null) {
            d = new Device();
            d.mdn = mdn;
            devices.put(mdn, d);
        }
        Endpoint e = new Endpoint();
        e.id = String.valueOf(mNextEndpointId++);
        e.providerId = providerId;
        e.email = e.accountName = e.displayName = email;
        e.password = password;
        e.services.add("1");
        d.endpoints.put(e.id, e);
        return e;
    }

    /** A profile backed up earlier: its sncProfile element. */
    public synchronized void setProfile(String mdn, String sncProfile) throws Exception {
        devices.get(mdn).profile = parse(sncProfile);
    }

    public synchronized String profileXml(String mdn) throws Exception {
        return profile(devices.get(mdn));
    }

    /** Ends the token's life, as the passing of its expiry date does. */
    public synchronized void expireToken(String mdn) {
        devices.get(mdn).tokenExpiry = LocalDate.now(ZoneOffset.UTC).minusDays(1);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/xml; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/icons/") && path.endsWith(".png")) {
                out = icon(path);
                type = "image/png";
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                synchronized (this) {
                    out = dispatch(ex.getRequestMethod(), path, auth, body)
                            .getBytes(StandardCharsets.UTF_8);
                }
                if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/endpoints")) {
                    status = 201;
                }
            }
        } catch (Fault f) {
            status = f.mStatus;
            out = ("<error><code>" + f.mCode + "</code><message>" + esc(f.getMessage())
                    + "</message></error>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("<error><code>500</code><message>" + esc(String.valueOf(e))
                    + "</message></error>").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String dispatch(String method, String path, String auth, String body) throws Exception {
        String[] seg = path.split("/", 5); // "", snc, user, authN, rest
        if (seg.length < 5 || !"/snc/user".equals("/" + seg[1] + "/" + seg[2])) {
            throw new Fault(404, 404, "No such resource " + path);
        }
        int level = seg[3].equals("authOne") ? 1 : seg[3].equals("authTwo") ? 2
                : seg[3].equals("authThree") ? 3 : 0;
        String cmd = method + " " + seg[4];
        Device d = authorize(level, auth, cmd.equals("GET refreshToken"));
        switch (level + cmd) {
            case "1GET getPIN/v2":
                return getPin(d);
            case "2GET verifyDevice":
                d.verified = true;
                return "<sncVerifyDevice><availableEndpoint>" + providerList()
                        + "</availableEndpoint>" + userEndpointList(d) + "</sncVerifyDevice>";
            case "2POST getToken":
                if (!d.verified) {
                    throw new Fault(401, 80102, "Device not verified");
                }
                Element req = parse(body);
                String id = req.getAttribute("userEndpointId");
                if (id.isEmpty()) {
                    addEndpoint(d, req);
                } else {
                    Endpoint e = endpoint(d, id);
                    if (!e.password.equals(req.getAttribute("password"))) {
                        throw new Fault(400, 80304, "Wrong password for " + e.email);
                    }
                }
                return newToken(d);
            case "3GET refreshToken":
                return newToken(d);
            case "3GET masterEndpoints":
                return "<sncEndpoints>" + providerList() + "</sncEndpoints>";
            case "3GET endpoints":
                return userEndpointList(d);
            case "3POST endpoints":
                return endpointReply(addEndpoint(d, parse(body)));
            case "3PUT endpoints":
                return endpointReply(modifyEndpoint(d, parse(body)));
            case "3GET syncAll":
            case "3POST syncAll":
                return "<sncSyncAll accounts=\"" + d.endpoints.size() + "\"/>";
            case "3GET tags":
                return "<sncTags/>";
            case "3GET provisioning/profile/v2":
                return profile(d);
            case "3POST provisioning/profile/v2":
                d.profile = (Element) parse(body).getElementsByTagName("sncProfile").item(0);
                return updateReply(d.profile != null);
            case "3DELETE provisioning/exchange":
                return updateReply(deleteExchange(d, body));
            default:
                if (level == 3 && cmd.startsWith("DELETE endpoints/")) {
                    d.endpoints.remove(endpoint(d, cmd.substring(17)).id);
                    return userEndpointList(d);
                }
                throw new Fault(404, 404, "No such resource " + path);
        }
    }

    /** Checks the sncBasicN credentials of the path's level; returns the caller's device. */
    private Device authorize(int level, String auth, boolean refresh) throws Fault {
        String prefix = "sncBasic" + level + " ";
        if (level == 0 || auth == null || !auth.startsWith(prefix)) {
            throw new Fault(401, 401, "Authorization required");
        }
        String[] cred = new String(Base64.getDecoder().decode(auth.substring(prefix.length())),
                StandardCharsets.UTF_8).split(":", 2);
        String mdn = cred[0];
        if (level == 1) {
            Device d = devices.get(mdn);
            if (d == null) {
                d = new Device();
                d.mdn = mdn;
                devices.put(mdn, d);
            }
            return d;
        }
        Device d = devices.get(mdn);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (d == null || (level == 3 && !d.verified)) {
            throw new Fault(401, 80102, "Device not verified");
        }
        String secret = cred.length > 1 ? cred[1] : "";
        if (level == 2 && (d.pin == null || !d.pin.equals(secret) || today.isAfter(d.pinExpiry))) {
            throw new Fault(401, 401, "Invalid PIN");
        }
        if (level == 3 && (d.token == null || !d.token.equals(secret)
                || (!refresh && today.isAfter(d.tokenExpiry)))) {
            throw new Fault(401, 401, "Invalid token");
        }
        return d;
    }

    private String getPin(Device d) {
        d.pin = String.format("%04d", mRandom.nextInt(10000));
        d.pinExpiry = LocalDate.now(ZoneOffset.UTC).plusDays(1);
        d.verified = false;
        d.token = null;
        Sms s = sms;
        if (s != null) {
            s.send(d.mdn, "VZWPIN:" + d.pin + "/" + PIN_DATE.format(d.pinExpiry));
        }
        return "<sncPin><encryptedPin>" + d.pin + "</encryptedPin></sncPin>";
    }

    private String newToken(Device d) {
        d.token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        d.tokenExpiry = LocalDate.now(ZoneOffset.UTC).plusDays(tokenDays);
        return "<sncToken><token>" + d.token + "</token><expiryDate>"
                + TOKEN_DATE.format(d.tokenExpiry) + "</expiryDate></sncToken>";
    }

    private Endpoint endpoint(Device d, String id) throws Fault {
        Endpoint e = d.endpoints.get(id);
        if (e == null) {
            throw new Fault(404, 80303, "Endpoint " + id + " not found");
        }
        return e;
    }

    private void checkMailbox(String email, String password) throws Fault {
        if (email.isEmpty()) {
            throw new Fault(400, 80323, "E-mail address is blank");
        }
        if (password.isEmpty()) {
            throw new Fault(400, 80324, "Password is blank");
        }
        if (!password.equals(mailboxes.get(email))) {
            throw new Fault(400, 80304, "The provider refused the user name or password for "
                    + email);
        }
    }

    private Endpoint addEndpoint(Device d, Element req) throws Fault {
        Endpoint e = new Endpoint();
        e.providerId = req.getAttribute("endpointId");
        e.email = req.getAttribute("email");
        e.password = req.getAttribute("password");
        if (!providers.containsKey(e.providerId)) {
            throw new Fault(404, 80303, "Provider " + e.providerId + " not found");
        }
        for (Endpoint o : d.endpoints.values()) {
            if (o.email.equalsIgnoreCase(e.email)) {
                throw new Fault(400, 80302, e.email + " is already added");
            }
        }
        if (d.endpoints.size() >= 12) {
            throw new Fault(400, 80306, "At most 12 accounts");
        }
        checkMailbox(e.email, e.password);
        setDetails(e, req);
        e.id = String.valueOf(mNextEndpointId++);
        d.endpoints.put(e.id, e);
        return e;
    }

    private Endpoint modifyEndpoint(Device d, Element req) throws Fault {
        Endpoint e = endpoint(d, req.getAttribute("userEndpointId"));
        if ("true".equals(req.getAttribute("modifyPassword"))) {
            checkMailbox(e.email, req.getAttribute("password"));
            e.password = req.getAttribute("password");
        }
        setDetails(e, req);
        return e;
    }

    private void setDetails(Endpoint e, Element req) throws Fault {
        List<String> services = new ArrayList<String>();
        NodeList nl = req.getElementsByTagName("sncService");
        for (int i = 0; i < nl.getLength(); i++) {
            services.add(((Element) nl.item(i)).getAttribute("serviceId"));
        }
        if (services.isEmpty()) {
            throw new Fault(400, 80313, "No service selected");
        }
        e.services = services;
        e.accountName = req.getAttribute("accountName");
        e.displayName = req.getAttribute("displayName");
    }

    private String services(List<String> ids) {
        StringBuilder sb = new StringBuilder("<sncServices>");
        for (String id : ids) {
            sb.append("<sncService serviceId=\"").append(esc(id)).append("\" name=\"")
                    .append("1".equals(id) ? "email" : "2".equals(id) ? "contacts" : "other")
                    .append("\"/>");
        }
        return sb.append("</sncServices>").toString();
    }

    private String providerList() {
        StringBuilder sb = new StringBuilder();
        for (Provider p : providers.values()) {
            String icon = url() + "/icons/" + p.id + "_";
            sb.append("<sncEndpoint provider=\"").append(esc(p.key)).append("\" name=\"")
                    .append(esc(p.name)).append("\" endpointId=\"").append(p.id)
                    .append("\" iconSmall=\"").append(icon).append("small.png\" iconMedium=\"")
                    .append(icon).append("medium.png\" iconLarge=\"").append(icon)
                    .append("large.png\">").append(services(List.of("1", "2")))
                    .append("</sncEndpoint>");
        }
        return sb.toString();
    }

    private String userEndpointList(Device d) {
        StringBuilder sb = new StringBuilder("<sncUserEndpoints>");
        for (Endpoint e : d.endpoints.values()) {
            sb.append("<sncUserEndpoint userEndpointId=\"").append(e.id)
                    .append("\" endpointId=\"").append(e.providerId).append("\" provider=\"")
                    .append(esc(providers.get(e.providerId).key)).append("\" userName=\"")
                    .append(esc(e.email)).append("\" accountName=\"").append(esc(e.accountName))
                    .append("\" displayName=\"").append(esc(e.displayName)).append("\">")
                    .append(services(e.services)).append("</sncUserEndpoint>");
        }
        return sb.append("</sncUserEndpoints>").toString();
    }

    private String endpointReply(Endpoint e) {
        return "<ns2:sncEndpoint " + NS2 + " userEndpointId=\"" + e.id + "\" endpointId=\""
                + e.providerId + "\" email=\"" + esc(e.email) + "\" accountName=\""
                + esc(e.accountName) + "\" displayName=\"" + esc(e.displayName) + "\">"
                + services(e.services) + "</ns2:sncEndpoint>";
    }

    private String updateReply(boolean success) {
        return "<ns2:sncUpdateProfileResponse " + NS2 + " success=\"" + success + "\"/>";
    }

    private String profile(Device d) throws Exception {
        if (d.profile == null) {
            return "<sncProfile><firstName>" + d.mdn + "</firstName><lastName>" + d.mdn
                    + "</lastName><eligibleForExchange>true</eligibleForExchange></sncProfile>";
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d.profile), new StreamResult(w));
        return w.toString();
    }

    /** Removes the stored Exchange entries whose order the request's sncExchangeInfo names. */
    private boolean deleteExchange(Device d, String body) throws Exception {
        if (body.isEmpty() || d.profile == null) {
            return false;
        }
        String order = ((Element) parse(body).getElementsByTagName("sncExchangeInfo").item(0))
                .getAttribute("order");
        boolean found = false;
        NodeList nl = d.profile.getElementsByTagName("sncExchangeInfo");
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            Element x = (Element) nl.item(i);
            if (x.getAttribute("order").equals(order)) {
                x.getParentNode().removeChild(x);
                found = true;
            }
        }
        return found;
    }

    private static Element parse(String body) throws Fault {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new Fault(400, 400, "Malformed request: " + e.getMessage());
        }
    }

    /** A plain square PNG per provider and size, as the icon URLs of the provider list name. */
    private byte[] icon(String path) throws IOException {
        int size = path.contains("small") ? 32 : path.contains("medium") ? 48 : 64;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
