/*
 * Reports client events to a logging server as query parameters of a GET request to the configured
 * endpoint's logClientEvent path. The longer logClientEvent overload folds its detail fields and
 * an optional payload into one space-separated key=value data string, then delegates to the
 * shorter overload. The shorter one turns the error type into the description and hands off to
 * sendClientEventInBackground. The background executor then runs sendClientEvent, which adds
 * device, session, OS, version, app and account parameters, drops empty fields and sends the
 * request, only logging any failure. createLogBuilder offers a chained way to fill the longer
 * overload.
 */
package nz.co.synenex.fomo.nelsonmarlb.logging;

import android.os.Build;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The LoggingService sends client events to the logging server as GET parameters.
 */
@Singleton
public class LoggingService {

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService() {
    }
    
    /**
     * The description holds only the error type: jsonParse gives "errorType=jsonParse", while a
     * null type gives "" because getKeyValuePairsString drops null values.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data)
    {
        // A null event leaves code null, and sendClientEvent then omits the code parameter.
        String code = (event == null) ? null : event.toString();
        Map<String, String> desc = new HashMap<String, String>();
        desc.put("errorType", (errorType != null) ? errorType.toString() : null);
        String description = getKeyValuePairsString(desc);

        sendClientEventInBackground(entityId, code, description, data);
    }

    /**
     * Each detail becomes one key=value pair in data, and null details are dropped. For example,
     * articleId "a1" and message "m" with everything else null give "articleId=a1 message=m", in
     * whatever order the HashMap iterates.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, 
            String integratorId, String articleId, String responseSizeExpected, String responseSizeActual,
            String message, ClientEventUnderlyingReason reason, ClientEventPayload payload)
    {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        dataMap.put("underlayingReason", (reason == null) ? null : reason.toString());
        String data = getKeyValuePairsString(dataMap);
        // Payload pairs follow the detail pairs after one space, so both travel in the single data
        // parameter.
        if (payload != null) {
            String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
            data += " " + payloadString;
        }

        logClientEvent(entityId, event, errorType, data);
    }

    public LoggingServiceParameterBuilder createLogBuilder(){
        // Each call returns a new builder bound to this service, so builders hold no shared state.
        return new LoggingServiceParameterBuilder(this);
    }
    
    /** 
     * In order to avoid blocking the UI thread this method executes sendClientEvent asynchronously 
     * on the background executor.
     * 
     * @see #sendClientEvent(String, String, String, String)
     */    
    protected void sendClientEventInBackground(final String entityId, final String code, 
            final String description, final String data)
    {
        Runnable runner = new Runnable() {  
            public void run() {
                sendClientEvent(entityId, code, description, data);
            }
        };
        
        // The caller gets no result or error back; the outcome only shows up in the log.
        _backgroundExecutor.execute(runner);
    }
    

