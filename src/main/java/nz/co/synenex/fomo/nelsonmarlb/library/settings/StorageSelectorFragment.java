/*
 * Shows a dialog listing storage locations as single-choice rows and records the tapped row as the
 * selected location. The list is read on the background executor and swapped into _locations on
 * the UI thread, after which the adapter redraws. That read runs once the activity is created and
 * again each time the storage-changed signal fires; the handler is added in onCreate. Tapping a
 * row stores a volume id and capacity in the storage utilities, both null for internal storage,
 * and closes the dialog. Rows whose location cannot be written are dimmed and disabled.
 */
package nz.co.synenex.fomo.nelsonmarlb.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocation;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public class StorageSelectorFragment extends DialogFragment
                                  implements AdapterView.OnItemClickListener {
	/**
	 * These are filled in by the application graph in the constructor, so they are set before any
	 * lifecycle callback runs.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;
	@Inject StorageUtils _storageUtils;
	/**
	 * Stays null until the first read finishes, which getCount treats as an empty list; it is only
	 * reassigned on the UI thread.
	 */
	private List<StorageLocation> _locations;

	/**
	 * Any storage change re-reads the locations, so an added or removed volume shows up while the
	 * dialog is open.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			refreshUi();
		}
	};

	public StorageSelectorFragment() {
		// Inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here rather than in onActivityCreated means a change that arrives before the
		// first refresh still triggers a read.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The initial load runs here because the refresh posts its result through
		// getActivity().runOnUiThread, which needs the activity.
		refreshUi();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because the dialog supplies its own container; the inflated root
		// is the list itself.
		ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
		listView.setAdapter(_storageAdapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_location_dialog_title);
		builder.setView(listView);
		AlertDialog dialog = builder.create();
		// Touching outside the dialog closes it without changing the selection.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
		// Internal storage is recorded as a null volume id. getView compares ids with
		// Objects.equal, so the internal row shows as checked only when its own getVolumeId also
		// returns null.
		if (location.isInternal()) {
			_storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
		} else {
		    _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}
		// This lets the dismissal go through even after the activity has saved its state, where
		// dismiss would throw.
		dismissAllowingStateLoss();
	}

	/**
	 * Reads the locations on the background executor, then replaces the list and notifies the
	 * adapter on the UI thread. If the fragment is detached by the time the read finishes, the
	 * result is discarded and no redraw is posted.
	 */
	private void refreshUi() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				final List<StorageLocation> locations = _storageUtils.getLocations();

				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The swap and notifyDataSetChanged happen together on the UI thread,
							// so the adapter never reads a list that changes partway through a
							// layout pass.
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Caches the three row views on the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}

	BaseAdapter _storageAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				// Passing the parent with attach set to false gives the row the list's layout
				// params without adding it twice.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.text1);
				viewHolder.sizeView = (TextView) convertView.findViewById(R.id.text2);
				viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			StorageLocation location = (StorageLocation) getItem(position);
			if (location.isInternal()) {
				viewHolder.titleView.setText(R.string.storage_location_internal);
			} else {
				// getReadableFileSize returns a number and a unit as first and second, and both
				// are filled into the title format.
				viewHolder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external),
				                                           _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
				                                           _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}

			// Writable locations show their free space at full opacity. Others show the removed
			// label at 40% opacity, and isEnabled returns false for them.
			if (location.canWrite()) {
				viewHolder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space),
				                                          _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
				                                          _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				convertView.setAlpha(1f);
			} else {
				viewHolder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
				convertView.setAlpha(0.4f);
			}

			// Both branches set the radio, because a recycled row would otherwise keep the checked
			// state of the location it showed before.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
			    viewHolder.radioButton.setChecked(true);
			} else {
			    viewHolder.radioButton.setChecked(false);
			}


			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return _locations.get(position);
		}

		@Override
		public int getCount() {
			return _locations == null ? 0 : _locations.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// A disabled row delivers no onItemClick, so an unwritable location can never be
			// chosen.
			return ((StorageLocation) getItem(position)).canWrite();
		}
	};
}
