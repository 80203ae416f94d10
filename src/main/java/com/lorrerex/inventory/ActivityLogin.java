package com.lorrerex.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrerex.inventory.behaviours.ClassInformation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Launcher. Applies the language chosen in FragmentSettings, signs a user of a firm in (the user
 * row whose user_id is firm_id + "_" + user_code and whose password matches), sets the session
 * statics of ActivityMain and opens it.
 */
public class ActivityLogin extends AppCompatActivity {
    private Activity activity;
    private ClassInformation info;
    private ProgressDialog progress;
    private EditText eTxtFirmId, eTxtUserCode, eTxtPassword;
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language saved by FragmentSettings; "none" leaves the system language
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String languageCode = sharedPreferences.getString("languageCode", "none");
        if (!languageCode.equals("none")) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(languageCode);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }

        setContentView(R.layout.activity_login);

        activity = ActivityLogin.this;
        info = new ClassInformation();
        progress = info.startProgress(activity, progress);
        progress.dismiss();

        eTxtFirmId = (EditText) findViewById(R.id.eTxtFirmId);
        eTxtUserCode = (EditText) findViewById(R.id.eTxtUserCode);
        eTxtPassword = (EditText) findViewById(R.id.eTxtPassword);
        view = findViewById(R.id.scrollLogin);

        Button btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassInformation.closeKeyBoard(activity, view);
                final String firmId = eTxtFirmId.getText().toString();
                final String userCode = eTxtUserCode.getText().toString();
                final String password = eTxtPassword.getText().toString();
                if (ClassInformation.checkForInternet(activity)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            info.showProgress(progress, activity);
                            boolean signedIn = signIn(firmId, userCode, password);
                            info.hideProgress(progress);
                            if (signedIn) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(activity, ActivityMain.class));
                                        finish();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Looks the user up and, when the password matches, sets the ActivityMain statics of that
     * user. Shows a message and returns false otherwise.
     */
    private boolean signIn(String firmId, String userCode, String password) {
        boolean signedIn = false;
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String sql;

        String url = getString(R.string.db_url);
        String user = getString(R.string.db_user);
        String pass = getString(R.string.db_password);

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(url, user, pass);
            if (cn == null) {
                info.showSnack(activity, view, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            } else {
                sql = "";
                sql += "select \n";
                sql += "     firm_id \n";
                sql += "    ,user_code \n";
                sql += "    ,user_mail \n";
                sql += "    ,user_password \n";
                sql += "    ,right_firm_edit \n";
                sql += "    ,right_user_definition \n";
                sql += "    ,right_item_definition \n";
                sql += "    ,right_location_definition \n";
                sql += "from \n";
                sql += "    user \n";
                sql += "where \n";
                sql += "    user_id=? \n";

                st = cn.prepareStatement(sql);
                st.setString(1, firmId + "_" + userCode);
                rs = st.executeQuery();

                if (rs.next() && password.equals(rs.getString("user_password"))) {
                    ActivityMain.firm_id = rs.getString("firm_id");
                    ActivityMain.user_code = rs.getString("user_code");
                    ActivityMain.user_mail = rs.getString("user_mail");
                    ActivityMain.rightFirmEdit = rs.getBoolean("right_firm_edit");
                    ActivityMain.rightUserDefinition = rs.getBoolean("right_user_definition");
                    ActivityMain.rightItemDefinition = rs.getBoolean("right_item_definition");
                    ActivityMain.rightLocationDefinition = rs.getBoolean("right_location_definition");
                    rs.close();
                    st.close();

                    // Subscriptions bought by this user (FragmentSubscription records the buyer's mail) that have not expired
                    sql = "";
                    sql += "select \n";
                    sql += "    count(*) as cnt \n";
                    sql += "from \n";
                    sql += "    subscription \n";
                    sql += "where \n";
                    sql += "        expire_time > now() \n";
                    sql += "    and developer_payload=? \n";

                    st = cn.prepareStatement(sql);
                    st.setString(1, ActivityMain.user_mail);
                    rs = st.executeQuery();
                    ActivityMain.hasSubscription = rs.next() && rs.getInt("cnt") > 0;
                    rs.close();
                    st.close();

                    signedIn = true;
                } else {
                    rs.close();
                    st.close();
                    info.showSnack(activity, view, getString(R.string.wrongLogin), R.color.colorError, R.color.colorWhite);
                }
            }
        } catch (SQLException se) {
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        } catch (Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        } finally {
            if (st != null) try { st.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if (rs != null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if (cn != null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
        }
        return signedIn;
    }
}