    /**
     * Do not call this method on the UI Thread. Instead use sendClientEventInBackground
     * @see #sendClientEventInBackground(String, String, String, String)
     */
    protected void sendClientEvent(String entityId, String code, String description, String data)
    {
        try {
        
            // A null or empty endpoint switches logging off, since the method returns before any
            // parameter is built or request is made.
            String endpoint = _settingsService.getLoggingEndpoint();
            if (Strings.isNullOrEmpty(endpoint))
            {
                return;
            }

            // The default parameters always come first. The four optional ones are appended only
            // when non-empty, so the server never receives a blank entityId, code, description or
            // data.
            List<NameValuePair> params = getDefaultQueryParams();
            if (! Strings.isNullOrEmpty(entityId)) {
                params.add(new NameValuePair("entityId", entityId));
            }
            if (! Strings.isNullOrEmpty(code)) {
                params.add(new NameValuePair("code", code));
            }
            if (! Strings.isNullOrEmpty(description)) {
                params.add(new NameValuePair("description", description));
            }
            if (! Strings.isNullOrEmpty(data)) {
                params.add(new NameValuePair("data", data));
            }

            // The trailing "?" lets the encoded parameters be appended directly as the query
            // string.
            String path = UriUtils.combinePathParts(endpoint, "/logClientEvent?");
            Request request = _httpUtils.createRequestBuilder().url(path + _httpUtils.encodeUrlParameters(params)).build();

            // execute blocks this thread until the server answers, which is why callers go through
            // sendClientEventInBackground.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();

            // A non-success status only produces a warning. The finally block closes the body even
            // if that logging throws, so the connection is released.
            try {
                if (!response.isSuccessful()) {
                    DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                }
            } finally {
                if (body != null) {
                    body.close();
                }
            }

        } catch (IOException e) {
            // Network errors are logged and swallowed, so a failing log call never throws into the
            // executor.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    protected List<NameValuePair> getDefaultQueryParams()
    {
        // A fresh mutable list is returned each time because sendClientEvent appends to it.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new NameValuePair("accountId", _settingsService.getProjectId()));

        return params;
    }

    /**
     * Joins the non-null entries as key=value with single spaces, in the map's iteration order.
     * For example, {a=1, b=null, c=3} gives "a=1 c=3", possibly in the other order for a HashMap.
     * Empty strings are kept, so "" gives "key=". An empty or all-null map gives "".
     */
    protected String getKeyValuePairsString(Map<String, String> map)
    {
        String result = "";
        final String sep = " ";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }

        // The separator is stripped only when at least one pair was written; on an empty result,
        // substring(0, -1) would throw.
        if (!Strings.isNullOrEmpty(result)) {
            // remove the trailing separator character
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Optional HTTP details attached to an event. getPropertiesMap feeds them to
     * getKeyValuePairsString, so unset fields are left out of the data string.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        public Map<String, String> getPropertiesMap()
        {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", httpStatusCode);
            prop.put("httpStatusString", httpStatusString);
            prop.put("message", message);
            prop.put("requestUrl", requestUrl);
            prop.put("entitlementTicket", entitlementTicket);
            return prop;
        }

    }

    /**
     * Each constant's string equals its name and toString returns it, so the description carries
     * exactly these spellings.
     */
    public enum ClientEventErrorType {
        xmlParse ("xmlParse"),
        jsonParse ("jsonParse"),
        entitlement ("entitlement"),
        unexpectedResponse ("unexpectedResponse"),
        failureResponse ("failureResponse"),
        missingData ("missingData"),
        extraction ("extraction");

        private String _type ;

        private ClientEventErrorType(String type) {
            _type = type;
        }

        @Override
        public String toString()
        {
            return _type;
        }
    }

    /**
     * toString gives the value sent as the code parameter.
     */
    public enum ClientEvent {
        ArticleDownloadError("ArticleDownloadError"),
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        ArticleUpdateError("ArticleUpdateError"),
        DynamicBannerDownloadError("DynamicBannerDownloadError"),
        DynamicBannerManifestError("DynamicBannerManifestError"),
        DynamicBannerParseError("DynamicBannerParseError"),
        DownloadError("DownloadError"),
        EntitlementError("EntitlementError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        UpdateError("UpdateError");

        private String _event ;

        private ClientEvent(String event) {
            _event = event;
        }

        @Override
        public String toString()
        {
            return _event;
        }
    }

    /**
     * toString gives the value placed in the data string under the underlayingReason key.
     */
    public enum ClientEventUnderlyingReason {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch ("MD5Mismatch"),
        ArticleSizeMismatch ("ArticleSizeMismatch"),
        ArticleDownloadFailed ("ArticleDownloadFailed"),
        CannotAddReceipt ("CannotAddReceipt"),
        PurchaseFailed ("PurchaseFailed"),
        CannotOpenPurchaseDialog ("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo ("MissingPurchaseInfo"),
        WrongUserSignedIn ("WrongUserSignedIn"),
        UserNotSignedIn ("UserNotSignedIn"),
        PublisherQuotaExceeded ("PublisherQuotaExceeded"),
        CannotContactStore ("CannotContactStore"),
        CannotLoadArticle ("CannotLoadArticle");

        private String _reason ;

        private ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }

        @Override
        public String toString()
        {
            return _reason;
        }
    }
}
