// Stand-in for the signing service shared by the app's servers: issues and checks the signed access
// tickets, entitlement tickets, edge auth tokens and user tokens (HMAC-SHA256 with the key in the stand-in
// server's data folder). A ticket is "name=value;..." text; a token is that text Base64url encoded, a dot
// and its signature. Every ticket and token carries an "expires" time in milliseconds.
package nz.co.synenex.fomo.nelsonmarlb.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Signer {

    static final String KEY_ID = "standin-1";

    private final byte[] _key;

    Signer(byte[] key) {
        _key = key;
    }

    /** Ticket text for the fields, valid for the given time. */
    String ticket(Map<String, String> fields, long durationMillis) {
        Map<String, String> all = new LinkedHashMap<String, String>(fields);
        all.put("expires", Long.toString(System.currentTimeMillis() + durationMillis));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : all.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
        }
        return sb.toString();
    }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ticket's fields when the signature is ours and the ticket has not expired, else null. */
    Map<String, String> readTicket(String ticket, String signature, String keyId) {
        if (ticket == null || signature == null || !KEY_ID.equals(keyId)
                || !MessageDigest.isEqual(sign(ticket).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String part : ticket.split(";")) {
            int equals = part.indexOf('=');
            if (equals < 0) {
                return null;
            }
            fields.put(decode(part.substring(0, equals)), decode(part.substring(equals + 1)));
        }
        try {
            return Long.parseLong(fields.get("expires")) > System.currentTimeMillis() ? fields : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String token(Map<String, String> fields, long durationMillis) {
        String body = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ticket(fields, durationMillis).getBytes(StandardCharsets.UTF_8));
        return body + "." + sign(body);
    }

    /** The token's fields when it is ours, unexpired and of the given kind, else null. */
    Map<String, String> readToken(String token, String kind) {
        if (token == null) {
            return null;
        }
        int dot = token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String body = token.substring(0, dot);
        if (!MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        String ticket;
        try {
            ticket = new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Map<String, String> fields = readTicket(ticket, sign(ticket), KEY_ID);
        return fields != null && kind.equals(fields.get("kind")) ? fields : null;
    }

    static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                fields.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return fields;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return "";
        }
    }
}
