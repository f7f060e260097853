package androidx.lifecycle;

import android.net.Uri;
import android.provider.MediaStore;

public class F_2 {
	// The MediaStore Downloads collection, which DeviceUtils uses on API 29 and above.
	public static Uri f() {
		return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
	}
}
