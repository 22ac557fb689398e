/*
 * Runs a support-request screen. onCreate builds the layout and custom title bar, and wires the
 * enter button so that a click runs form_check. form_check stops at the first empty field, or at
 * an email that fails the pattern, and only then calls support_request. That method hands a
 * runnable to HttpUtil.make_thread, which posts the email, title and content to a remote endpoint
 * and reads the "result" field of the JSON reply. On "OK" it alerts through IVTDialog and clears
 * the three fields through m_handler; any other result, and any exception, shows the failure text
 * instead.
 */
package com.quatevan.invisiblesocial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SupportActivity extends ShakeActivity implements View.OnClickListener {
    private IVTAPP m_app = null;
    private Context m_context = null;
    private IVTDialog m_dialog = null;
    private EditText m_email = null;
    private EditText m_title = null;
    private EditText m_content = null;

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the activity. The same handler is given to IVTDialog and is used by
     * support_request to post the field clearing. handleMessage has no cases, so any message sent
     * to it is ignored.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and setFeatureInt
        // afterwards fills that title area with the top_bar layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.support);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);

        m_app = (IVTAPP)getApplication();
        m_context = this;
        m_dialog = new IVTDialog(this, m_handler);

        TextView top_status = (TextView)findViewById(R.id.text_status);
        TextView top_title = (TextView)findViewById(R.id.text_title);
        TextView top_logo = (TextView)findViewById(R.id.text_logo);
        top_status.setText(m_context.getResources().getString(R.string.txt_support));
        top_title.setText("");
        top_logo.setText(m_context.getResources().getString(R.string.app_name));

        Button btn_enter = (Button)findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(this);

        m_email = (EditText)findViewById(R.id.edt_email);
        m_title = (EditText)findViewById(R.id.edt_title);
        m_content = (EditText)findViewById(R.id.edt_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter:
                form_check();
                break;
        }
    }

    /**
     * Fields are checked in the order email, title, content, and only the first empty one is
     * reported. For example, with email and title both blank, the dialog shows only the
     * input_email text. The email pattern is tested only once all three fields are filled, and a
     * bad address gets a short toast rather than a dialog.
     */
    public void form_check() {
        if( TextUtils.isEmpty(m_email.getText())) {
            show_dialog(m_context.getResources().getString(R.string.input_email));
        } else if( TextUtils.isEmpty(m_title.getText())) {
            show_dialog(m_context.getResources().getString(R.string.input_title));
        } else if( TextUtils.isEmpty(m_content.getText())) {
            show_dialog(m_context.getResources().getString(R.string.input_content));
        } else {
            if( is_email_valid(m_email.getText().toString()) ) {
                support_request();
            } else {
                Toast.makeText(m_context, m_context.getResources().getString(R.string.email_valid),  Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void support_request() {
        HttpUtil.make_thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("email", m_email.getText().toString());
                    param.put("title", m_title.getText().toString());
                    param.put("content", m_content.getText().toString());
                    HttpUtil HU = new HttpUtil(m_context);
                    String strRet = HU.http_post("http://cmd.support-host.example/APP/support_request.php", param);

                    // A reply that is not JSON, or that lacks a "result" key, throws here and
                    // lands in the catch below, which gives the same failure alert as a non-OK
                    // result.
                    JSONObject jRet = new JSONObject(strRet);
                    String result = jRet.getString("result");
                    if (result.equals("OK")) {
                        m_dialog.alert("Register OK");
                        // The clearing is posted to m_handler so that the EditText changes run on
                        // the handler's thread rather than on the thread running this runnable.
                        m_handler.post(new Runnable() {
                            @Override public void run() {
                                m_email.setText("");
                                m_title.setText("");
                                m_content.setText("");
                            }
                        });
                    } else {
                        m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
                    }
                } catch (Exception e) {
                    m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
                }
            }
        });
    }

    boolean is_email_valid(CharSequence email)
    {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void show_dialog(String strMessage)
    {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_alarm))
                .setMessage(strMessage)
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
                {
                    // The listener is empty, so the OK button does nothing beyond the dismissal
                    // that AlertDialog performs by itself.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
    }

}
