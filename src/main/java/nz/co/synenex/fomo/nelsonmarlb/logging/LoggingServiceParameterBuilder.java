/*
 * Collects event fields through chained setters and, on send, writes them to the debug log and
 * passes them all to LoggingService's longer logClientEvent overload. Each builder is tied to the
 * service given at construction and validates nothing. Unset fields therefore reach the service as
 * null, except the message, which defaults to an empty string.
 */
package nz.co.synenex.fomo.nelsonmarlb.logging;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService.ClientEvent;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService.ClientEventErrorType;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService.ClientEventPayload;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder {

    private LoggingService _service;
    private String _entityId;
    private ClientEvent _event;
    private ClientEventErrorType _errorType;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * Because getKeyValuePairsString keeps empty strings, an unset message still appears as
     * "message=" in the data sent.
     */
    private String _message = "";
    private ClientEventUnderlyingReason _reason;
    private ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service){
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId) {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(ClientEvent event) {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType) {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message) {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

    /**
     * The whole builder state is debug-logged before dispatch. The request itself runs on the
     * service's background executor, so this returns without waiting, and each further call sends
     * another event with the current values.
     */
    public void send() {
        DpsLog.d(DpsLogCategory.LOGGING,
                "entityId: " + _entityId +
                " _event: " + _event +
                " _errorType: " + _errorType +
                " _integratorId: " + _integratorId +
                " _articleId: " + _articleId +
                " _responseSizeExpected: " + _responseSizeExpected +
                " _responseSizeActual: " + _responseSizeActual +
                "_message: " + _message +
                " _reason: " + _reason +
                " _payload: " + _payload);
        
        // The argument order must match the overload exactly: integratorId before articleId, then
        // the expected size before the actual size, all of them strings.
        _service.logClientEvent( _entityId,  _event,  _errorType,  _integratorId,  _articleId,  _responseSizeExpected, _responseSizeActual,  _message,  _reason,  _payload);
    }

}
