/*
 * Finds or creates a device identifier string and keeps copies of it in files so that later calls
 * return the same value. getOnlyId is the main lookup: it checks the Downloads folders, then the
 * MediaStore index, direct reads and the app's private root directory, and only then takes the
 * Settings ANDROID_ID, which it writes back to Downloads and MediaStore. getUniqueId and
 * changeCurrentId work only on the private copy under getRootDir. I/O errors are swallowed
 * throughout, so callers get null, an empty string or a fallback value instead of an exception.
 */
package io.flutter.plugins;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DeviceUtils {
	/**
	 * One name is shared by the private copy, the Downloads copies and the MediaStore DISPLAY_NAME
	 * lookups, so changing it leaves every earlier saved copy unfound.
	 */
	static final String idFileName = "id_store.txt";
	
	/**
	 * Replaces only the private copy with 12 random letters. Downloads and MediaStore copies are
	 * left as they are, so getOnlyId can still return an older value that it finds there first.
	 */
	public static String changeCurrentId(Context context) {
		String randomString = getRandomString(12);
		saveIdToFile(randomString,new File(getRootDir(context),idFileName));
		return randomString;
	}
	
	private static String generateDeviceId() {
		// The result is "A", then two random letters, then the local time as year, month, day,
		// hour, minute, second and milliseconds, with no separators.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssS");
		String formattedDate = formatter.format(System.currentTimeMillis());
		String randomString = getRandomString(2);
		return "A" + randomString + formattedDate;
		
	}
	
	public static String getAndroidId(Context context) {
		String id = null;
		// Any exception here sends the call to getUniqueId, which calls back into this method when
		// its file is empty. A null from the lookup is returned as it is.
		try {
			id = Settings.Secure.getString(context.getContentResolver(),
										   Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			id = getUniqueId(context);
		}
		return id;
	}
	
	private static File getDownloadsDirectory(Context context) {
		// From Android 10 the app-specific external Downloads folder is used. Below that, the
		// shared public one is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Для Android 10 и выше
			return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		} else {
			// Для Android 9 и ниже
			return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		}
	}
	
	/**
	 * Any Throwable, including a missing file, yields an empty string, which getUniqueId treats as
	 * no stored ID.
	 */
	private static String getFileContent(File src) {
		try (FileInputStream in = new FileInputStream(src)) {
			byte[] data = new byte[512];
			int count = 0;
			while (true) {
				int readRes = in.read(data);
				if (readRes > 0) {
					count += readRes;
				} else {
					return new String(data, 0, count);
				}
			}
		} catch (Throwable ex) {
			return "";
		}
	}
	
	/**
	 * The order matters: copies on external storage win over the private copy and over ANDROID_ID.
	 * An empty string is not null, so an empty file returned by readFileFromDownloads also ends
	 * the chain.
	 */
	public static String getOnlyId(Context context) {
		try {
			// Первым делом проверяем существование файла
			String content = tryFindExistingFile(context);
			
			// Если файла нет, читаем из Downloads (с обработкой для API 29+)
			if (content == null) {
				content = readFileFromDownloads(context);
			}
			
			// Если все еще ничего не нашли, берём Android ID и сохраняем его
			if (content == null) {
				// This is reached only when every file lookup returned null. Saving to Downloads
				// lets the next call find the value in its first step.
				content = getAndroidId(context);
				if (content != null) {
					saveIdToDownLoadFile(context, content);
				}
			}
			
			return content;
			
		} catch (Exception ex) {
			// В случае ошибки пытаемся получить ID напрямую
			return getUniqueId(context);
		}
	}
	
	/**
	 * Each of the end characters is drawn on its own from the 52 ASCII letters. An end of zero or
	 * less gives an empty string.
	 */
	public static String getRandomString(
		int end
	) {
		Random random = new Random();
		StringBuffer buffer = new StringBuffer();
		
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < end; i++) {
			// randomLimitedInt - это переменная, в которой будет храниться Случайное число
			// полученное от генератора чисел Random, чтобы это число было только в
			// диапазоне допустимых для рандомной строки.
			int randomLimitedInt = random.nextInt(chars.length());
			// append - это функция, которая записывает следом полученную строку
			// в StringBuffer
			// chars.charAt - это функция, которая выбирает символ в строке char,
			// по номеру.
			buffer.append(chars.charAt(randomLimitedInt));
		}
		return buffer.toString();
	}
	
	private static File getRootDir(Context context) {
		// From API 33 the private copy lives in the app data directory, and below that in the
		// cache directory. The system may clear the cache directory, after which getUniqueId
		// rebuilds the copy from ANDROID_ID.
		if (Build.VERSION.SDK_INT >= 33) {
			return context.getDataDir();
		} else {
			return context.getCacheDir();
		}
	}
	
	public static String getUniqueId(Context context) {
		File file = new File(getRootDir(context), idFileName);
		String content = "";
		try {
			// getFileContent catches its own failures and returns an empty string. So the empty
			// check in the finally block is what triggers the ANDROID_ID fallback.
			content = getFileContent(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Placed in finally so an unreadable or empty file is replaced by the Android ID, when
			// there is one, and written back for the next call.
			if (TextUtils.isEmpty(content)) {
				content = getAndroidId(context);
				if (content != null) {
					saveIdToFile(content, file);
				}
			}
		}
		return content;
	}
	
	/**
	 * Lines are joined without separators, so a file holding "ab" and "cd" on two lines reads as
	 * "abcd".
	 */
	private static String readFileContent(File file) throws IOException {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		}
		return content.toString();
	}
	
	/**
	 * The first non-null result wins. The result is null only when no source has the file.
	 */
	public static String readFileFromDownloads(Context context) {
		// 1. Пытаемся прочитать через MediaStore
		String result = readFromMediaStore(context);
		if (result != null) {
			return result;
		}
		
		// 2. Пытаемся прочитать напрямую
		result = tryDirectFileAccess(context);
		if (result != null) {
			return result;
		}
		
		// 3. Пытаемся прочитать из приватной директории приложения
		result = tryReadFromPrivateStorage(context);
		if (result != null) {
			return result;
		}
		
		return null;
	}
	
	/**
	 * On Android 10 and later, the query matches by display name in the Downloads collection.
	 * Below that, it searches all external files by name and by a path containing the Downloads
	 * folder name. Only the first matching row is read, and any failure returns null.
	 */
	private static String readFromMediaStore(Context context) {
		ContentResolver resolver = context.getContentResolver();
		
		Uri queryUri;
		String selection;
		String[] selectionArgs;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Для Android 10+ (API 29+)
			queryUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Downloads.DISPLAY_NAME + "=?";
			selectionArgs = new String[]{idFileName};
		} else {
			// Для Android 9- (API < 29)
			queryUri = MediaStore.Files.getContentUri("external");
			selection = MediaStore.Downloads.DISPLAY_NAME + "=? AND " +
				MediaStore.Downloads.DATA + " LIKE ?";
			selectionArgs = new String[]{
				idFileName,
				"%" + Environment.DIRECTORY_DOWNLOADS + "%"
			};
		}
		
		String[] projection = {
			MediaStore.Downloads._ID,
			MediaStore.Downloads.DATA
		};
		
		try (Cursor cursor = resolver.query(
			queryUri, projection, selection, selectionArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				Uri fileUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					long id = cursor.getLong(cursor.getColumnIndexOrThrow(
						MediaStore.Downloads._ID));
					fileUri = ContentUris.withAppendedId(queryUri, id);
				} else {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(
						MediaStore.Downloads.DATA));
					fileUri = Uri.fromFile(new File(path));
					
				}
				
				return readTextFromUri(resolver, fileUri);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Lines are joined with "\n" and the result is trimmed, so "id\n" comes back as "id". Unlike
	 * readFileContent, line breaks inside the text are kept.
	 */
	private static String readTextFromUri(ContentResolver resolver, Uri uri)
		throws IOException {
		StringBuilder content = new StringBuilder();
		try (InputStream inputStream = resolver.openInputStream(uri);
			 BufferedReader reader = new BufferedReader(
				 new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
		}
		return content.toString().trim();
	}
	
	private static void registerFileInMediaStore(Context context, File file) {
		// On Android 10 and later, a Downloads row with no content is inserted only when
		// readFromMediaStore finds none. On every version, the path is then passed to the media
		// scanner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && readFromMediaStore(context) == null) {
			// Создание записи в MediaStore для Android 10+, если её ещё нет
			ContentValues values = new ContentValues();
			values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
			values.put(MediaStore.Downloads.RELATIVE_PATH,
					   Environment.DIRECTORY_DOWNLOADS);
			
			ContentResolver resolver = context.getContentResolver();
			resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
		}
		MediaScannerConnection.scanFile(context,
										new String[]{file.getAbsolutePath()},
										null,
										null);
	}
	
	/**
	 * Writes the ID bytes in the platform default charset, has the scanner index the file, then
	 * inserts a second copy through MediaStore. An IOException while opening or writing skips both
	 * indexing steps.
	 */
	private static void saveIdToDownLoadFile(Context context, String id) {
		File downloadsDir = getDownloadsDirectory(context);
		File file = new File(downloadsDir, idFileName);
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(id.getBytes());
			MediaScannerConnection.scanFile(context,
											new String[]{file.getAbsolutePath()},
											null,
											null);
			writeToMediaStore(context, id, file);
		} catch (IOException e) {
		}
	}
	
	private static void saveIdToFile(String id, File file) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileOutputStream truncates the file, so it holds only the new ID. An IOException is
			// printed and not passed to the caller.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(id.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the Downloads copy with line breaks removed, or null when the file is absent or
	 * unreadable. An empty file gives "", which ends the search in readFileFromDownloads.
	 */
	private static String tryDirectFileAccess(Context context) {
		File downloadsDir = getDownloadsDirectory(context);
		File file = new File(downloadsDir, idFileName);
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file);
				 BufferedReader reader = new BufferedReader(
					 new InputStreamReader(fis))) {
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					content.append(line);
				}
				return content.toString();
			} catch (IOException e) {
			}
		}
		return null;
	}
	
	/**
	 * The shared Downloads folder is checked first on every version. An existing but empty file is
	 * skipped instead of returned. On a hit, the file is registered with MediaStore before
	 * returning.
	 */
	private static String tryFindExistingFile(Context context) {
		List<File> possibleDirs = new ArrayList<>();
		possibleDirs.add(Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS));
		
		// Для Android 10+ также проверяем приватную директорию
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			possibleDirs.add(context.getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS));
		}
		
		for (File dir : possibleDirs) {
			File file = new File(dir, idFileName);
			if (file.exists()) {
				try {
					String content = readFileContent(file);
					if (content != null && !content.isEmpty()) {
						// Обновляем MediaStore, чтобы файл стал видимым
						registerFileInMediaStore(context, file);
						return content;
					}
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Never falls back or writes. A missing file gives null, and an unreadable or empty one gives
	 * "".
	 */
	private static String tryReadFromPrivateStorage(Context context) {
		File file = new File(getRootDir(context), idFileName);
		if (file.exists()) {
			return getFileContent(file);
		}
		return null;
	}
	
	/**
	 * Android 10 and later place the row by relative path; older versions place it by the absolute
	 * path of the file already written. Every exception is ignored, and no check is made for an
	 * existing row with the same name.
	 */
	private static void writeToMediaStore(Context context, String id, File file) {
		try {
			ContentResolver resolver = context.getContentResolver();
			
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			} else {
				uri = MediaStore.Files.getContentUri("external");
			}
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.Downloads.DISPLAY_NAME, idFileName);
			values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.Downloads.RELATIVE_PATH,
						   Environment.DIRECTORY_DOWNLOADS);
			} else {
				values.put(MediaStore.Downloads.DATA, file.getAbsolutePath());
			}
			
			Uri fileUri = resolver.insert(uri, values);
			if (fileUri != null) {
				try (OutputStream os = resolver.openOutputStream(fileUri)) {
					if (os != null) {
						os.write(id.getBytes());
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
