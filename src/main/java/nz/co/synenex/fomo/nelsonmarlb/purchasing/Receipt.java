/*
 * Parses a purchase record, given as JSON text plus its signature, into public final fields, and
 * can turn it back into a small JSON object holding the raw text and signature. The constructor
 * reads each field from the Jackson tree and maps the numeric purchase state through the nested
 * State enum, whose fromInt rejects codes it does not know. toString wraps the original text
 * unchanged rather than re-serialising the parsed fields, so the signed text is passed on exactly
 * as it was received.
 */
package nz.co.synenex.fomo.nelsonmarlb.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

public class Receipt {

    public final String productId;
    public final String purchaseToken;
    public final String originalJson;
    public final String orderId;
    public final String packageName;
    public final Date purchaseTime;
    public final State purchaseState;
    public final String payload;
    public final String signature;
    public final Product.Type type;

    /**
     * Throws IOException only when the text is not valid JSON; an unknown purchaseState code
     * throws IllegalArgumentException from State.fromInt instead.
     */
    public Receipt(String jsonPurchaseData, String signature) throws IOException {
        originalJson = jsonPurchaseData;
        this.signature = signature;

        ObjectMapper obj = new ObjectMapper();
        JsonNode data = obj.readTree(this.originalJson);
        // path returns a missing node for an absent key, so absent or non-text fields become null
        // here rather than throwing.
        this.productId = data.path("productId").textValue();
        this.purchaseToken = data.path("purchaseToken").textValue();
        this.orderId = data.path("orderId").textValue();
        this.packageName = data.path("packageName").textValue();
        // A missing purchaseTime reads as 0, giving a Date at the epoch rather than an error.
        this.purchaseTime = new Date(data.path("purchaseTime").longValue());
        // A missing state reads as 0 and maps to PURCHASED; a value such as 5 matches no constant
        // and aborts construction.
        this.purchaseState = State.fromInt(data.path("purchaseState").intValue());
        this.payload = data.path("developerPayload").textValue();
        // The type is fixed to SINGLE whatever the JSON contains.
        this.type = Product.Type.SINGLE;
    }

    public enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        State(int state) {
            this._state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Scans every constant for a matching code, for example 2 returns REFUNDED.
         */
        public static State fromInt(int value) {
            for (State state : State.values()) {
                if (state.toInt() == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode obj = mapper.createObjectNode();
        // The original JSON is stored as an escaped string value, not as a nested object.
        obj.put("signedData", this.originalJson);
        obj.put("signature", this.signature);

        return obj.toString();
    }

}
