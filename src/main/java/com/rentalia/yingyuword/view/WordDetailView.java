/*
 * Shows one dictionary word as a scrolling detail page. A caller passes the basic entry to
 * setBasicWordInfo and the English–Chinese entry to setEngCnWordInfo, and each call rebuilds its
 * own part of the inflated layout. The basic entry fills the headword, two pronunciation labels
 * and two-column rows parsed from its simple shiyi text. The English–Chinese entry becomes one
 * CiXingView per EngCnCiXing, and each holds numbered JieShiView rows with sample pairs. Tapping a
 * pronunciation label plays its URL, after a yes/no dialog when on mobile data without permission.
 * The stored basic entry also supplies the word highlighted in samples.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.dictdb.DictQuery;
import com.rentalia.yingyuword.entity.EngCnCiXing;
import com.rentalia.yingyuword.entity.EngCnDictInfo;
import com.rentalia.yingyuword.entity.EngCnJieShi;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single word detail layout.
 * Includes basic info, eng_cn info, audios.
 *
 */
public class WordDetailView extends LinearLayout {

    private Context mContext;
    private Resources mResources;
    /**
     * Horizontal inset in pixels, read once from word_detail_padding and reused for the side
     * margins of rows, dividers, index labels and text padding.
     */
    private int mPadding;

    @BindView(R.id.content_scrollview)
    public NestedScrollView mScrollView;
    @BindView(R.id.word_detail_text_id)
    public TextView mWordText;
    @BindView(R.id.word_en_voice_text)
    public TextView mEnVoiceText;
    @BindView(R.id.word_us_voice_text)
    public TextView mUsVoiceText;
    @BindView(R.id.word_detail_simple_shiyi_line_id)
    public LinearLayout mLineSimpleShiyi;
    @BindView(R.id.word_detail_eng_cn_line_id)
    public LinearLayout mLineEngCnView;

    private int mTextColorDark;
    private int mTextColorGray;

    /**
     * Created on the first play and reused after that; each new play stops the current clip first.
     */
    private AudioPlayer mVoicePlayer;

    /**
     * Last entry accepted by setBasicWordInfo, null until then. Both click handlers read their
     * URLs from it, and JieShiView reads mWord from it to highlight samples.
     */
    private DictQuery.DictWord mBasicWordInfo;

    /**
     * Non-null while the child fields are bound and null after a detach, which is the signal
     * onAttachedToWindow uses to bind again.
     */
    private Unbinder mUnbinder;

    public WordDetailView(Context context) {
        super(context);
        init(context);
        // Made in code, the view gets no onFinishInflate, so it binds here.
        mUnbinder = ButterKnife.bind(this);
    }

