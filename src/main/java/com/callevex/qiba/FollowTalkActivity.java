/*
 * Lets the user compose a post for the node whose id arrives in the launching intent, and sends it
 * as a multipart POST. A post holds up to 800 characters of text, one voice clip recorded through
 * AudioPlayRecoder and up to three pictures. The text, audio path and image paths are kept as a
 * draft in a CacheHelper stored in SnappyDB under one key. That draft is restored in onCreate and
 * written again after edits, image inserts, recording stops and destruction. A
 * BackgroundWorkerExecuter runs a repeating worker for the one-second recording clock and an image
 * worker that rescales picked pictures into the cache directory, and both post their view updates
 * to mHandler. A successful publish clears the draft, sets a result code and finishes.
 */
package com.callevex.qiba;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easyandroidanimations.library.FadeInAnimation;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.AudioPlayRecoder;
import com.callevex.qiba.utils.BackgroundWorkerExecuter;
import com.callevex.qiba.utils.BitmapUtil;
import com.callevex.qiba.utils.FileUtils;
import com.callevex.qiba.utils.LoveUtils;
import com.callevex.qiba.utils.MD5Util;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.SnappyUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.UploadImageView;
import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the callbacks of both worker kinds through onExecuteBackground, which posts every view
 * update to mHandler instead of touching views directly.
 */
