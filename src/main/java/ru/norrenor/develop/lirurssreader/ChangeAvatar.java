/*
 * Shows the avatars available to the logged-in user as a list. onCreate reads the account cookie
 * values and journal address from the launching intent, builds a request URL and starts
 * MyAsyncTaskGetAvatar. The task shows a cancelable spinner, fetches JSON over HTTP with those
 * values as cookies, and parses each entry into an avatar. On the UI thread it sets up the shared
 * ImageLoader and fills the ListView through AvatarsAdapter. The static objects list holds the
 * latest result, and a new list replaces it on each run.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norrenor.develop.lirurssreader.adapters.AvatarsAdapter;
import ru.norrenor.develop.lirurssreader.objects.avatar;

/*
 * Предназначен для получения и отображения списка доступных пользователю аватаров
 *
 */
public class ChangeAvatar extends Activity {

	static ImageLoader imageLoader;	// загрузчик изображений
	/**
	 * Static, so it outlives the activity instance; doInBackground replaces it with a fresh list
	 * on each run.
	 */
	static ArrayList<avatar> objects;	// массив, содержащий данные аватаров

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.avalistviewlayout);

		Intent i = getIntent();

		String bbuserid = i.getStringExtra("bbuserid");
		String bbpassword = i.getStringExtra("bbpassword");
		String bbusername = i.getStringExtra("bbusername");
		String jurl = i.getStringExtra("jurl");

		String getUrl = StringHelper.ToNormalString(jurl) + "journal_proc.php?action=avatar_json&userid=" + bbuserid;

		if (!getUrl.contains("http://www"))
			getUrl = getUrl.replace("http://", "http://www.");

		if (getUrl.contains("liveinternet.ru")) {
			getUrl = getUrl.replace("http://", "https://");
		}

		// Argument order must match the params indexes read in doInBackground: 0 URL, 1 jurl, 2
		// user id, 3 password, 4 user name.
		new MyAsyncTaskGetAvatar(this).execute(getUrl, jurl, bbuserid, bbpassword, bbusername);
	}

	// AsyncTask для получения необходимых данных в фоновом потоке
	public static class MyAsyncTaskGetAvatar extends CustomAsyncTask<String, Void, ArrayList<avatar>> {

		private ProgressDialog mProgress;
		private int mCurrProgress;

		public MyAsyncTaskGetAvatar(ChangeAvatar activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onActivityDetached() {
			// скрываем прогресс
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onActivityAttached() {
			// показываем прогресс
			if (getStatus() == AsyncTask.Status.RUNNING) {
				showProgressDialog();
			}
		}

		private void showProgressDialog() {
			// Builds a new dialog on each call, because the dialog belongs to the activity that is
			// current at that moment.
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(mActivity.getString(R.string.get_avatar));
			mProgress.setCancelable(true);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling with interruption means AsyncTask calls onCancelled instead of
					// onPostExecute, so the list is not shown.
					MyAsyncTaskGetAvatar.this.cancel(true);
				}
			});
			mProgress.show();
			mProgress.setProgress(mCurrProgress);
		}

		// После получения данных отображаем их
		@Override
		protected void onPostExecute(ArrayList<avatar> s) {
			// A null activity means none is attached, so the result is dropped without touching
			// any views.
			if (mActivity != null) {
				mProgress.dismiss();
				if (s == null) {
					Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
					return;
				}

				// RGB_565 uses two bytes per pixel instead of four, and the weak memory cache lets
				// the garbage collector reclaim cached bitmaps.
				DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity)
						.defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).build();

				imageLoader = ImageLoader.getInstance();
				imageLoader.init(config);
				AvatarsAdapter mAdapter = new AvatarsAdapter(mActivity, imageLoader, s);

				// Получаем ListView для показа списка аватаров
				ListView listView = (ListView) mActivity.findViewById(R.id.listView);

				// Назначение адаптера списку
				listView.setAdapter(mAdapter);
			}
		}

		protected void onProgressUpdate(Integer... values) {
			mCurrProgress = values[0];
			if (mActivity != null) {
				mProgress.setProgress(mCurrProgress);
			}
		}

		// Метод, выполняющийся в фоновом потоке. Получаем данные.
		@Override
		protected ArrayList<avatar> doInBackground(String... params) {

			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();

				// Selects the client's "compatibility" cookie policy.
				httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");

				// URL
				String getUrl = params[0];
				String jurl = params[1];
				String bbuserid = params[2];
				String bbpassword = params[3];
				String bbusername = params[4];

				// Лираки хранят данные в json формате, что очень удобно
				String url = "https://www.liveinternet.ru/journal_proc.php?action=avatar_json&userid=" + bbuserid;

				HttpGet httpGet = new HttpGet(url);

				// Cookie
				String cookie = "chbx=guest; jurl=" + jurl + "; ucss=normal; bbuserid=" + bbuserid + "; bbpassword=" + bbpassword + "; bbusername="
						+ bbusername;
				httpGet.addHeader("Cookie", cookie);

				// Выполняем запрос
				HttpResponse httpResponse = httpClient.execute(httpGet);

				// Создаем массив для хранения данных аватаров
				objects = new ArrayList<avatar>();
				final String DEFAULT_CHARSET = "ISO-8859-1";
				// A response with no declared charset is decoded as ISO-8859-1.
				String charset = StringHelper.getContentCharSet(httpResponse.getEntity());
				if (charset == null) {
					charset = DEFAULT_CHARSET;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), charset));

				StringBuilder builder = new StringBuilder();
				// Lines are joined without separators, which JSON parsing does not need.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line);
				}

				String response = builder.toString();

				Log.d("MyLogs", response);

				// Парсим ответ из json формата в нормальный
				JSONObject json = new JSONObject(response);

				String id = null;
				String url_foto = null;
				Iterator<?> iter = json.keys();
				// Each top-level key maps to an object with "id" and "url"; optString gives "" for
				// a missing field. A value that is not an object makes getJSONObject throw, which
				// ends the loop.
				while (iter.hasNext()) {
					String keys = (String) iter.next();
					JSONObject jsonObject = json.getJSONObject(keys);
					id = jsonObject.optString("id");
					url_foto = jsonObject.optString("url");
					avatar avatar = new avatar(url_foto, id);
					objects.add(avatar);
				}

			} catch (ClientProtocolException e) {
				// Both network failures return null, which onPostExecute turns into the
				// load_failed toast.
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// After a JSON error, the avatars parsed so far are returned; if the request itself
			// fails, null is.
			return objects;
		}

	}

}