    /**
     * XML path: inflation happens in init, and binding waits for onFinishInflate, which runs once
     * the framework has finished inflating this view.
     */
    public WordDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates word_detail_layout with this view as parent, so its children become this
     * LinearLayout's own children and the bound IDs can be found under it. It also caches the
     * colors and padding used by every view built in code.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.word_detail_layout, this);
        mContext = context;

        mResources = getResources();
        mTextColorDark = mResources.getColor(R.color.color_text_4c4c4c);
        mTextColorGray = mResources.getColor(R.color.color_text_999999);
        mPadding = mResources.getDimensionPixelSize(R.dimen.word_detail_padding);
    }

    /**
     * Binds only after super has finished, because the child views must exist before the bound
     * fields can be filled.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUnbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach unbinds the child views, so a view attached again binds them again.
        if (mUnbinder == null) {
            mUnbinder = ButterKnife.bind(this);
        }
    }

    /**
     * Unbinds the child fields, then stops and releases the player so audio does not keep playing
     * for a view that is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        releaseVoice();
    }

    /**
     * A null entry or an empty word trips a debug assertion and returns, leaving whatever was
     * shown before. Otherwise the page scrolls to the top so a new word starts at its headword.
     */
    public void setBasicWordInfo(DictQuery.DictWord wordInfo) {
        if (wordInfo == null || TextUtils.isEmpty(wordInfo.mWord)) {
            DebugUtils.assertUnreachable();
            return;
        }
        // scroll to top
        mScrollView.scrollTo(0, 0);
        showBasicWordInfo(wordInfo);
    }

    /**
     * Precondition: engCnDictInfo must be non-null, because showEngCnInfo reads its mShiyi field
     * directly.
     */
    public void setEngCnWordInfo(EngCnDictInfo engCnDictInfo) {
        showEngCnInfo(engCnDictInfo);
    }

    private void showBasicWordInfo(DictQuery.DictWord wordInfo) {
        // Stored before anything is drawn so the click handlers and sample highlighting see the
        // current entry.
        mBasicWordInfo = wordInfo;
        mWordText.setText(wordInfo.mWord);
        showVoiceButtons(wordInfo);
        showSimpleShiyi(wordInfo.mShiyiSimple);
    }

    /**
     * A label is shown only when its text field is non-empty and is not the literal string "null".
     * The speaker icon and clickability depend on a separate URL field, so a label can show text
     * yet not play. An empty English label is GONE, while an empty US label is INVISIBLE and so
     * keeps its space.
     */
    private void showVoiceButtons(DictQuery.DictWord wordInfo) {
        if (TextUtils.isEmpty(wordInfo.mExplain)
                || "null".equalsIgnoreCase(wordInfo.mExplain)) {
            mEnVoiceText.setVisibility(View.GONE);
        } else {
            String voiceE = String.format(mResources.getString(R.string.voice_english),
                    wordInfo.mExplain);
            mEnVoiceText.setText(voiceE);
            // With no URL, icon, padding and click are all turned off, so a reused view does not
            // keep the icon from an earlier word.
            if (TextUtils.isEmpty(wordInfo.mExt)) {
                mEnVoiceText.setCompoundDrawablePadding(0);
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mEnVoiceText.setClickable(false);
            } else {
                // A 5dp gap between the speaker icon and the text.
                mEnVoiceText.setCompoundDrawablePadding((int)DeviceUtils.dpToPx(mContext, 5.0f));
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mEnVoiceText.setClickable(true);
            }
            mEnVoiceText.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(wordInfo.mExample)
                || "null".equalsIgnoreCase(wordInfo.mExample)) {
            mUsVoiceText.setVisibility(View.INVISIBLE);
        } else {
            String voiceU = String.format(mResources.getString(R.string.voice_usa),
                    wordInfo.mExample);
            mUsVoiceText.setText(voiceU);
            if (TextUtils.isEmpty(wordInfo.mDetailText)) {
                mUsVoiceText.setCompoundDrawablePadding(0);
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mUsVoiceText.setClickable(false);
            } else {
                mUsVoiceText.setCompoundDrawablePadding((int)DeviceUtils.dpToPx(mContext, 5.0f));
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mUsVoiceText.setClickable(true);
            }
            mUsVoiceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns when there is no URL, which matches the label being made non-clickable. Otherwise it
     * either asks first or plays at once.
     */
    @OnClick(R.id.word_en_voice_text)
    public void onClickVoiceE() {
        if (TextUtils.isEmpty(mBasicWordInfo.mExt)) {
            return;
        }
        if (shouldConfirmMobileData()) {
            confirmMobileDataPlay(mBasicWordInfo.mExt);
        } else {
            playVoice(mBasicWordInfo.mExt);
        }
    }

    @OnClick(R.id.word_us_voice_text)
    public void onClickVoiceU() {
        if (TextUtils.isEmpty(mBasicWordInfo.mDetailText)) {
            return;
        }
        if (shouldConfirmMobileData()) {
            confirmMobileDataPlay(mBasicWordInfo.mDetailText);
        } else {
            playVoice(mBasicWordInfo.mDetailText);
        }
    }

    /**
     * True only on a mobile connection when mobile playback has not yet been allowed in
     * SettingStore.
     */
    private boolean shouldConfirmMobileData() {
        return NetworkUtils.isMobile(mContext)
                && !SettingStore.isMobileAllow(mContext);
    }

    /**
     * Only the OK listener is set here. It saves the permission, so later taps skip the dialog,
     * then plays the URL and dismisses the dialog.
     */
    private void confirmMobileDataPlay(final String playUrl) {
        final DictAlertDialog dialog = new DictAlertDialog(mContext);
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingStore.setMobileAllow(mContext, true);
                playVoice(playUrl);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 简版释义
     */
    private void showSimpleShiyi(String simpleShiyi) {
        // Null text returns early and leaves the old rows in place. Any other text clears the rows
        // and adds one SimpleShiyiView per parsed pair, so an empty list leaves the section empty.
        final List<String[]> shiyiList = parseSimpleShiyi(simpleShiyi);
        if (shiyiList == null) {
            return;
        }
        mLineSimpleShiyi.removeAllViews();
        for (String[] strings : shiyiList) {
            SimpleShiyiView sv = new SimpleShiyiView(mContext);
            sv.bind(strings);
            mLineSimpleShiyi.addView(sv);
        }
    }

    /**
     * Splits the text on "\n" and each line on "\t", keeping only lines with exactly two fields.
     * Example: "n.\tcat\nbad\n\trun" gives [["n.","cat"],["","run"]]. The line "bad" has one field
     * and is dropped. An empty string gives an empty list.
     */
    private List<String[]> parseSimpleShiyi(String shiyi) {
        if (shiyi == null) {
            return null;
        }
        List<String[]> shiyiList = new ArrayList<>();
        String[] lines = shiyi.split("\n");
        for (String line : lines) {
            String[] strings = line.split("\t");
            if (strings.length == 2) { // ignore wrong data
                shiyiList.add(strings);
            }
        }
        return shiyiList;
    }

    private void showEngCnInfo(EngCnDictInfo engCnInfo) {
        addCiXingViews(mLineEngCnView, engCnInfo.mShiyi);
    }

    /**
     * A null list keeps the old views. Otherwise the layout is cleared and one CiXingView is added
     * per element, and the element's index chooses its letter label.
     */
    private void addCiXingViews(LinearLayout layout, List<EngCnCiXing> ciXingList) {
        if (ciXingList == null) {
            return;
        }
        layout.removeAllViews();
        final int size = ciXingList.size();
        for (int i = 0; i < size; i++) {
            CiXingView ciXingView = new CiXingView(mContext);
            ciXingView.bindCiXing(ciXingList.get(i), i);
            layout.addView(ciXingView);
        }
    }

    /**
     * A 1px full-width line inset by mPadding on both sides, placed at the top of each CiXingView.
     */
    private ImageView createDividerView() {
        ImageView divider = new ImageView(mContext);
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(mPadding, 0, mPadding, 0);
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.color.gray_line);
        return divider;
    }

    /**
     * Maps an index to a capital letter and wraps after Z: 0 gives "A", 25 gives "Z", and 27
     * becomes 27 % 26 = 1, which gives "B".
     */
    private String indexLetter(int index) {
        String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (index > 25) {
            index = index % 26;
        }
        return LETTERS.substring(index, index + 1);
    }

    /**
     * getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
     * it twice.
     */
    private TextView createTextView() {
        TextView textView = new TextView(mContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mResources.getDimension(R.dimen.text_size_19sp));
        textView.setTextColor(mTextColorDark);
        return textView;
    }

    private TextView createSmallTextView(String text) {
        TextView textView = new TextView(mContext);
        // Color is a fixed opaque ARGB constant rather than a color resource.
        textView.setTextColor(0xFF7DA4EF);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.text_size_15sp));
        textView.setText(text);
        return textView;
    }

    /**
     * Horizontal row with a left margin of mPadding and 10dp of top padding; CiXingView uses it as
     * its header row.
     */
    private LinearLayout createRowLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(mPadding, 0, 0, 0);
        layout.setPadding(0, ToastUtils.dpToPx(mContext, 10), 0, 0);
        layout.setLayoutParams(lp);
        return layout;
    }

    private TextView createCenterTextView() {
        TextView textView = new TextView(mContext);
        textView.setTextColor(mTextColorDark);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.text_size_14sp));
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(lp);
        return textView;
    }

    /**
     * Holds the letter label: 19sp text, a 7dp gap to its right and 2dp of top padding to line it
     * up with the smaller text beside it.
     */
    private TextView createIndexTextView() {
        TextView textView = new TextView(mContext);
        textView.setTextColor(mTextColorDark);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.text_size_19sp));
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, ToastUtils.dpToPx(mContext, 7), 0);
        textView.setPadding(0, ToastUtils.dpToPx(mContext, 2), 0, 0);
        textView.setLayoutParams(lp);
        return textView;
    }

    /**
     * Sits half a padding to the right of its neighbor and is centered vertically in the row.
     */
    private TextView createPosTextView() {
        TextView textView = new TextView(mContext);
        textView.setTextColor(mTextColorDark);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.text_size_14sp));
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(mPadding / 2, 0, 0, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(lp);
        return textView;
    }

    /**
     * Searches case-insensitively for the first match only and colors that range red. Example:
     * text "Cat sat" with highlight "cat" gives start 0, so the span covers 0 to 3. With no match,
     * the text is set without a span. If text or highlight is empty, it returns without touching
     * the view.
     */
    public void highlightText(TextView view, CharSequence text, String highlight) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(highlight)) {
            return;
        }
        SpannableString sp = new SpannableString(text);
        int color = mContext.getResources().getColor(R.color.color_text_word_detail_red);
        int start = text.toString().toLowerCase().indexOf(highlight.toLowerCase(), 0);
        if (start >= 0) {
            sp.setSpan(new ForegroundColorSpan(color), start,
                    start + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(sp);
    }

    /**
     * Stops any clip that is playing before the new one starts.
     */
    private void playVoice(String url) {
        if (mVoicePlayer == null) {
            mVoicePlayer = new AudioPlayer(mContext);
        } else {
            stopVoice();
        }
        // When stream caching is on in the settings and the cache is ready, the URL is replaced by
        // the cache's proxy URL, so playback goes through AudioCache.
        if (SettingStore.isAudioStreamCache(mContext) && AudioCache.getInstance(mContext).isInitialized()) {
            url = AudioCache.getInstance(mContext).getProxyUrl(url);
        }
        mVoicePlayer.play(url);
    }

    private void stopVoice() {
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
        }
    }

    private void releaseVoice() {
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
            mVoicePlayer.release();
        }
    }

    /**
     * One simple shiyi row: an optional left label and the right text, with mPadding side margins
     * and a 5dp top margin.
     */
    private class SimpleShiyiView extends LinearLayout {
        TextView mLeftText, mRightText;

        public SimpleShiyiView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL); // left + right
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(mPadding, (int) DeviceUtils.dpToPx(mContext, 5.0f), mPadding, 0);
            this.setLayoutParams(lp);
            mLeftText = createLeftText();
            mRightText = createRightText();
            addView(mLeftText);
            addView(mRightText);
        }

        /**
         * Right padding of mPadding separates it from the right text; its bottom padding comes
         * from the simple_shiyi margin dimension.
         */
        private TextView createLeftText() {
            TextView textView = new TextView(mContext);
            textView.setTextColor(mTextColorDark);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimensionPixelSize(R.dimen.text_size_14sp));
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(lp);
            int topMargin = mResources.
                    getDimensionPixelSize(R.dimen.word_detail_simple_shiyi_margin_top);
            textView.setPadding(0, 0, mPadding, topMargin);
            return textView;
        }

        private TextView createRightText() {
            TextView textView = new TextView(mContext);
            textView.setTextColor(mTextColorDark);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimensionPixelSize(R.dimen.text_size_14sp));
            // Line spacing multiplier of 1.4 for right text that wraps onto several lines.
            textView.setLineSpacing(0, 1.4f);
            return textView;
        }

        /**
         * An array that is not a pair trips a debug assertion and hides the whole row. An empty
         * first field hides the left label, so the right text starts at the row's edge.
         */
        public void bind(String[] shiyi) {
            if (shiyi == null || shiyi.length != 2) {
                DebugUtils.assertUnreachable();
                this.setVisibility(View.GONE);
                return;
            }
            if (TextUtils.isEmpty(shiyi[0])) {
                mLeftText.setText("");
                mLeftText.setVisibility(View.GONE);
            } else {
                mLeftText.setText(shiyi[0]);
                mLeftText.setVisibility(View.VISIBLE);
            }
            mRightText.setText(shiyi[1]);
            mRightText.setVisibility(View.VISIBLE);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A vertical block: a divider, then a header row with the letter, the name and the looked-up
     * name, then one JieShiView per meaning. It has 15dp of bottom padding.
     */
    private class CiXingView extends LinearLayout {

        TextView mIndexView;
        TextView mCiXingView;
        TextView mTranslationView;

        LinearLayout mHeaderLayout;

        List<JieShiView> mJieShiViews;

        public CiXingView(Context context) {
            super(context);
            this.setOrientation(VERTICAL);
            this.setPadding(0, 0, 0, ToastUtils.dpToPx(mContext, 15));

            addView(createDividerView());

            mHeaderLayout = createRowLayout();
            mIndexView = createIndexTextView();
            mIndexView.setTypeface(null, Typeface.ITALIC);
            mCiXingView = createCenterTextView();
            mTranslationView = createPosTextView();
            mHeaderLayout.addView(mIndexView);
            mHeaderLayout.addView(mCiXingView);
            mHeaderLayout.addView(mTranslationView);
            addView(mHeaderLayout);

            mJieShiViews = new ArrayList<>();
        }

        /**
         * Ignores a null entry or an empty meaning list and leaves the block as built. An empty
         * name hides the header. Otherwise the name is split on "&", each part is resolved through
         * DeviceUtils.getStringResId, and the parts are joined again with "&". Example: "n&v"
         * gives "X&Y&", and the trailing "&" is then cut off.
         */
        public void bindCiXing(EngCnCiXing ciXing, int pos) {
            if (ciXing == null || ciXing.mCiXingJieShi == null || ciXing.mCiXingJieShi.size() == 0) {
                return;
            }
            this.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(ciXing.mCiXingName)) {
                mCiXingView.setText("");
                mTranslationView.setText("");
                mHeaderLayout.setVisibility(View.GONE);
            } else {
                mIndexView.setText(indexLetter(pos));
                mCiXingView.setText(ciXing.mCiXingName);
                String[] strings = ciXing.mCiXingName.split("&");
                String result = "";
                for (String s : strings) {
                    result += mResources.getString(DeviceUtils.getStringResId(mContext, s)) + "&";
                }
                int len = result.length();
                if (len > 0) {
                    mTranslationView.setText(result.substring(0, len -1));
                }
                mHeaderLayout.setVisibility(View.VISIBLE);
            }
            // Adds one JieShiView per meaning, and each numbers itself from its index.
            final int size = ciXing.mCiXingJieShi.size();
            for (int i = 0; i< size; i++) {
                JieShiView jieShiView = new JieShiView(mContext);
                jieShiView.bindJieShi(ciXing.mCiXingJieShi.get(i), i);
                mJieShiViews.add(jieShiView);
                addView(jieShiView);
            }
        }

    }

    /**
     * A horizontal row with a number column on the left and, on the right, the meaning text above
     * a vertical list of sample pairs.
     */
    private class JieShiView extends LinearLayout {

        private final TextView mIndexView;
        private final TextView mJieShiView;
        private final LinearLayout mSampleLayout;

        /**
         * Pairs of views, [first part, second part], reused across bindings so a rebind only adds
         * the rows it is missing.
         */
        private final List<TextView[]> mSampleViews;

        public JieShiView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            int textSize = mResources.getDimensionPixelSize(R.dimen.text_size_14sp);
            int marginBottom = mResources.getDimensionPixelSize(R.dimen.word_detail_cixing_shiyi_margin_bottom);

            mIndexView = createTextView();
            mIndexView.setPadding(mPadding, marginBottom, mPadding / 2, 0);
            mIndexView.setTextColor(mTextColorDark);
            mIndexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            this.addView(mIndexView);

            LinearLayout rightLayout = new LinearLayout(mContext);
            rightLayout.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            this.addView(rightLayout);

            mJieShiView = createTextView();
            mJieShiView.setPadding(0, marginBottom, mPadding, 0);
            mJieShiView.setTextColor(mTextColorDark);
            mJieShiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rightLayout.addView(mJieShiView);

            mSampleLayout = new LinearLayout(mContext);
            mSampleLayout.setOrientation(LinearLayout.VERTICAL);
            rightLayout.addView(mSampleLayout);

            mSampleViews = new ArrayList<>();
        }

        /**
         * Needs a non-null entry with a non-empty mJieShi and a non-null sample list, or it
         * returns without change. Index 0 is shown as "1.".
         */
        public void bindJieShi(EngCnJieShi jieShi, int pos) {
            if (jieShi == null
                    || TextUtils.isEmpty(jieShi.mJieShi)
                    || jieShi.mSamples == null) {
                return;
            }
            this.setVisibility(View.VISIBLE);
            mIndexView.setText((pos+1) + ".");
            mJieShiView.setText(jieShi.mJieShi);

            final int length = jieShi.mSamples.size();
            int maxViewLength = mSampleViews.size();
            // Grows the pair list to match the sample count. Example: 2 pairs with 4 samples adds
            // pairs 2 and 3. Each first line gets a 7dp top gap; each second line is gray with a
            // 3dp gap.
            if (length > maxViewLength) {
                int textSize = mResources.getDimensionPixelSize(R.dimen.text_size_14sp);
                for (int i = maxViewLength; i < length; i++) {
                    TextView t1 = createTextView();
                    t1.setTextColor(mTextColorDark);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    t1.setPadding(0, ToastUtils.dpToPx(mContext, 7), mPadding, 0);
                    mSampleLayout.addView(t1);
                    TextView t2 = createTextView();
                    t2.setTextColor(mTextColorGray);
                    t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    t2.setPadding(0, ToastUtils.dpToPx(mContext, 3), mPadding, 0);
                    mSampleLayout.addView(t2);
                    mSampleViews.add(new TextView[]{t1, t2});
                }
            } else if (length < maxViewLength) {
                for (int i = length; i< maxViewLength; i++) {
                    mSampleViews.get(i)[0].setVisibility(View.GONE);
                    mSampleViews.get(i)[1].setVisibility(View.GONE);
                    mSampleViews.get(i)[0].setText("");
                    mSampleViews.get(i)[1].setText("");
                }
            }
            for (int i = 0; i < length; i++) {
                TextView[] textViews = mSampleViews.get(i);
                if (textViews == null) {
                    continue;
                }
                String str = jieShi.mSamples.get(i);
                String str1, str2;
                // Splits each sample at its first "|". For example, "A b.|c d." gives "A b." and
                // "c d.". No bar (-1) and a leading bar (0) both give two blanks.
                int idx = str.indexOf("|");
                if (idx <= 0 || idx >= str.length()) {
                    str1 = "";
                    str2 = "";
                } else {
                    str1 = str.substring(0, idx);
                    str2 = str.substring(idx + 1, str.length());
                }
                // The current word is highlighted only once setBasicWordInfo has stored an entry.
                if (mBasicWordInfo != null) {
                    highlightText(textViews[0], str1, mBasicWordInfo.mWord);
                } else {
                    textViews[0].setText(str1);
                }
                textViews[1].setText(str2);
                // A pair is shown only when its first part is non-empty; otherwise both lines are
                // cleared and hidden.
                if (!TextUtils.isEmpty(str1)) {
                    textViews[0].setVisibility(View.VISIBLE);
                    textViews[1].setVisibility(View.VISIBLE);
                } else {
                    textViews[0].setText("");
                    textViews[1].setText("");
                    textViews[0].setVisibility(View.GONE);
                    textViews[1].setVisibility(View.GONE);
                }
            }
        }

    }

}
