/*
 * Button clicks on the UI thread create and drive one DpsDownloadTask at a time, held in _task,
 * and the task reports back through the IDpsDownloadTaskResponse callbacks. Every status update,
 * whether from a click or a callback, goes through showStatus, which posts it to the UI thread.
 * Starting again or destroying the fragment releases the previous task first. The dependencies are
 * injected in the constructor from the application graph, so they are set before any view exists.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTaskStatus;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.IDpsDownloadTaskResponse;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Runs one download task of the download manager on a URL typed in: start, pause, resume and
 * cancel it, and watch its status and progress. The file goes to the app's cache, under
 * TestDownloads, and is deleted before each start so it is fetched again.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse, View.OnClickListener {

    @Inject ThreadUtils _threadUtils;
    @Inject DpsDownloadManager _downloadManager;

    private EditText _urlText;
    private TextView _statusText;
    private ProgressBar _progressBar;
    /**
     * Stays null until the first start with a valid URL; until then pause, resume and cancel
     * clicks are ignored.
     */
    private DpsDownloadTask _task;

    public TestDpsDownloadTaskFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_download_task, container, false);
        _urlText = (EditText) view.findViewById(R.id.test_download_url);
        _statusText = (TextView) view.findViewById(R.id.test_download_status);
        _progressBar = (ProgressBar) view.findViewById(R.id.test_download_progress);
        view.findViewById(R.id.test_download_start).setOnClickListener(this);
        view.findViewById(R.id.test_download_pause).setOnClickListener(this);
        view.findViewById(R.id.test_download_resume).setOnClickListener(this);
        view.findViewById(R.id.test_download_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task from a successful start exists to release here, so the download does not
        // outlive the fragment.
        if (_task != null) {
            _task.release();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.test_download_start) {
            startDownload();
        } else if (_task != null) {
            if (id == R.id.test_download_pause) {
                _task.pause();
            } else if (id == R.id.test_download_resume) {
                _task.resume();
            } else if (id == R.id.test_download_cancel) {
                _task.cancel();
            }
            // The status is read right after the call, so it shows what the task reports at once;
            // later changes arrive through the callbacks.
            showStatus(_task.getStatus().toString(), null);
        }
    }

    private void startDownload() {
        URL from;
        try {
            from = new URL(_urlText.getText().toString().trim());
        } catch (MalformedURLException e) {
            showStatus(getString(R.string.test_download_bad_url), null);
            return;
        }
        if (_task != null) {
            _task.release();
        }

        // The last path segment names the file, so "/files/a.pdf" gives a.pdf; a path ending in
        // "/" or an empty path gives an empty name, and "download" is used instead.
        String name = new File(from.getPath()).getName();
        if (name.isEmpty()) {
            name = "download";
        }
        File directory = new File(getActivity().getCacheDir(), "TestDownloads");
        File to = new File(directory, name);
        File temp = new File(directory, name + ".tmp");
        // The result of delete is ignored, so a file or directory that does not exist yet is not
        // an error.
        to.delete();

        // Passing this as the response makes the callbacks below report on this task.
        _task = _downloadManager.createDownload(from, temp, to, null, null, null, null, false, this);
        _task.start();
        showStatus(_task.getStatus().toString(), 0);
    }

    /**
     * Shows the status on the UI thread; a null progress leaves the bar as it is.
     */
    private void showStatus(final String status, final Integer progress) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null status view means onCreateView has not run yet; both views are set
                // together there, so this check also covers the progress bar.
                if (_statusText != null) {
                    _statusText.setText(status);
                    if (progress != null) {
                        _progressBar.setProgress(progress);
                    }
                }
            }
        });
    }

    @Override
    public void onTaskStarted(DpsDownloadTask task) {
        showStatus(task.getStatus().toString(), 0);
    }

    /**
     * Worked example: 250000 of 1000000 bytes gives 250000 * 100 / 1000000 = 25. The product is
     * computed as a long before the cast, so large files do not overflow before the division.
     */
    @Override
    public void onTaskProgress(DpsDownloadTask task, long currentBytes, long totalBytes) {
        // An unknown total (-1) shows the bytes without moving the bar.
        Integer progress = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : null;
        // Callbacks come on the download thread, where the fragment may already be detached, so
        // the strings come from the application.
        showStatus(MainApplication.getAppContext().getString(R.string.test_download_progress, task.getStatus().toString(), currentBytes, totalBytes), progress);
    }

    @Override
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable cause) {
        // On success the bar goes to 100 and the final file's path and length in bytes are shown.
        // Any other outcome leaves the bar where it stopped and shows the status, followed by the
        // cause's message when there is one.
        if (status == DpsDownloadTaskStatus.SUCCEEDED) {
            showStatus(MainApplication.getAppContext().getString(R.string.test_download_done, status.toString(), task.getDownloadToFile().getAbsolutePath(), task.getDownloadToFile().length()), 100);
        } else {
            showStatus(cause != null ? status + ": " + cause.getMessage() : status.toString(), null);
        }
    }
}
