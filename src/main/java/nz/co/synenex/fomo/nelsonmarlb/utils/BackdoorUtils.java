/*
 * Reads key=value lines from a text file in the external storage root into a map keyed by
 * lower-cased key, at most once per instance. loadBackdoorFile is synchronized and guarded by an
 * atomic flag, so later calls return at once even if the first load failed or the file was absent.
 * Lines without '=' are dropped, and keys and values are trimmed.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

@Singleton
public class BackdoorUtils {
	private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
	
	private Map<String, String> _settings = new HashMap<String, String>();
	private AtomicBoolean _isLoaded = new AtomicBoolean(false);
	
	@Inject
	public BackdoorUtils() {
	}
	
	public synchronized void loadBackdoorFile() {
		// The flag is set before reading, so a missing file or an I/O error is not retried on
		// later calls.
		if (_isLoaded.compareAndSet(false, true)) {
			try {
				File backdoorFile = new File(BACKDOOR_FILE_PATH);
				
				if (backdoorFile.exists()) {
					FileReader filereader = new FileReader(backdoorFile);
					
					BufferedReader br = new BufferedReader(filereader);
					
					try {
						String line = br.readLine();
						
						while(line != null) {
							String key = getKeyFromLineEntry(line);
							String value = getValueFromLineEntry(line);
							
							if (key != null && value != null) {
								// Lower-casing makes the key match regardless of case, and a
								// repeated key keeps the last value, e.g. 'Host=a' then 'host=b'
								// stores host mapped to b.
								_settings.put(key.toLowerCase(), value);
								DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
							}
							
							line = br.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						br.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getKeyFromLineEntry(String input) {
		String key = null;
		int delimeterIndex = input.indexOf("=");
		
		if (delimeterIndex > -1) {
			// Splits on the first '=', so 'a=b=c' gives key 'a' and value 'b=c'; the line '=x'
			// gives an empty key, which is still stored.
			key = input.substring(0, delimeterIndex).trim();
		}
		
		return key;
	}

	private String getValueFromLineEntry(String input) {
		String value = null;
		int delimeterIndex = input.indexOf("=");
		
		if (delimeterIndex > -1 && delimeterIndex < input.length()) {
			value = input.substring(delimeterIndex + 1).trim();
		}
		
		return value;
	}
}
