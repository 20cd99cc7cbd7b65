/*
 * Lets the signed-in user change their nickname. onCreate fills the edit box from the user info
 * cached in UserManager, and a TextWatcher keeps pendingNickname equal to the trimmed text while
 * showing the clear button only when that text is non-empty. The save click sends pendingNickname
 * to the server through updateUserField. On a 200 status the cached user info takes the new name,
 * a local broadcast goes out and the screen closes; any other status or a network error shows a
 * toast and leaves the screen open.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.LoadingView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.HashMap;

public class MineInfoEditActivity extends BaseActivity {

    @BindView(R.id.edit_content_edittext)
    public EditText mNicknameEdit;

    @BindView(R.id.edit_content_clean_button)
    public ImageView mNicknameClear;

    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;

    /**
     * Map key under which the nickname is sent in the update request.
     */
    private final String nicknameKey = "nickname";
    /**
     * Nickname when the screen opened; save compares against it so an unchanged name sends no
     * request.
     */
    private String originalNickname;
    /**
     * Trimmed text of the edit box, kept in step by the TextWatcher; it starts empty, so saving
     * before any text arrives gives the hint toast.
     */
    private String pendingNickname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info_edit);
        ButterKnife.bind(this);
        originalNickname = UserManager.getInstance(this).getCurrentLoginUserInfo().getNickname();
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means "  Tom " is saved as "Tom", and input of only spaces counts as
                // empty.
                pendingNickname = s.toString().trim();
                if (pendingNickname.length() > 0) {
                    mNicknameClear.setVisibility(View.VISIBLE);
                } else {
                    mNicknameClear.setVisibility(View.GONE);
                }
            }
        });
        // Done after the watcher is attached, so the watcher copies the trimmed original into
        // pendingNickname and shows the clear button for a non-empty name.
        mNicknameEdit.setText(originalNickname);
        // Puts the cursor after the last character of the text just set.
        mNicknameEdit.setSelection(originalNickname.length());
    }

    @OnClick(R.id.edit_back_button)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.edit_save_btn)
    public void onClickSave() {
        // Empty or whitespace-only input gets the hint toast and no request.
        if (TextUtils.isEmpty(pendingNickname)) {
            ToastUtils.showShortToastResId(this, R.string.edit_nickname_hint);
            return;
        }
        // An unchanged name sends nothing, and the screen stays open.
        if (pendingNickname.equals(originalNickname)) {
            return;
        }
        updateUserField(nicknameKey, pendingNickname);
    }

    @OnClick(R.id.edit_content_clean_button)
    public void onClickClearNickname() {
        // Goes through the TextWatcher, which empties pendingNickname and hides the clear button.
        mNicknameEdit.setText("");
    }

    /**
     * Sends one key/value pair to the user info update call; the loading view shown here is hidden
     * again by whichever callback runs.
     */
    private void updateUserField(String key, String value) {
        mLoadingView.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);

        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .updateUserinfo(params)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp response) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        // Only status 200 counts as success; any other response has its server
                        // message shown as is.
                        if (response.getStatus() == 200) {
                            // success
                            UserManager.getInstance(MineInfoEditActivity.this)
                                    .getCurrentLoginUserInfo().setNickname(pendingNickname);
                            // The cached user info was updated just above; this local broadcast
                            // lets registered screens refresh the name they show before this one
                            // closes.
                            Intent intent = new Intent("com.rentalia.yingyuword.action_broadcast_update_uname");
                            LocalBroadcastManager.getInstance(MineInfoEditActivity.this).sendBroadcast(intent);
                            finish();
                        } else {
                            ToastUtils.showShortToast(MineInfoEditActivity.this, response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The failure path also hides the loading view, so it never stays visible
                        // after a request ends.
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(MineInfoEditActivity.this, R.string.common_network_error);
                    }
                });
    }
}
