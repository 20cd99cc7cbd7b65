/*
 * Fetches a list of recommended apps over HTTP and shows each one's name, slogan and icon in a
 * list; tapping a row opens that app's url and logs an analytics event. onCreate reads the type
 * extra, wires the views and calls loadApps. loadApps builds the query URL and runs a
 * RecommendLoadTask on the thread pool. The task makes the request on a worker thread and passes
 * the status code and body to onProgressUpdate on the UI thread. That method parses the JSON into
 * appList and posts one MSG_* code to ResultHandler, which switches between the list, waiting and
 * error layouts and refreshes the adapter. The shared loading flag is set while a task runs and
 * cleared after every outcome, and loadApps starts no request while it is set.
 */
package com.rentalia.yingyuword.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ImageLoader;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.ValueHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAppActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String EXTRA_TYPE = "type";
    /**
     * If the int extra equals this value, onCreate also reads the same extra as a string and
     * parses the type from it.
     */
    public static final int TYPE_STRING = 7;

    /**
     * These are the what codes posted to ResultHandler. MSG_EMPTY reveals the list without an
     * error, MSG_SUCCESS also refreshes the adapter, and MSG_ERROR swaps in the error layout.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_EMPTY = 3;

    /**
     * Compared both with the code returned by DeviceUtils.requestUrl and with the status field
     * inside the JSON body, and both must match.
     */
    private static final int HTTP_OK = 200;

    private static final String BASE_URL = "http://recommend-service.example/appRecommend/list.do?";
    private static final String PARAM_START_INDEX = "startIndex";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_TYPE = "type";

    private static final String KEY_STATUS = "status";
    private static final String KEY_DATA = "data";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_SLOGAN = "slogan";
    private static final String KEY_URL = "url";

    /**
     * Sent as the limit parameter, so each request asks for at most 50 entries.
     */
    private static final int PAGE_LIMIT = 50;

    private Button titleButton;
    private LinearLayout containerLayout;
    private ListView appListView;
    private LinearLayout waitingLayout;
    private LinearLayout errorLayout;
    private TextView retryButton;

    private AppListAdapter adapter;
    private ResultHandler resultHandler;
    /**
     * Volatile because doInBackground and onProgressUpdate write it on different threads, while
     * loadApps reads it on the UI thread.
     */
    private volatile boolean loading;
    /**
     * When true, a failed or empty response posts MSG_EMPTY, which keeps the rows already shown
     * instead of showing the error layout. Only MSG_ERROR resets it.
     */
    private boolean loadingMore;
    private boolean loadFailed;
    /**
     * Sent as startIndex. It is never changed from 0 except by the retry reset.
     */
    private int pageIndex;
    private int type;
    /**
     * Filled on the UI thread in onProgressUpdate and read by position in both the adapter and
     * onItemClick, so row positions and list indexes match.
     */
    private List<AppInfo> appList;
    private final String LOG_TAG = "kkdict_trade";

    public RecommendAppActivity() {
        // Created in the constructor so the adapter's getCount sees an empty list before the first
        // response arrives.
        appList = new LinkedList<AppInfo>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_app);

        // getIntExtra yields 1 when the extra is absent.
        type = getIntent().getIntExtra(EXTRA_TYPE, 1);
        // a string extra under the same key may carry the actual type instead of an int
        if(type == TYPE_STRING || getIntent().getStringExtra(EXTRA_TYPE) != null) {
            String tmp = getIntent().getStringExtra(EXTRA_TYPE);
            if(!TextUtils.isEmpty(tmp)) {
                // A non-numeric string makes Integer.valueOf throw NumberFormatException, so
                // onCreate fails. For example, "12" gives type 12.
                type = Integer.valueOf(tmp);
            }
        }
        resultHandler = new ResultHandler(this);

        titleButton = (Button) findViewById(R.id.button_title);
        containerLayout = (LinearLayout) findViewById(R.id.linear_container);
        appListView = (ListView) findViewById(R.id.list_app);
        waitingLayout = (LinearLayout) findViewById(R.id.linear_waiting);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        retryButton = (TextView) findViewById(R.id.button_retry);

        titleButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        adapter = new AppListAdapter(this);
        appListView.setAdapter(adapter);
        appListView.setOnItemClickListener(this);

        // The first request uses the field's initial value of 0 as the start index.
        loadApps(pageIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter before teardown so the list stops calling back into it.
        appListView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(titleButton)) {
            finish();
        } else if (v.equals(retryButton)) {
            // The waiting layout stays up until ResultHandler swaps layouts for the new result.
            waitingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            pageIndex = 0;
            loadApps(pageIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Position indexes appList directly because getView renders appList in order.
            AppInfo appInfo = appList.get(position);
            DeviceUtils.openUrl(this, appInfo.url);
            String eventName = "trade_item_click";
            String keyName = "app_name";
            String attrValue = appInfo.appName;
            AnalyticsHelper.logEventWithParam(this, eventName, keyName, attrValue);
        } else {
            Toast.makeText(this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private void loadApps(int pageIndex) {
        if (!loading) {
            Random random = new Random(System.currentTimeMillis());
            String url = BASE_URL + PARAM_START_INDEX + "=" + pageIndex + "&" + PARAM_LIMIT + "=" + PAGE_LIMIT + "&"
                    + PARAM_TYPE + "=" + this.type + "&r=" + random.nextInt();
            RecommendLoadTask loadTask = new RecommendLoadTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    private class RecommendLoadTask extends AsyncTask<Object, Object, Object> {
        private Context context;

        RecommendLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The flag is only set once the task starts on its worker thread.
            loading = true;
            String url = (String) params[0];
            long threadId = Thread.currentThread().getId();
            Log.i(LOG_TAG, "Thread: " + threadId + "  GET Url: " + url);
            ValueHolder<String> responseContent = new ValueHolder<String>(null);
            // requestUrl returns the status code and fills the holder with the response body,
            // which may stay null.
            int retCode = DeviceUtils.requestUrl(url, responseContent);
            Log.i(LOG_TAG, "Thread: " + threadId + "  RetCode: " + retCode + "  Response: " + responseContent.value);
            // Hands the code and body to onProgressUpdate, which runs on the UI thread, so all
            // parsing and appList changes happen there. The null return means onPostExecute has no
            // work.
            publishProgress(retCode, responseContent.value);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Integer retCode = (Integer) values[0];
            String responseContent = (String) values[1];
            // A non-200 code or an empty body goes straight to the failure branch at the end.
            if (retCode == HTTP_OK && !TextUtils.isEmpty(responseContent)) {
                try {
                    JSONObject appRecommendResult = new JSONObject(responseContent);
                    // A missing status or data key makes the getter throw a JSONException, which
                    // the catch below handles as a failure.
                    int resultCode = appRecommendResult.getInt(KEY_STATUS);
                    if (resultCode != HTTP_OK) {
                        if (loadingMore) {
                            resultHandler.sendEmptyMessage(MSG_EMPTY);
                        } else {
                            resultHandler.sendEmptyMessage(MSG_ERROR);
                        }
                        loading = false;
                        return;
                    }
                    JSONArray appRecommendArray = appRecommendResult.getJSONArray(KEY_DATA);
                    int itemCount = appRecommendArray.length();
                    // When loading more, an empty page just stops the spinner. On a first load, an
                    // empty page is an error. appList is cleared only once a non-empty first page
                    // arrives, so a failed first load keeps the old rows.
                    if (loadingMore) {
                        if (itemCount == 0) {
                            resultHandler.sendEmptyMessage(MSG_EMPTY);
                            loading = false;
                            return;
                        }
                    } else {
                        if (itemCount == 0) {
                            resultHandler.sendEmptyMessage(MSG_ERROR);
                            loading = false;
                            return;
                        } else {
                            appList.clear();
                        }
                    }
                    for (int i = 0; i < itemCount; i++) {
                        AppInfo appInfo = new AppInfo();
                        // A missing key in any item throws partway through the loop. Items added
                        // before that item stay in appList, but MSG_SUCCESS is not sent, so the
                        // adapter is not notified.
                        JSONObject appRecommendItem = (JSONObject) appRecommendArray.get(i);
                        appInfo.appName = appRecommendItem.getString(KEY_APP_NAME);
                        appInfo.iconUrl = appRecommendItem.getString(KEY_ICON_URL);
                        appInfo.slogan = appRecommendItem.getString(KEY_SLOGAN);
                        appInfo.url = appRecommendItem.getString(KEY_URL);
                        appList.add(appInfo);
                    }
                } catch (Exception e) {
                    StackTraceElement currentStackElement = new Throwable().getStackTrace()[0];
                    String where = currentStackElement.getFileName() + ":" + currentStackElement.getLineNumber();
                    String info = e.toString();
                    if (loadingMore) {
                        resultHandler.sendEmptyMessage(MSG_EMPTY);
                    } else {
                        resultHandler.sendEmptyMessage(MSG_ERROR);
                    }
                    loading = false;
                    return;
                }
                // Sent only after every item has been added. loading is cleared after posting, so
                // no new request can start before the result is queued.
                resultHandler.sendEmptyMessage(MSG_SUCCESS);
                loading = false;
            } else {
                if (loadingMore) {
                    resultHandler.sendEmptyMessage(MSG_EMPTY);
                } else {
                    resultHandler.sendEmptyMessage(MSG_ERROR);
                }
                loading = false;
            }
        }
    }

    /**
     * Reads appList directly instead of keeping its own copy. getItem and getItemId both return
     * the position itself.
     */
    private class AppListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private boolean loaded;

        public AppListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if its id matches the row layout's root id; otherwise
            // a fresh row is inflated without a parent.
            if (convertView == null || convertView.getId() != R.id.linear_row_item) {
                convertView = inflater.inflate(R.layout.view_item_trade_listview, null);
            }
            TextView appNameTextView = (TextView) convertView.findViewById(R.id.text_app_name);
            appNameTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
            ImageView appIconImage = (ImageView) convertView.findViewById(R.id.image_app_icon);
            TextView appExplanationText = (TextView) convertView.findViewById(R.id.text_app_explanation);
            AppInfo appInfo = appList.get(position);
            appNameTextView.setText(appInfo.appName);
            appExplanationText.setText(appInfo.slogan);
            // The app_default drawable is shown until the icon at iconUrl has loaded.
            ImageLoader.loadImageWithPlaceholder(context, appInfo.iconUrl, appIconImage, R.drawable.app_default);
            return convertView;
        }
    }

    /**
     * One entry of the data array. The fields are filled from the appName, iconUrl, slogan and url
     * keys.
     */
    public static class AppInfo {
        public String appName;
        public String iconUrl;
        public String slogan;
        public String url;
    }

    /**
     * Built in onCreate on the main thread, so handleMessage runs on the main looper and may touch
     * views.
     */
    private class ResultHandler extends Handler {
        private Context context;

        ResultHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_EMPTY:
                    containerLayout.setVisibility(View.VISIBLE);
                    waitingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    break;
                case MSG_SUCCESS:
                    containerLayout.setVisibility(View.VISIBLE);
                    waitingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    int count = appList.size();
                    int startPosition = pageIndex;
                    // Redraws the list from the current contents of appList.
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_ERROR:
                    // Resets the flags so the next retry is treated as a first load.
                    loadFailed = false;
                    loadingMore = false;
                    containerLayout.setVisibility(View.GONE);
                    waitingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Reached for any what value other than 0, 1 or 3.
                    DebugUtils.assertUnreachable();
            }
        }
    }

}