@ContentView(R.layout.creatactivity)
public class FollowTalkActivity extends TitleBarActivity implements
        BackgroundWorkerExecuter.IWorkerDelegate {
    /**
     * Worker names double as the case labels in onExecuteBackground, so a worker's name selects
     * the branch that handles it.
     */
    private static final String WORKER_RECORD = "录音计时任务";
    private static final String WORKER_SCALE = "缩放任务";

    /**
     * 对象存储缓存的key
     */
    private static final String DRAFT_CACHE_KEY = "CACHE_DRAFT";

    /**
     * 文本编辑相关
     */
    private static final int MAX_WORDS = 800;

    @ViewInject(R.id.content)
    EditText mBodyEditText;

    @ViewInject(R.id.max_words)
    TextView mMaxWordsTipper;

    @ViewInject(R.id.words_counter)
    TextView mWordsCounter;

    /**
     * 录音相关
     */
    // 毫秒
    private static final int MIN_RECORD_TIME = 1000;
    /**
     * A clip is capped at 60000 ms; the timer branch stops recording once this much wall time has
     * passed since mRecordStartTime.
     */
    private static final int MAX_RECORD_TIME = 60 * 1000;

    // 上一次录音开始时间
    private long mRecordStartTime;
    /**
     * Created on the main thread along with the activity, so runnables posted to it from workers
     * run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Seconds shown on the clock; it is reset to 0 on start and stop and incremented after each
     * display, so the first tick shows 0.
     */
    private int mRecordPassedSecond;

    private AudioPlayRecoder mPlayRecorder;
    @ViewInject(R.id.btn_audio)
    View mRecordBtn;
    @ViewInject(R.id.record_layer)
    ViewGroup mAudioRecorder;
    @ViewInject(R.id.audio_play)
    AudioPlayView mAudioPlayer;
    @ViewInject(R.id.time_counter)
    TextView mTimeCounter;

    /**
     * True between showRecording and hideRecording; the timer worker keeps firing, but the clock
     * changes only while this is set.
     */
    private boolean mRecordStarted;
    /**
     * Created on the first recording and then kept, so only one repeating timer is ever added to
     * the executor.
     */
    private TimeCounterWorker mTimeCounterWorker;

    /**
     * 后台任务
     */
    private BackgroundWorkerExecuter mExecutor;

    /**
     * 数据存储
     */
    private CacheHelper mDatas;
    /**
     * Opened in onCreate and closed in onDestroy after the final save.
     */
    private DB mSnappy;

    private UserInfo mUserInfo;

    /**
     * 移调
     */
    private int mPitch = 0;

    // 用来标记是否尝试过登录 以免在没登录成功时产生死循环(不停弹出登录页面)
    private boolean mIsLoginFail = false;

    // 是否正在发表观点
    private boolean mPublishing;

    //当前正在上传的imageview
    private UploadImageView mCurrentImageView;

    /**
     * Node id from the NODE_ID intent extra, or 0 when it is absent; sent as node_id on publish.
     */
    private int mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and the @OnClick handler, and must run before initViews
        // touches any view.
        ViewUtils.inject(this);

        mDatas = new CacheHelper();
        mPlayRecorder = AudioPlayRecoder.getInstance(this);
        mExecutor = new BackgroundWorkerExecuter();
        mExecutor.start();
        mSnappy = SnappyUtils.Get(this);
        mId = getIntent().getIntExtra("NODE_ID",0);
        initViews();

    }

    private void initViews() {
        // 恢复数据
        try {
            // If no draft can be read, the exception is logged and mDatas stays the empty
            // CacheHelper made in onCreate.
            restoreAll();
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        mMaxWordsTipper.setText("" + MAX_WORDS);
        // 监听字数
        mBodyEditText.addTextChangedListener(new TextWatcher() {
            private int count = 0;
            private boolean done;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is measured on the trimmed text, so leading and trailing spaces do not
                // count toward the 800-character limit.
                String str = s.toString().trim();
                count = str.toCharArray().length;
                done = count > MAX_WORDS;
                if (done) {
                    // Replacing the text fires this watcher again with the shortened content,
                    // which then falls within the limit and updates the counter.
                    mBodyEditText.setText(s.subSequence(0, MAX_WORDS));
                    mBodyEditText.setSelection(MAX_WORDS);
                    Toast.makeText(getApplicationContext(), "内容不能超过" + MAX_WORDS
                            + "个字", Toast.LENGTH_SHORT).show();
                }

                mWordsCounter.setText("" + Math.min(count, MAX_WORDS));
                // count was just reassigned from the length, so the draft is saved only when the
                // trimmed length is even: a fifth character skips the save and a sixth saves.
                if ((count++) % 2 == 0)
                    saveAll();
            }
        });

        mBar.mMiddlebar.setText("扒一扒");
        showRightBar(true, "发布");
        showLeftBar(true);
        // Starts with the recording layer hidden and the recorder stopped; stopRecord also saves
        // the draft here.
        hideRecording();
    }

    /**
     * 恢复内容
     *
     * @throws SnappydbException
     */
    private void restoreAll() throws SnappydbException {
        // Replaces the empty CacheHelper from onCreate with the stored draft; a read failure
        // propagates to initViews as SnappydbException.
        mDatas = mSnappy.getObject(DRAFT_CACHE_KEY, CacheHelper.class);
        LogUtils.d(mDatas.toString());
        // 恢复编辑框
        String content = mDatas.content;
        // getDatas trims content before it is stored, so the stored length equals the trimmed
        // length the watcher would count.
        if (content != null && content.length() > 0) {
            mBodyEditText.setText(content);
            mBodyEditText.setSelection(content.length());
            mWordsCounter.setText("" + content.length());
        }

        // 恢复语音
        // Set before the images, because each image insert saves the draft with the player's path.
        LogUtils.e("[!] 恢复");
        mAudioPlayer.setAudioPath(mDatas.audio);

        // 恢复图片
        showUploadImages(mDatas.images);
    }

    /**
     * 数据缓存到本地
     */
    private void saveAll() {
        try {
            mSnappy.put(DRAFT_CACHE_KEY, getDatas());
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes mDatas from the current views and returns that same object, so callers and the
     * stored draft share one instance.
     */
    private CacheHelper getDatas() {
        mDatas.content = mBodyEditText.getText().toString().trim();
        mDatas.audio = mAudioPlayer.getAudioPath();

        // 图片
        mDatas.images = new ArrayList<HashMap<String, String>>();
        ArrayList<UploadImageView> all = getAllUploadImageView();
        for (UploadImageView v : all) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("id", "" + v.getId());
            m.put("path", v.getImagePath());
            mDatas.images.add(m);
        }

        return mDatas;
    }

    /**
     * 把图片浮现出来
     *
     * @param data
     */
    private void showUploadImages(ArrayList<HashMap<String, String>> data) {
        // Pairs stored entries with slots by position and stops at the shorter list, so at most
        // three images are restored; an entry with an empty path leaves its slot untouched.
        ArrayList<UploadImageView> images = getAllUploadImageView();
        for (int i = 0; i < Math.min(data.size(), images.size()); i++) {
            String path = data.get(i).get("path");
            if (!TextUtils.isEmpty(path)) {
                // insertUploadedImage works on mCurrentImageView, so it is pointed at the slot
                // before each insert.
                mCurrentImageView = images.get(i);
                mCurrentImageView.setVisibility(View.VISIBLE);
                insertUploadedImage(path);
            }
        }
    }

    private void insertUploadedImage(String path) {
        LogUtils.d("[!] 插入图片 " + path);
        hideLoading();
        mCurrentImageView.setImage(path);

        ArrayList<UploadImageView> images = getAllUploadImageView();
        int index = images.indexOf(mCurrentImageView);
        // Reveals the next slot so another picture can be added; after the third slot, index + 1
        // is 3 and nothing more is shown.
        if (images.size() > index + 1) {
            images.get(index + 1).setVisibility(View.VISIBLE);
        }

        // Stores the draft at once, so a picked image is restored if the activity is closed.
        saveAll();
    }

    /**
     * Looks the three slots up on each call, in the order btn_image0, btn_image1, btn_image2;
     * draft entries and restore positions depend on this order.
     */
    private ArrayList<UploadImageView> getAllUploadImageView() {
        ArrayList<UploadImageView> views = new ArrayList<UploadImageView>();
        views.add((UploadImageView) mContentView.findViewById(R.id.btn_image0));
        views.add((UploadImageView) mContentView.findViewById(R.id.btn_image1));
        views.add((UploadImageView) mContentView.findViewById(R.id.btn_image2));
        return views;
    }

    @Override
    public void onExecuteBackground(BackgroundWorkerExecuter.Worker worker) {
        switch (worker.getName()) {
            case WORKER_RECORD: // 录音计时任务
                // The worker ticks every second even when idle; nothing is posted unless a
                // recording is running.
                if (mRecordStarted) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // UI交互
                            mTimeCounter.setText(mRecordPassedSecond + "\"");
                            // The clock is displayed and then incremented, so it reads 0", 1", 2"
                            // and so on; when elapsed wall time reaches 60000 ms, the label is set
                            // to 60" and hideRecording stops and saves the clip.
                            mRecordPassedSecond++;

                            // 时间结束
                            if (System.currentTimeMillis() - mRecordStartTime >= MAX_RECORD_TIME) {
                                mTimeCounter.setText("60\"");
                                hideRecording();
                            }
                        }
                    });
                }
                break;

            case WORKER_SCALE:
                LogUtils.e("[+] 开始处理图片");
                final InputStream stream = ((ImageScaleWorker) worker).getStream();
                final Uri uri = ((ImageScaleWorker) worker).getUri();
                // The stream was opened in onActivityResult and is closed below once decoded,
                // whether or not decoding succeeded.
                if (stream == null) {
                    LogUtils.d("[-] 选图失败，这不可能啊！");
                    break;
                }
                LogUtils.d("[+] 得到图片：" + uri.getPath());
                Bitmap bitmap = BitmapUtil.readBitMapFromInputStream(
                        stream, null);
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The cache file is named by the MD5 of the URI path, so picking the same picture
                // again finds the existing file and reuses it without scaling it again.
                final String path = Settings.CachePath + "/"
                        + MD5Util.encode(uri.getPath()) + ".jpg";
                LogUtils.d("[+] path: " + path);
                // 测试是否已经缓存
                if (new File(path).exists()) {
                    // 已经处理过
                } else {
                    // An undecodable picture is reported only when no cache file exists; the break
                    // skips the insert, so the slot stays empty and the loading dialog is hidden.
                    if (bitmap == null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                hideLoading();
                                Toast.makeText(FollowTalkActivity.this, "图片读取失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    FileUtils.createDir(Settings.CachePath);
                    int originalWidth = bitmap.getWidth();
                    int originalHeight = bitmap.getHeight();

                    // Pictures up to 600 px wide and 2000 px high are stored as decoded; larger
                    // ones are scaled to fit both bounds while keeping the aspect ratio.
                    if (originalWidth > 600 || originalHeight > 2000) {
                        LogUtils.d("[+] 太大了，裁切");
                        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(
                                bitmap);
                        // scale is height over width, so a square picture (scale 1) takes the
                        // wide-image branch.
                        float scale = (float) originalHeight
                                / originalWidth;
                        int scaledWidth;
                        int scaledHeight;
                        if (scale > 1) {
                            // 长图,同时满足高度和宽度限制(按照最大高度查分)
                            LogUtils.d("[+] 是长图(高>宽)");
                            // Fits the height to 2000 first and then caps the width at 600. A
                            // 1000x4000 picture gives scale 4.0, width 2000/4 = 500 and height
                            // 500*4 = 2000. A 1200x3000 picture gives scale 2.5, width 800 capped
                            // to 600 and height 1500.
                            scaledWidth = (int) (2000.0f / scale);
                            scaledWidth = Math.min(600, scaledWidth);
                            scaledHeight = (int) (scaledWidth * scale);
                            // 利用jni对图片缩放
                            jniBitmapHolder
                                    .scaleBitmap(
                                            scaledWidth,
                                            scaledHeight,
                                            JniBitmapHolder.ScaleMethod.NearestNeighbour);
                            LogUtils.i("[!]原图width:" + originalWidth
                                    + " height:" + originalHeight);
                            LogUtils.i("[!]缩放比例:" + scale + " width:"
                                    + scaledWidth + " height:"
                                    + scaledHeight);
                        } else {
                            // 宽图
                            LogUtils.d("[+] 是宽图(高<宽)");
                            // Fits the width to 600 through the height. A 1200x600 picture gives
                            // scale 0.5, height 600*0.5 = 300 and width 300/0.5 = 600; a 1000x1000
                            // picture gives 600x600.
                            scaledHeight = (int) (600.0f * scale);
                            scaledHeight = Math.min(2000, scaledHeight);
                            scaledWidth = (int) (scaledHeight / scale);
                            jniBitmapHolder
                                    .scaleBitmap(
                                            scaledWidth,
                                            scaledHeight,
                                            JniBitmapHolder.ScaleMethod.NearestNeighbour);
                            LogUtils.i("[!]原图width:" + originalWidth
                                    + " height:" + originalHeight);
                            LogUtils.i("[!]缩放比例:" + scale + " width:"
                                    + scaledWidth + " height:"
                                    + scaledHeight);
                        }
                        // Replaces bitmap with the holder's scaled result, which is what gets
                        // stored below.
                        bitmap = jniBitmapHolder.getBitmapAndFree();
                    }
                    File file = new File(path);
                    BitmapUtil.storeImage(bitmap, file);
                    LogUtils.d("[!] 图片存至：" + path + "("
                            + file.length() / 1024 + ")");
                }
                // Runs on the main thread for both a new and an already cached file, and fills the
                // slot chosen when the picker was opened.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        insertUploadedImage(path);
                    }
                });
                break;
        }
    }

    /**
     * 显示录音UI
     */
    private void showRecording() {
        // Resets the clock and start time before starting the recorder; if startRecord fails, it
        // calls hideRecording, which clears them again.
        mRecordStarted = true;
        mRecordStartTime = System.currentTimeMillis();
        new FadeInAnimation(mAudioRecorder).animate();
        mRecordPassedSecond = 0;
        mTimeCounter.setText("");
        startRecord();

        // 记时任务
        if (mTimeCounterWorker == null) {
            // The worker is created once and then runs for the activity's whole life; later
            // recordings rely on the flag and counter reset above.
            mTimeCounterWorker = new TimeCounterWorker(this);
            mExecutor.addWorker(mTimeCounterWorker);
        }
    }

    /**
     * 取消录音，隐藏录音按钮
     */
    private void hideRecording() {
        // Serves cancel, the second tap on the record button, the 60 s limit and record errors;
        // each path ends in stopRecord, which saves the draft so the new audio path is kept.
        mAudioRecorder.setVisibility(View.GONE);
        mRecordStarted = false;
        mRecordPassedSecond = 0;
        stopRecord();
    }

    private void startRecord() {
        LogUtils.d("[+] 录音中");
        try {
            // The recorder is given mAudioPlayer, and getDatas later reads the clip path back from
            // that player.
            mPlayRecorder.startRecord(mPitch, mAudioPlayer);
        } catch (IOException e) {
            e.printStackTrace();
            // 报错处理
            Toast.makeText(this, "文件系统不可用，录音失败", Toast.LENGTH_SHORT).show();
            hideRecording();
        }
    }

    private void stopRecord() {
        mPlayRecorder.stopRecord();
        saveAll();
    }

    /**
     * 标题附加图标点击事件
     */
    @Override
    public void onTitleBarItemClicked(View v) {
        // Only the right title-bar item acts, and not while a publish request is in flight.
        if (v.equals(mBar.mRightbar)) {
            if (!mPublishing)
                publish();
        }
    }

    @OnClick(value = {R.id.btn_image0, R.id.btn_image1, R.id.btn_image2,
            R.id.btn_audio, R.id.record_layer})
    public void onClicked(View v) {
        LogUtils.d("[+] 上传图片");

        // mCurrentImageView can be set after the picker is launched because the result arrives
        // later, in onActivityResult.
        if (v instanceof UploadImageView) {
            showImageChooser();
            mCurrentImageView = (UploadImageView) v;
        }
        // The record button toggles, so a second tap stops the recording and keeps it.
        if (v.equals(mRecordBtn)) {
            LogUtils.d("[+] 录音开始");
            if (mRecordStarted)
                hideRecording();
            else {
                MobclickAgent.onEvent(getApplicationContext(), "add_sing");
                showRecording();
            }
        }
        // Tapping the recording layer itself also ends the recording.
        if (v.equals(mAudioRecorder)) {
            LogUtils.d("[+] 取消录音");
            hideRecording();
        }
    }

    /**
     * 显示图片选择框
     */
    private void showImageChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // onActivityResult does not check request code 1, so any OK result is treated as a picked
        // image.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            ContentResolver cr = this.getContentResolver();
            // The stream opened here is handed to the worker, which decodes and closes it; if the
            // URI cannot be opened, the pick is dropped without any message.
            Uri uri = data.getData();
            InputStream stream;
            try {
                stream = cr.openInputStream(uri);
            } catch (FileNotFoundException e) {
                return;
            }

            // 显示加载中...
            showLoading(5000);

            // 添加到后台任务，对图片进行裁剪
            ImageScaleWorker imageworker = new ImageScaleWorker(this, stream, uri);
            // The loading dialog shown above times out after 5000 ms; insertUploadedImage or the
            // failure toast hides it sooner.
            mExecutor.addWorker(imageworker);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查是否登录
        if (!Utils.checkLogin(getApplicationContext())) {
            // A first visit without login opens LoginActivity and sets the flag; if the user comes
            // back still logged out, the flag makes the activity finish instead of reopening the
            // login screen.
            if (mIsLoginFail) {
                mIsLoginFail = false;
                finish();
                return;
            } else {
                mIsLoginFail = true;
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else {
            mUserInfo = Utils.getLoginUser(getApplicationContext());
        }
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("FollowTalkActivity");
    }

    // 发布
    private void publish() {
        MobclickAgent.onEvent(getApplicationContext(), "detail_add_submit");
        mDatas = getDatas();
        String content = mDatas.content;
        String audio = mDatas.audio;
        // Uses the trimmed text from getDatas, so content of fewer than 5 characters after
        // trimming is refused before any request.
        if (content.length() < 5) {
            String reason = "没有质量的内容不能发布哟!（最少5字）";
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = LoveUtils.getCookiedParams(this);
            params.addBodyParameter("node_id", "" + mId);
            params.addBodyParameter("content", content);
            // Audio and each image are attached only when the file exists, so a draft that points
            // at deleted files still publishes.
            if (!TextUtils.isEmpty(audio)) {
                File mp3 = new File(audio);
                if (mp3.exists()) {
                    params.addBodyParameter("audio",
                            new File(audio));
                }
            }
            // j counts only attached images, so field names stay contiguous: if the second slot's
            // file is missing, the first and third go out as img[0] and img[1].
            int j = 0;
            for (HashMap<String, String> ite : mDatas.images) {
                File f = new File(ite.get("path"));

                if (f.exists()) {
                    params.addBodyParameter("img[" + (j++) + "]", f);
                }
            }

            // 显示弹出框
            showLoading(30000);
            // Set before sending, so onTitleBarItemClicked ignores repeated taps until a callback
            // clears it.
            mPublishing = true;
            // 发请求
            new HttpUtils().send(HttpRequest.HttpMethod.POST, WebApi.getPublishUrl(),
                    params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> arg0) {
                            LogUtils.d("[+] 发布成功，正在判断是否发送成功" + arg0.result);
                            boolean success = false;
                            try {
                                JSONObject j = new JSONObject(arg0.result);
                                // Success requires a JSON body whose status is above 0; a missing
                                // status, a status of 0 or less, or unparsable JSON all go to
                                // onFailure.
                                if (j.has("status") && j.getInt("status") > 0)
                                    success = true;
                            } catch (JSONException e) {
                            }
                            // resetAll clears the fields before finishing, so the save in
                            // onDestroy writes an empty draft instead of the posted content.
                            if (success) {
                                resetAll();
                                Toast.makeText(FollowTalkActivity.this, "发布成功！",
                                        Toast.LENGTH_SHORT).show();
                                finishAndPostMsg();
                                mPublishing = false;
                                hideLoading();
                            } else
                                onFailure(new HttpException("未知错误"), null);
                        }

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            // Also reached from onSuccess with a null message when the server
                            // rejects the post; the toast asks the user to check the login.
                            LogUtils.d("[-] 失败啦" + arg0.toString() + "/" + arg1);
                            Toast.makeText(FollowTalkActivity.this,
                                    "失败啦，再试试看(是否未登录？)", Toast.LENGTH_LONG).show();
                            hideLoading();
                            mPublishing = false;
                        }
                    });
        }
    }

    // 完成
    private void finishAndPostMsg() {
        // The caller receives MainActivity.RESULT_FOLLOW_CREATE_DONE as the result code.
        setResult(MainActivity.RESULT_FOLLOW_CREATE_DONE);
        finish();
    }

    // 清除所有数据
    private void resetAll() {
        mPublishing = false;
        // EditText
        mBodyEditText.setText("");
        // Recorder
        mAudioPlayer.clear();
        // CacheHelper
        mDatas.clear();
        // Image
        ArrayList<UploadImageView> images = getAllUploadImageView();
        for (int i = 0; i < images.size(); i++) {
            UploadImageView im = images.get(i);
            im.clear();
            // Leaves only the first image slot visible, as on a fresh form.
            im.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        }

        // SnappyDB
        try {
            // Deletes the stored draft, so none of the posted content is restored next time.
            mSnappy.del(DRAFT_CACHE_KEY);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("FollowTalkActivity");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.destory();
        // A recording still running is stopped, so the microphone is released and the clip kept.
        if (mRecordStarted)
            mPlayRecorder.stopRecord();
        mRecordStarted = true;
        // The draft is saved before SnappyUtils.Close, so the write goes through the open
        // database.
        saveAll();
        SnappyUtils.Close();
    }

    /**
     * 任务定义
     */

    private static class TimeCounterWorker extends
            BackgroundWorkerExecuter.Worker {

        private TimeCounterWorker(
                BackgroundWorkerExecuter.IWorkerDelegate delegate) {
            super(WORKER_RECORD, delegate);
            // Repeats every 1000 ms, and each run reaches onExecuteBackground under the
            // WORKER_RECORD name.
            setRepeatInterval(1000);
        }
    }

    /**
     * Carries one picked picture's open stream and URI from onActivityResult to the WORKER_SCALE
     * branch, which reads them through the getters.
     */
    private class ImageScaleWorker extends BackgroundWorkerExecuter.Worker {

        private InputStream mStream;
        private Uri mUri;

        private ImageScaleWorker(
                BackgroundWorkerExecuter.IWorkerDelegate delegate,
                InputStream stream, Uri uri) {
            super(WORKER_SCALE, delegate);
            mStream = stream;
            mUri = uri;
        }

        public InputStream getStream() {
            return mStream;
        }

        public Uri getUri() {
            return mUri;
        }
    }

    /**
     * 数据缓存
     */
    public static class CacheHelper {
        // 文本编辑框
        public String content;
        // 图片
        public ArrayList<HashMap<String, String>> images;
        // 音频路径
        public String audio;

        /**
         * 清空所有数据
         */
        public void clear() {
            // images must be non-null here; resetAll calls this only after publish has run
            // getDatas, which fills the list.
            images.clear();
            audio = "";
            content = "";
        }

        @Override
        public String toString() {
            // Used to log a restored draft; it iterates images, so it expects a non-null list.
            String ret = String.format("content : %s\naudio : %s\nimages :\n",
                    content, audio);

            for (HashMap<String, String> map : images) {
                ret += String.format("  {id : %s path : %s}\n", map.get("id"),
                        map.get("path"));
            }

            return ret;
        }
    }
}
