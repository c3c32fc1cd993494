/*
 * Timer task that asks the node monitor to refresh its scan list at most once per two seconds.
 * With lastScanTime 100 in seconds, a run at second 101 does nothing and a run at 102 calls
 * updateScanList(false).
 */
package app.update;

import android.util.Log;

public class ScanUpdateTask implements WifiAdmin.ScanTask {
	public final WifiAdmin.NodeMonitor scanner;

	public ScanUpdateTask(WifiAdmin.NodeMonitor scanner) {
		this.scanner = scanner;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis() / 1000;
		if (now >= scanner.lastScanTime + 2) {
			Log.v("IRIS_DEBUG", "[iris] _timer_do_it: to update_scan_list(false), now=" + System.currentTimeMillis() / 1000);
			scanner.updateScanList(false);
		}
	}
}
