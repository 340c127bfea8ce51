/*
 * Fetches the viewer endpoint map from a configuration server, keeps it in memory and mirrors it
 * into a private SharedPreferences file, so a failed fetch can fall back to the stored copy.
 * getEndpoints fetches only while the in-memory map is empty. refreshEndpoints always sends the
 * request, parses the body with ConfigurationParser and passes the result to setEndpoints, which
 * replaces the in-memory map and rewrites the preferences file. getCachedEndpoints fills the
 * in-memory map from preferences only when it is empty.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
class ConfigurationService {
  private static final String CONFIGURATION_PREFERENCES = "ConfigurationPrefs";
  private static final String ROLE_PARAM = "role";
  private static final String ROLE_VALUE = "viewer";

  @Inject
  ConfigurationParser _configParser;
  @Inject
  SharedPreferencesFactory _sharedPreferencesFactory;
  @Inject
  HttpUtils _httpUtils;
  /**
   * Starts as an empty ConcurrentHashMap, but setEndpoints swaps in the parser's HashMap after a
   * fetch that changes it; an empty map is the signal for "not loaded yet".
   */
  private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

  @Inject
  public ConfigurationService() {
  }

  /**
   * When the fetch fails and preferences hold a stored copy, getCachedEndpoints has already loaded
   * that copy into _endpoints and the IOException is swallowed; it is rethrown only when both the
   * server and the cache yield nothing.
   */
  public synchronized Map<String, String> getEndpoints(final String url) throws IOException {
    if (_endpoints.isEmpty()) {
      try {
        refreshEndpoints(url);
      } catch (IOException ex) {
        if (getCachedEndpoints().isEmpty()) {
            throw ex;
        }
      }
    }
    return _endpoints;
  }

  public Map<String, String> getCachedEndpoints() {
    if (_endpoints.isEmpty()) {
      SharedPreferences prefs = _sharedPreferencesFactory
          .getSharedPreferences(CONFIGURATION_PREFERENCES, Context.MODE_PRIVATE);
      // The unchecked cast holds only while this file contains nothing but the putString entries
      // written by setEndpoints.
      Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
      if (endpoints != null && !endpoints.isEmpty()) {
        _endpoints.putAll(endpoints);
      }
    }
    return _endpoints;
  }

  public synchronized void refreshEndpoints(final String url) throws IOException {
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
    if (MainApplication.isPerformance()) {
        PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + url);
    }
    // open up a connection to the given url
    List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    // The request URL is the given url followed by /1? and the encoded role=viewer pair.
    queryParams.add(new NameValuePair(ROLE_PARAM, ROLE_VALUE));
    Request.Builder builder = _httpUtils.createRequestBuilder().url(
                url + "/1?" + _httpUtils.encodeUrlParameters(queryParams))
        .get();
    final Request request = builder.build();
    // execute() is synchronous, and the method holds the object lock for the whole round trip, so
    // concurrent getEndpoints or refreshEndpoints callers wait.
    final Response response = _httpUtils.getHttpClient().newCall(request).execute();
    final ResponseBody body = response.body();
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
    if (MainApplication.isPerformance()) {
        PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + url);
    }
    try {
      if (!response.isSuccessful()) {
        // A non-success status turns the response body into the exception message; the finally
        // block still closes the body.
        throw new IOException(body.string());
      }
      setEndpoints(_configParser.parseViewerRoles(body.byteStream()));
    } finally {
      if (body != null) {
        body.close();
      }
    }
  }

  private synchronized void setEndpoints(final Map<String, String> endpoints) {
    // An empty parse while _endpoints is still empty counts as equal and returns quietly. The
    // IllegalArgumentException fires only when an empty result would replace a non-empty map, and
    // because it is unchecked it escapes the IOException fallback in getEndpoints.
    if (endpoints != null && endpoints.equals(_endpoints)) {
      return;
    } else if (endpoints == null || endpoints.isEmpty()) {
      throw new IllegalArgumentException("Endpoints shouldn't be null");
    }
    _endpoints = endpoints;
    SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(CONFIGURATION_PREFERENCES,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Clearing first ensures keys absent from the new map do not linger in the stored copy;
    // apply() commits the edit asynchronously.
    editor.clear(); // Clearing the shared preferences out.
    for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue());
    }
    editor.apply();
  }
}
