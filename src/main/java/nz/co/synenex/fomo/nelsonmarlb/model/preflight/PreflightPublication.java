/*
 * Holds one publication listed under an account and is serialized by hand into MasterAccount's
 * publications column. Construction and deserialization both end in init, which injects
 * dependencies from the application graph, creates the logo-changed signal and builds the
 * logo-check task. refreshLogo runs that task on the network executor, one run at a time. The task
 * reads the redirect target of the delivery endpoint's logo address and passes it to setLogo,
 * which fires the signal only on a change. getEdsPublication loads the matching unversioned
 * Publication reference once per instance, or creates and persists one.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
    private static final long serialVersionUID = 1L;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    NetworkExecutor _netExecutor;

    /**
     * Static and set by static injection; init calls createSignal on it, so that injection must
     * happen before any instance is built or deserialized.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    SettingsService _settingsService;

    @Inject
    HttpUtils _httpUtils;

    private String _id;
    private String _title;
    private String _name;
    private String _href;
    private String _logoUrl;
    private String _logoEdgeAuthToken;
    /**
     * Not serialized; init makes a new signal, so listeners added before serialization are not
     * carried over.
     */
    private SignalFactory.SignalImpl<String> _logoChanged = null;
    private ArrayList<String> _permissions = null;
    /**
     * Becomes true once a logo check has finished, whether it succeeded or failed.
     */
    private AtomicBoolean _isRecent = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    /**
     * Guard used by refreshLogo so that only one logo check is queued or running at a time.
     */
    private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
    private UnversionedReference<Publication> _edsPublication = null;
    private Runnable _updateLogoUrlRunnable = null;

    public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
        _id = id;
        _title = title;
        _name = name;

        if (href != null) {
            _href = href;
        } else {
            // For example, id "abc" with no href gives "/publication/abc".
            _href = "/publication/" + id;
        }

        _permissions = permissions;
        // Must come before the next line, because _settingsService is null until init injects it.
        init();

        // For example, "/publication/abc" becomes "/publication/abc?deviceSegment=" followed by
        // the segment name.
        _href = _href + "?deviceSegment=" + _settingsService.getSegmentName();
    }

    private void init() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _logoChanged = _signalFactory.createSignal();
        // These assignments matter after readObject: deserialization does not run a Serializable
        // class's field initializers, so without them the flags would be null.
        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isLogoUrlUpdating = new AtomicBoolean(false);

        _updateLogoUrlRunnable = new Runnable() {
            @Override
            public void run() {
                Response resp = null;
                try {
                    Request request = _httpUtils.createRequestBuilder()
                            .url(_settingsService.getDeliveryEndpoint() + "/publication/" + _id + "/logo")
                            .build();

                    // Builds a client copy with redirects turned off, so the 3xx response and its
                    // Location header reach this code instead of being followed.
                    resp = _httpUtils.getHttpClient().newBuilder()
                            .followRedirects(false)
                            .build()
                            .newCall(request)
                            .execute();

                    // A response that is not a redirect leaves the current logo unchanged.
                    if (resp.isRedirect()) {
                        String fullUrl = resp.header("Location");
                        // Keeps the part before the last '?' (or the whole address when it has
                        // no query) as the logo URL and takes edgeAuthToken from the query. A
                        // redirect without a Location header is ignored.
                        if (fullUrl != null) {
                            int queryStart = fullUrl.lastIndexOf("?");
                            String logoUrl = queryStart < 0 ? fullUrl : fullUrl.substring(0, queryStart);
                            // If Location ends in "logo.png?edgeAuthToken=t1&v=2", the URL keeps
                            // the part up to "logo.png" and the token is "t1". With no such
                            // parameter the token is null.
                            String logoEdgeAuthToken = HttpUrl.parse(fullUrl).queryParameter("edgeAuthToken");
                            setLogo(logoUrl, logoEdgeAuthToken);
                        }
                    }
                } catch (IOException e) {
                    // On an IOException the logo is left as it was and the failure is only logged
                    // at debug level.
                    DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
                } finally {
                    // Closing the body releases the connection.
                    if (resp != null && resp.body() != null) {
                        resp.body().close();
                    }
                    // Runs on success and on every failure, so a later refreshLogo can schedule
                    // again.
                    _isLogoUrlUpdating.set(false);
                    _isRecent.set(true);
                }
            }
        };
    }

    /**
     * Writes a version long followed by seven fields in a fixed order that readObject must match.
     * Injected services, the signal, the flags and the EDS reference are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeObject(_id);
        out.writeObject(_title);
        out.writeObject(_name);
        out.writeObject(_href);
        out.writeObject(_permissions);
        out.writeObject(_logoUrl);
        out.writeObject(_logoEdgeAuthToken);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The stored version is read and discarded.
        in.readLong();
        _id = (String) in.readObject();
        _title = (String) in.readObject();
        _name = (String) in.readObject();
        _href = (String) in.readObject();
        _permissions = (ArrayList<String>) in.readObject();

        // older serialized forms may lack the logo fields
        try {
            // Any failure is swallowed. Both fields may stay null, or the URL may be set while the
            // token stays null.
            _logoUrl = (String) in.readObject();
            _logoEdgeAuthToken = (String) in.readObject();
        } catch (Exception ignore) {}

        // Rebuilds the injection, the signal, the flags and the logo task after the fields are
        // read.
        init();
    }

    @Override
    public int compareTo(PreflightPublication another) {
        return _title.compareToIgnoreCase(another._title);
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getLogoUrl() {
        return _logoUrl;
    }

    public void setLogo(String url, String edgeAuthToken) {
        // A change in either value fires the signal, which always carries the URL; through
        // MasterAccount's handler this clears the account's persisted flag.
        if(!Objects.equals(_logoUrl, url) || !Objects.equals(_logoEdgeAuthToken, edgeAuthToken)) {
            _logoUrl = url;
            _logoEdgeAuthToken = edgeAuthToken;
            _logoChanged.dispatch(_logoUrl);
        }
    }

    public String getLogoEdgeAuthToken() {
        return _logoEdgeAuthToken;
    }

    public ArrayList<String> getPermissions() {
        return _permissions;
    }

    public Signal<String> getLogoChangedSignal() {
        return _logoChanged;
    }

    public boolean isRecent() {
        return _isRecent.get();
    }

    public UnversionedReference<Publication> getEdsPublication() {
        // Locking the flag object makes concurrent callers wait while the first one loads.
        // compareAndSet lets only that first caller do the lookup, even if the lookup fails.
        synchronized (_hasLoadedEdsPublication) {
            if(_hasLoadedEdsPublication.compareAndSet(false, true)) {
                // For example, id "abc" is looked up as "urn:abc".
                String projectId = "urn:" + _id;
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        _edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(projectId);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }

                // Reached when no row was found or the query threw: a Publication is built from
                // the id and the href (which includes the segment query), persisted in the
                // background, and its reference kept.
                if (_edsPublication == null) {
                    Publication publication = _entityFactory.createPublication(_id, _href);
                    publication.backgroundPersist();
                    _edsPublication = publication.getPublication();
                }
            }
        }

        return _edsPublication;
    }

    public void refreshLogo() {
        // A call made while a check is queued or running is dropped, not queued.
        if (_isLogoUrlUpdating.compareAndSet(false, true)) {
            _netExecutor.execute(_updateLogoUrlRunnable);
        }
    }
}
