package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.File;
import java.util.Arrays;

import nz.co.synenex.fomo.nelsonmarlb.R;

/**
 * Browses the device storage one folder at a time, from the external storage root: a tap on a
 * folder opens it, ".." goes up. Fragment lifecycle callbacks are forwarded to the New Relic
 * application state monitor so it can track foreground and background transitions.
 */
@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {

    public Trace _nr_trace;

    private File _directory = Environment.getExternalStorageDirectory();
    private ArrayAdapter<String> _adapter;

    @Override
    public void _nr_setTrace(Trace trace)
    {
        _nr_trace = trace;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_sdcard_browser, container, false);
        _adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String name = _adapter.getItem(position);
                File file = "..".equals(name) ? _directory.getParentFile() : new File(_directory, name);
                // Files are listed with their size and are not opened.
                if (file != null && file.isDirectory())
                {
                    _directory = file;
                    showDirectory();
                }
            }
        });
        showDirectory();
        return listView;
    }

    /**
     * Lists ".." (except at the file system root), then the folders, ending in "/", and the files
     * with their size, in name order. An unreadable folder shows only "..".
     */
    private void showDirectory()
    {
        _adapter.clear();
        getActivity().setTitle(_directory.getAbsolutePath());
        if (_directory.getParentFile() != null)
        {
            _adapter.add("..");
        }
        File[] files = _directory.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    _adapter.add(file.getName() + "/");
                }
            }
            for (File file : files)
            {
                if (!file.isDirectory())
                {
                    _adapter.add(getString(R.string.test_storage_file, file.getName(), file.length()));
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reported after the superclass call so the fragment is started before the monitor counts
        // it.
        ApplicationStateMonitor.getInstance().activityStarted();

    }

    @Override
    public void onStop()
    {

        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
