/*
 * Runtime permission helper: requestPermission asks for one permission and later runs a callback
 * once it is granted. It runs the callback at once when the permission is already granted or the
 * device is older than Android M.
 */
package com.jalbevio.dnotes;

import android.content.pm.PackageManager;
import android.os.Build;

import com.jalbevio.dnotes.utils.Logger;

import java.util.Random;

public abstract class BaseActivity extends ActivityHost {

	private final String TAG = BaseActivity.class.getSimpleName();

	private PermissionCallback callback;
	private int permissionRequestCode;

	public void requestPermission(String permission, PermissionCallback callback) {
		this.callback = callback;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			// Stores a random code from 1 to 100; a newer request replaces both the code and the
			// callback.
			permissionRequestCode = new Random().nextInt(100) + 1;
			requestPermissions(new String[]{permission}, permissionRequestCode);
		} else {
			this.callback.onPermissionGranted();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial runs nothing. An empty grantResults array, as when the request is cancelled,
		// throws and is caught below.
		try {
			if (requestCode == permissionRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callback.onPermissionGranted();
			}
		} catch (IndexOutOfBoundsException ignored) {
			Logger.error(TAG, "IndexOutOfBoundsException when checking if permission has been granted");
		}
	}

	/*
	 * Called when the permission passed to requestPermission() is granted
	 */
	public interface PermissionCallback {

		void onPermissionGranted();
	}

}
