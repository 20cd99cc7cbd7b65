/*
 * Shows a dialog fragment that asks the user to accept or refuse the user and privacy agreements,
 * and it cannot be dismissed by back press or by touching outside it. onCreateDialog builds the
 * untitled dialog, and onCreateView inflates the layout and sends clicks from all four text views
 * to onClick. The two links open UserProtocolActivity, while agree and refuse close the dialog and
 * call the listener the caller set; a listener that was never set is skipped.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.UserProtocolActivity;

/**
 * @Description: 隐私策略的提示
 */
public class PrivacyPolicyDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView userProtocolText;
    private TextView privacyProtocolText;
    private TextView refuseButton;
    private TextView agreeButton;
    private View.OnClickListener agreeListener;
    private View.OnClickListener refuseListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_user_privacy_guide, container, false);
        userProtocolText = (TextView) view.findViewById(R.id.text_user_protocol);
        privacyProtocolText = (TextView) view.findViewById(R.id.text_user_privacy_protocol);
        refuseButton = (TextView) view.findViewById(R.id.btn_refuse);
        agreeButton = (TextView) view.findViewById(R.id.btn_agree);

        userProtocolText.setOnClickListener(this);
        privacyProtocolText.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // DialogFragment reapplies its own cancelable flag to the dialog, so the
        // setCancelable(false) in onCreateDialog alone would be overwritten and back presses could
        // close the prompt.
        setCancelable(false);
    }

    public void setAgreeListener(View.OnClickListener listener) {
        this.agreeListener = listener;
    }

    public void setRefuseListener(View.OnClickListener listener) {
        this.refuseListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(View v) {

        // Both agreement links open the same activity and differ only in the param_url_type extra
        // (10 or 11); the prompt stays open underneath.
        if (v.equals(userProtocolText)) {
            Intent intent = new Intent(getActivity(), UserProtocolActivity.class);
            intent.putExtra("param_url_type", 10);
            startActivity(intent);
        } else if (v.equals(privacyProtocolText)) {
            Intent intent = new Intent(getActivity(), UserProtocolActivity.class);
            intent.putExtra("param_url_type", 11);
            startActivity(intent);
        } else if (v.equals(refuseButton)) {
            // Refuse asks for dismissal first and then notifies, and the listener receives the
            // tapped button view.
            dismiss();
            if (refuseListener != null) {
                refuseListener.onClick(v);
            }

        } else if (v.equals(agreeButton)) {
            // Agree notifies before dismissing, the reverse of refuse, so the listener runs while
            // the fragment is still shown.
            if (agreeListener != null) {
                agreeListener.onClick(v);
            }
            dismiss();
        }
    }
}
