/*
 * Loads the firm chosen by ActivityMain.firm_id from a JDBC database into editable fields, a map
 * and a picture, and writes edits back. onActivityCreated runs preDefine, setFloatActionMenu and
 * getFirm in that order. getFirm's worker thread runs checkFirm to read the row into data, and
 * then writeFirm fills and locks the fields on the UI thread. The bottom menu button checks
 * controlFields and then runs updateFirm on a worker thread. Map taps, the address check and the
 * place dialogs write the shared eventLattitude, eventLongitude and addressCalculated, which
 * controlFields and updateFirm read. takePhoto or pickPhoto, followed by onActivityResult, leaves
 * a compressed temp picture for updateFirm to upload.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionButton;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.lists.ListFirm;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered through getMapAsync in setUpMapIfNeeded, so mMap stays null until onMapReady runs.
 * Many fields are written by the worker threads this class starts and read by UI code, or the
 * other way round.
 */
public class FragmentFirmProfile extends Fragment implements OnMapReadyCallback {

    /**
     * Rows read by checkFirm for ActivityMain.firm_id. checkFirm appends to the list without
     * clearing it, and writeFirm reads only the first entry, so the fields come from the first row
     * ever loaded into this list.
     */
    List<ListFirm> data=new ArrayList<>();
    /**
     * Set in preDefine from getActivity() and getView(). The worker threads post their UI work
     * through activity, so preDefine has to run before getFirm, loadCountry or any listener fires.
     */
    private Activity activity;
    private View view;
    /**
     * Helper used for the progress dialog, toasts, snackbars and the mail check. It is created in
     * preDefine.
     */
    private ClassInformation info;
    /**
     * Looked up on the activity, not in this fragment's view, by setFloatActionMenu. fabMiddle
     * unlocks the fields for editing and fabBottom saves. Text watchers enable fabBottom on any
     * change, and setDisabledAfterUpdate turns it off again.
     */
    private FloatingActionMenu fabMenuEdit;
    private FloatingActionButton fabMiddle,fabBottom;
    ImageView imViewFirm;
    /**
     * The field widgets are looked up in preDefine and again in the delayed runnable from
     * onCreateView. Both lookups go through the fragment's root view, so both give the same
     * widgets.
     */
    EditText eTxtFirmName;
    EditText eTxtFirmId;
    EditText eTxtFirmMail;
    EditText eTxtFirmPhone;
    EditText eTxtFirmCountry;
    EditText eTxtFirmProvince;
    EditText eTxtFirmCounty;
    EditText eTxtFirmAddress;

    /**
     * Country names filled by loadCountry and shown by showCountryList.
     */
    private ArrayList<String> listCountry=new ArrayList<>();
    private ProgressDialog progress;
    /**
     * Holds the row tapped in the country dialog until Select is pressed. Null means no row was
     * tapped, and the Select handler then takes items[0]. It is set back to null on the worker
     * thread after loadProvince and the zoom have used it.
     */
    private String selectedCountry;
    private ArrayList<String> listProvince = new ArrayList<>();
    /**
     * Same use as selectedCountry, for the province dialog. It is reset after loadCounty and the
     * zoom finish.
     */
    private String selectedProvince;
    private ArrayList<String> listCounty = new ArrayList<>();
    /**
     * Same use, for the county dialog. It is reset right after zoomToAddress has received the
     * text.
     */
    private String selectedCounty;
    /**
     * True once a geocoding step has placed the address on the map: a map tap, the address check
     * icon or a zoom from a place dialog. The address watcher clears it when the text changes.
     * controlFields refuses to save while the address was revised and this is still false.
     */
    private boolean addressCalculated=false;
    /**
     * Address text seen by the previous watcher call. It is compared with newAddress to tell a
     * real change from a setText that writes the same text again.
     */
    private String oldAddress="";
    private String newAddress="";
    /**
     * Set by the address watcher on every change, including changes made by setText. writeFirm
     * sets it back to false after filling the fields. updateFirm writes firm_longitude,
     * firm_lattitude and firm_address only while it is true.
     */
    private boolean addressRevized;

    /**
     * The raw picture from the camera, or a copy of the gallery pick. updateFirm deletes it after
     * a save that uploaded a picture.
     */
    File imageFileTmp;
    /**
     * Filled by ClassImage.setImageFileTmpComppressed in onActivityResult. updateFirm uploads it
     * only when it is non-null and non-empty, then deletes the file and sets the field to null.
     */
    File imageFileTmpComppressed;
    /**
     * Passed as the first argument to ClassImage.setImageFileTmpComppressed whenever a picture is
     * prepared.
     */
    int maxEdge=256;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK    = 2;


    /**
     * One-shot latches for the scroll listener. Hiding clears allowGone and sets allowVisible, and
     * showing does the reverse. Each change of scroll direction therefore calls hideFabMenu or
     * showFabMenu once, not on every scroll event.
     */
    private boolean allowGone=true, allowVisible=true;

    /**
     * Menus shown with a staggered delay in setFloatActionMenu. mUiHandler is bound to the Looper
     * of the thread that builds the fragment and runs those delayed shows.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();

    /**
     * Inflates the layout and defers the rest. A layout listener fires once, removes itself and,
     * 500 ms later, requests the map and attaches the watchers that enable the save button. The
     * runnable uses the view field set by preDefine, not tmpView, so it needs onActivityCreated to
     * have run within that delay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View tmpView=inflater.inflate(R.layout.fragment_firm_profile, container, false);

        tmpView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first stops later layout passes from posting the runnable
                // again. Such passes come, for example, from the keyboard or from the scroll view
                // resizing, and would stack duplicate watchers.
                v.removeOnLayoutChangeListener(this);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Requests the map once the layout exists. onResume calls this too, and
                        // the mMap test inside makes the later call do nothing.
                        setUpMapIfNeeded();
                        // Attaches one watcher per field, and each watcher only enables fabBottom.
                        // Because setText fires watchers too, geocoding results and dialog choices
                        // enable saving just as typing does. eTxtFirmId gets no watcher here, and
                        // eTxtFirmAddress also keeps its watcher from preDefine.
                        eTxtFirmName=(EditText) view.findViewById(R.id.eTxtFirmName);
                        eTxtFirmId=(EditText) view.findViewById(R.id.eTxtFirmId);
                        eTxtFirmMail=(EditText) view.findViewById(R.id.eTxtFirmMail);
                        eTxtFirmPhone=(EditText) view.findViewById(R.id.eTxtFirmPhone);
                        eTxtFirmCountry=(EditText) view.findViewById(R.id.eTxtFirmCountry);
                        eTxtFirmProvince=(EditText) view.findViewById(R.id.eTxtFirmProvince);
                        eTxtFirmCounty=(EditText) view.findViewById(R.id.eTxtFirmCounty);
                        eTxtFirmAddress=(EditText) view.findViewById(R.id.eTxtFirmAddress);
                        // activate fabBottom save button while field is changing ...
                        // ... fabMiddle button is not necessary.
                        eTxtFirmName.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true);
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmMail.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true);
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmPhone.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true);
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmCountry.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true);
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmProvince.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true);
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmCounty.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true); }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                        eTxtFirmAddress.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                fabBottom.setEnabled(true); }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                    }
                }, 500);

            }
        });

        return tmpView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preDefine();
        setFloatActionMenu();
        if (ClassInformation.checkForInternet(activity)){
            getFirm();
        }

        /**
         * fill country list
         */
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadCountry();
            }
        });
        // loadCountry is synchronized, so this run and the run preDefine starts never overlap.
        // Each run clears and refills listCountry.
        t.start();
    }

    /**
     * Binds the widgets and attaches the input filters and the touch, focus, click, text and
     * scroll listeners. Several listeners use fabBottom and fabMenuEdit, which setFloatActionMenu
     * sets right after this method.
     */
    private void preDefine() {
        activity = getActivity();
        view = getView();
        info= new ClassInformation();

        // startProgress returns the dialog, and dismissing it at once keeps it hidden. The object
        // stays available for showProgress and hideProgress, which the worker threads call later.
        progress=info.startProgress(activity,progress);
        progress.dismiss();

        TextView txtTitle=(TextView)activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentFirmProfile));
        // Keeps the keyboard closed when the screen opens. The focus listeners below set the same
        // mode again each time a place field gives up focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        eTxtFirmName = (EditText) view.findViewById(R.id.eTxtFirmName);
        eTxtFirmId = (EditText) view.findViewById(R.id.eTxtFirmId);
        eTxtFirmMail = (EditText) view.findViewById(R.id.eTxtFirmMail);
        eTxtFirmPhone = (EditText) view.findViewById(R.id.eTxtFirmPhone);
        eTxtFirmCountry = (EditText) view.findViewById(R.id.eTxtFirmCountry);
        eTxtFirmProvince = (EditText) view.findViewById(R.id.eTxtFirmProvince);
        eTxtFirmCounty = (EditText) view.findViewById(R.id.eTxtFirmCounty);
        eTxtFirmAddress = (EditText) view.findViewById(R.id.eTxtFirmAddress);
        imViewFirm= (ImageView) view.findViewById(R.id.imViewFirm);

        // AllCaps upper-cases input as it is typed or pasted; for example "ab12" becomes "AB12".
        // controlFields then requires at least 4 characters.
        eTxtFirmId.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        // The formatter inserts separators by locale. controlFields strips brackets, spaces and
        // dashes before counting, so the formatting does not break its 10-character rule.
        eTxtFirmPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // -1 marks that no coordinate has been resolved yet. The geocoding and save paths accept
        // any other value.
        eventLongitude=-1;eventLattitude=-1;

        ScrollView mainScrollView = (ScrollView) view.findViewById(R.id.main_scrollview);
        ImageView transparentImageView = (ImageView) view.findViewById(R.id.transparent_image);
        assert transparentImageView != null;
        // On down and move, this asks the scroll view not to intercept, so a drag on the
        // transparent image is not taken over by scrolling. On up, the scroll view may intercept
        // again. The listener returns false for down and move, so those events can go on to views
        // below the image, and true for up and every other action.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean disallowIntercept = false;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        assert mainScrollView != null;
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        assert mainScrollView != null;
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        disallowIntercept = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        assert mainScrollView != null;
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    default:
                        disallowIntercept = true;
                        break;
                }

                return disallowIntercept;
            }

        });

        ImageView imViewCheckAddress = (ImageView) view.findViewById(R.id.imViewCheckAddress);
        assert imViewCheckAddress != null;
        // Geocodes the typed address on a new thread; an empty field does nothing.
        // getCoordinatesFromAddress hides the progress dialog shown here.
        imViewCheckAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (eTxtFirmAddress.getText().toString().length()>0){
                            info.showProgress(progress,activity);
                            getCoordinatesFromAddress(eTxtFirmAddress.getText().toString());
                        }
                    }
                });
                t.start();
            }
        });

        // The place fields act as buttons. Gaining focus opens the choice dialog, and focus is
        // dropped at once so that a later tap can gain focus and open the dialog again.
        eTxtFirmCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean gainFocus) {
                if (gainFocus){
                    showCountryList();
                }
                eTxtFirmCountry.clearFocus();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        eTxtFirmCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });

        eTxtFirmProvince.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean gainFocus) {
                if (gainFocus){
                    showProvinceList();
                }
                eTxtFirmProvince.clearFocus();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        // Also opens the list on a click, for taps that do not change focus.
        eTxtFirmProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProvinceList();
            }
        });

        eTxtFirmCounty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean gainFocus) {
                if (gainFocus){
                    showCountyList();
                }
                eTxtFirmCounty.clearFocus();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        eTxtFirmCounty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountyList();
            }
        });

        // Runs on every change, including setText from writeFirm, the geocoders and the place
        // dialogs. addressCalculated is cleared only when the text differs from the last value
        // seen. Typing "Main St" and then "Main St." clears it, while setting "Main St." once more
        // leaves it as is.
        eTxtFirmAddress.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addressRevized=true;
                // to find out if address is changed then recalculate coordinates
                newAddress=eTxtFirmAddress.getText().toString();
                if (!oldAddress.equals(newAddress)) {
                    addressCalculated=false;
                }
                oldAddress=eTxtFirmAddress.getText().toString();
                // activate fabBottom save button while field is changing ...
                // ... fabMiddle button is not necessary.
                fabBottom.setEnabled(true);
            }
            public void afterTextChanged(Editable s) { }
        });

        // Loads the countries again, this time with the progress dialog. loadCountry's lock keeps
        // this run and the one started in onActivityCreated from overlapping.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress,activity);
                loadCountry();
                info.hideProgress(progress);
            }
        });
        t.start();

        ScrollView scrollView=(ScrollView) view.findViewById(R.id.main_scrollview);

        // setOnScrollChangeListener exists on View from API 23, hence the version test. Older
        // devices keep the menu as onResume left it.
        if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
                                                     @Override
                                                     public void onScrollChange(View scrollView,
                                                                                int x,
                                                                                int y,
                                                                                int oldX,
                                                                                int oldY) {

                                                         // if FabMenu Editing is enabled
                                                         if (ActivityMain.rightFirmEdit) {
                                                             // A movement of more than 20 px between two
                                                             // callbacks counts as a direction. Example: oldY 100
                                                             // and y 125 hides the menu once and blocks further
                                                             // hides. An upward step, such as oldY 300 and y 270,
                                                             // then shows the menu again.
                                                             if (y > oldY + 20 && allowGone) {
                                                                 allowGone = false;
                                                                 allowVisible = true;
                                                                 ClassImage.hideFabMenu(fabMenuEdit);
                                                             }
                                                             if (y < oldY - 20 && allowVisible) {
                                                                 allowVisible = false;
                                                                 allowGone = true;
                                                                 ClassImage.showFabMenu(fabMenuEdit);
                                                             }
                                                         }
                                                     }
                                                 }
            );
        }

        // A tap on the picture card checks the storage permission first. The picture menu opens
        // only once that permission is granted.
        CardView cardFirmImage = (CardView) view.findViewById(R.id.cardFirmImage);
        cardFirmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPermission();
            }
        });

        eTxtFirmCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Locks the fields, enables the edit button and disables save. The work is posted to the UI
     * thread because updateFirm calls this from a worker thread. eTxtFirmId is left in the state
     * the layout gave it.
     */
    private void setDisabledAfterUpdate(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                fabMiddle.setEnabled(true);
                fabBottom.setEnabled(false);
                eTxtFirmName.setEnabled(false);
                eTxtFirmMail.setEnabled(false);
                eTxtFirmPhone.setEnabled(false);
                eTxtFirmCountry.setEnabled(false);
                eTxtFirmProvince.setEnabled(false);
                eTxtFirmCounty.setEnabled(false);
                eTxtFirmAddress.setEnabled(false);
            }
        });
    }

    /**
     * Unlocks the same fields that setDisabledAfterUpdate locks. fabBottom stays disabled until a
     * watcher sees a change, so saving needs an edit first.
     */
    private void setEnabledForEditing(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                fabMenuEdit.close(true);
                eTxtFirmName.setEnabled(true);
                eTxtFirmMail.setEnabled(true);
                eTxtFirmPhone.setEnabled(true);
                eTxtFirmCountry.setEnabled(true);
                eTxtFirmProvince.setEnabled(true);
                eTxtFirmCounty.setEnabled(true);
                eTxtFirmAddress.setEnabled(true);
            }
        });
    }

    /**
     * The progress dialog shown here is hidden in writeFirm's picture branches or in writeImage.
     * writeFirm runs whether or not checkFirm succeeded. When no row was read, it leaves the
     * fields as they were and still locks them.
     */
    private void getFirm(){
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                info.showProgress(progress,activity);
                checkFirm();
                writeFirm();
            }
        });
        t.start();
    }

    /**
     * Reads the firm row for ActivityMain.firm_id into data. On any exception it logs, shows a
     * snackbar and returns false. A null connection only shows a toast, and the method still
     * returns true.
     */
    private boolean checkFirm() {
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        boolean isValid = true;
        try {
            // Loads the driver class named in the resources so that DriverManager can open the
            // connection with the three ActivityMain parameters.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity,"Bağlantı hatası...",false);
            } else {
                String sql="";
                sql+="select \n";
                sql+="     firm_name \n";
                sql+="    ,firm_mail \n";
                sql+="    ,firm_phone \n";
                sql+="    ,firm_country \n";
                sql+="    ,firm_province \n";
                sql+="    ,firm_county \n";
                sql+="    ,firm_longitude \n";
                sql+="    ,firm_lattitude \n";
                sql+="    ,firm_address \n";
                sql+="from \n";
                sql+="    firm \n";
                sql+="where \n";
                sql+="    firm_id=? \n";
                PreparedStatement pstFirm = cn.prepareStatement(sql);
                st = pstFirm;
                pstFirm.setString(1, ActivityMain.firm_id);
                rs=pstFirm.executeQuery();
                // Every matching row is appended, although writeFirm uses only data.get(0).
                while (rs.next()) {
                    data.add(new ListFirm(
                            rs.getString("firm_name"),
                            rs.getString("firm_mail"),
                            rs.getString("firm_phone"),
                            rs.getString("firm_country"),
                            rs.getString("firm_province"),
                            rs.getString("firm_county"),
                            rs.getString("firm_longitude"),
                            rs.getString("firm_lattitude"),
                            rs.getString("firm_address")
                    ));
                }
                rs.close();
                st.close();
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,view,"Error:\n" + se.getMessage(),R.color.colorError,R.color.colorWhite);
            isValid = false;
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack(activity,view,"Error:\n" + e.getMessage(),R.color.colorError,R.color.colorWhite);
            isValid = false;
        }finally{
            if(st!=null){try {st.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rs!=null){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null){try {cn.close();}catch (SQLException e){Log.e("Connection Err", String.valueOf(e.getMessage()));}}
        }
        return isValid;
    }
    /**
     * Everything here runs on the UI thread. The fields are filled from data.get(0), except
     * eTxtFirmId, which takes ActivityMain.firm_id. The map point is shown only when both stored
     * coordinates are non-null and non-empty.
     */
    private void writeFirm() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // write properties
                if (data.size()>0){
                    eTxtFirmName.setText(data.get(0).getFirmName());
                    eTxtFirmId.setText(ActivityMain.firm_id);
                    eTxtFirmMail.setText(data.get(0).getFirmMail());
                    eTxtFirmPhone.setText(data.get(0).getFirmPhone());

                    eTxtFirmCountry.setText(data.get(0).getFirmCountry());

                    eTxtFirmProvince.setText(data.get(0).getFirmProvince());
                    eTxtFirmCounty.setText(data.get(0).getFirmCounty());
                    eTxtFirmAddress.setText(data.get(0).getFirmAddress());

                    // if lat and long exist then zoom to coordinates on map
                    if (data.get(0).getFirmLattitude()!=null &&
                            data.get(0).getFirmLongitude()!=null &&
                            data.get(0).getFirmLongitude().length()>0 &&
                            data.get(0).getFirmLattitude().length()>0) {
                        // pointOnCoordinates takes longitude first and latitude second.
                        pointOnCoordinates(data.get(0).getFirmLongitude(), data.get(0).getFirmLattitude());
                    }
                }
                // Comes after the setText calls, so it turns fabBottom back off after the address
                // watcher from preDefine enabled it.
                setDisabledAfterUpdate();
                // Without storage permission, the default drawable is shown and no file is read or
                // fetched. With permission, an existing local file for the firm is shown at once.
                // Otherwise a worker thread fetches the database picture with checkImage, and
                // writeImage shows it, or the default drawable when none was stored.
                if (ActivityMain.permissionStorage) {

                    try {
                        File itemFile= ClassImage.createItemFile(eTxtFirmId.getText().toString(),"FIRM");
                        if (itemFile.exists()){
                            Bitmap bitmap= ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                            imViewFirm.setImageBitmap(bitmap);
                            info.hideProgress(progress);
                        } else {
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    checkImage();
                                    writeImage();
                                }
                            });
                            t.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    imViewFirm.setImageResource(R.drawable.firm);
                    info.hideProgress(progress);
                }
                // Must come after eTxtFirmAddress.setText above, whose watcher set it to true.
                // Without this reset, controlFields would ask for a map check, and updateFirm
                // would rewrite the location columns although nothing was edited.
                addressRevized=false; // is there any change after initializing ?
                if (eTxtFirmCountry.getText().toString().length()>0){
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // "Turkey" is looked up as "Türkiye", the spelling that loadCountry's
                            // query puts first. Any other country text goes to loadProvince
                            // unchanged. The province text then selects the counties by name.
                            if (eTxtFirmCountry.getText().toString().equals("Turkey")){
                                loadProvince("Türkiye");
                            } else {
                                loadProvince(eTxtFirmCountry.getText().toString());
                            }
                            if (eTxtFirmProvince.getText().toString().length()>0){
                                loadCounty(eTxtFirmProvince.getText().toString());
                            }
                        }
                    });
                    t.start();
                }
            }
        });
    }

    /**
     * Builds one UPDATE whose clauses and params grow together: a non-empty field adds "= ?" plus
     * its text, and an empty field writes null with no parameter. Example: name "North Depot",
     * phone "(555) 123 4567", all other fields empty and no address edit. This gives firm_name =
     * ?, firm_mail = null, firm_phone = ?, three more nulls, update_user_id = ? and firm_id = ?.
     * Name, phone, user code and firm id are bound as parameters 1 to 4. The method may then
     * upload the picture, and it finally copies the row into log_firm.
     */
    private boolean updateFirm() {
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        int rsSet=0;
        boolean isValid = true;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity,"Bağlantı hatası...",false);
            } else {
                // field values are bound as statement parameters
                List<String> params = new ArrayList<>();
                String sql="";
                sql+="UPDATE firm SET \n";
                // Each clause and its parameter must be added together and in statement order,
                // because the loop below binds params by position.
                if (!eTxtFirmName.getText().toString().equals("")){
                    sql+="     firm_name = ? \n";
                    params.add(eTxtFirmName.getText().toString());
                } else {
                    sql+="     firm_name = null \n";
                }
                if (!eTxtFirmMail.getText().toString().equals("")){
                    sql+="     ,firm_mail = ? \n";
                    params.add(eTxtFirmMail.getText().toString());
                } else {
                    sql+="     ,firm_mail = null \n";
                }
                if (!eTxtFirmPhone.getText().toString().equals("")){
                    sql+="     ,firm_phone = ? \n";
                    params.add(eTxtFirmPhone.getText().toString());
                } else {
                    sql+="     ,firm_phone = null \n";
                }

                if (!eTxtFirmCountry.getText().toString().equals("")){
                    sql+="     ,firm_country = ? \n";
                    params.add(eTxtFirmCountry.getText().toString());
                } else {
                    sql+="     ,firm_country = null \n";
                }

                if (!eTxtFirmProvince.getText().toString().equals("")){
                    sql+="     ,firm_province = ? \n";
                    params.add(eTxtFirmProvince.getText().toString());
                } else {
                    sql+="     ,firm_province = null \n";
                }
                if (!eTxtFirmCounty.getText().toString().equals("")){
                    sql+="     ,firm_county = ? \n";
                    params.add(eTxtFirmCounty.getText().toString());
                } else {
                    sql+="     ,firm_county = null \n";
                }
                // While this is false, the three location columns are left out of the statement
                // and keep their stored values.
                if (addressRevized){ // if address changed then update coordinates

                    // The -1 marker is written as null.
                    if (eventLongitude!=-1) {
                        sql+="     ,firm_longitude = ? \n";
                        // Keeps at most the first 10 characters of the decimal text. For example,
                        // 35.48612345678 is stored as "35.4861234"; a shorter text is stored whole.
                        String longitude=String.valueOf(eventLongitude);
                        params.add(longitude.substring(0,Math.min(10,longitude.length())));
                    } else {
                        sql+="     ,firm_longitude = null \n";
                    }
                    if (eventLattitude!=-1) {
                        sql+="     ,firm_lattitude = ? \n";
                        String lattitude=String.valueOf(eventLattitude);
                        params.add(lattitude.substring(0,Math.min(10,lattitude.length())));
                    } else {
                        sql+="     ,firm_lattitude = null \n";
                    }
                    if (!eTxtFirmAddress.getText().toString().equals("")){
                        sql+="     ,firm_address = ? \n";
                        params.add(eTxtFirmAddress.getText().toString());
                    } else {
                        sql+="     ,firm_address = null \n";
                    }

                }

                // now() is evaluated by the database. update_user_id is bound as text made from
                // ActivityMain.user_code.
                sql+=",update_date = now() \n";
                sql+=",update_user_id = ? \n";
                params.add(String.valueOf(ActivityMain.user_code));
                sql+=",cmd_source = 'android' \n";
                sql+="WHERE firm_id = ? \n";
                params.add(ActivityMain.firm_id);

                PreparedStatement pstUpdate = cn.prepareStatement(sql);
                st = pstUpdate;
                // Every value is bound with setString, so numeric columns depend on the driver or
                // the database converting the text.
                for (int i = 0; i < params.size(); i++) {
                    pstUpdate.setString(i + 1, params.get(i));
                }
                pstUpdate.executeUpdate();
                st.close();

                // Set by takePhoto and pickPhoto and cleared below after the local copy. The image
                // column is therefore rewritten only when a picture flow has given a picture since
                // the last save (a cancelled camera or gallery leaves the temp file empty).
                if (imageFileTmpComppressed !=null && imageFileTmpComppressed.length() > 0){

                    // update firm image column
                    sql="";
                    sql="update firm set firm_image=? \n";
                    sql+="WHERE firm_id = ? \n";
                    // The declared length is the file size cast to int, and setBinaryStream reads
                    // that many bytes from the stream.
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id);
                    pst.executeUpdate();
                    pst.close();
                    fis.close();
                    // copy the compressed image into the firm's local image file
                    File itemFile= ClassImage.createItemFile(ActivityMain.firm_id,"FIRM");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;

                            while ((length = inStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, length);
                            }
                        } finally {
                            inStream.close();
                            outStream.close();
                        }
                    } catch (IOException e) {
                        // A failed copy deletes the partial file so that writeFirm does not show
                        // it later. It also clears isValid so the success snackbar is skipped. The
                        // database already holds the new picture at this point.
                        itemFile.delete();
                        Log.e("File Err", String.valueOf(e.getMessage()));
                        info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        isValid = false;
                    }
                    // delete temporary files
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    // Nulling both references makes the next save skip this block until a new
                    // picture is taken or picked.
                    imageFileTmp=null;
                    imageFileTmpComppressed=null;
                }



                // Appends a snapshot of the updated row with the text 'update' as an extra last
                // column. log_firm must therefore have firm's columns in the same order, plus one
                // more column.
                sql="insert into log_firm  select *,'update' from firm ";
                sql+="WHERE firm_id = ? \n";
                PreparedStatement pstLog = cn.prepareStatement(sql);
                st = pstLog;
                pstLog.setString(1, ActivityMain.firm_id);
                pstLog.executeUpdate();
                st.close();

                // isValid can be false here only when the local picture copy failed.
                setDisabledAfterUpdate();
                if (isValid) info.showSnack(activity, view, getString(R.string.successFirmUpdated), R.color.colorSuccess, R.color.colorWhite);
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n" + se.getMessage(),R.color.colorError,R.color.colorWhite);
            isValid = false;
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n" + e.getMessage(),R.color.colorError,R.color.colorWhite);
            isValid = false;
        }finally{
            if(st!=null){try {st.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rsSet!=0){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null){try {cn.close();}catch (SQLException e){Log.e("Connection Err", String.valueOf(e.getMessage()));}}
        }
        return isValid;

    }

    /**
     * Runs on a worker thread started by writeFirm. If firm_image is set, its bytes are written as
     * <id text>.jpeg under the firm's FIRM folder on external storage. writeImage then looks for
     * the picture through ClassImage.createItemFile. Errors are only logged, with no message to
     * the user, and the method returns false.
     */
    private boolean checkImage() {
        Connection cn = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        boolean isValid = true;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                ClassInformation info=new ClassInformation();
                info.showToast(activity,"Bağlantı hatası...",false);
            } else {
                String sql="";
                sql+="select firm_image from firm where firm_image is not null and firm_id=?";
                pst = cn.prepareStatement(sql);
                pst.setString(1, ActivityMain.firm_id);
                rs = pst.executeQuery();
                if (rs.next()) {
                    // if image column is not null
                    // write it to a real file to load into imageview
                    Blob b = rs.getBlob(1);
                    // Blob positions start at 1, and the length is cast to int for getBytes.
                    byte[] barr = b.getBytes(1, (int) b.length());
                    // The FIRM folder must already exist. If it does not, FileOutputStream throws
                    // and the catch returns false.
                    FileOutputStream fout = new FileOutputStream(
                            Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id +  "/FIRM/" + eTxtFirmId.getText().toString() + ".jpeg");
                    fout.write(barr);
                    fout.close();
                }
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            isValid = false;
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            isValid = false;
        }finally{
            if(pst!=null){try {pst.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rs!=null){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null) {try {cn.close();}catch (SQLException e){Log.e("Connection Err",String.valueOf(e.getMessage()));}}
        }
        return isValid;
    }
    /**
     * Posted to the UI thread. Shows the local picture if checkImage left a file, otherwise the
     * default drawable, and hides the progress dialog from getFirm in both cases.
     */
    private void writeImage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    File itemFile=ClassImage.createItemFile(eTxtFirmId.getText().toString(),"FIRM");
                    if (itemFile.exists()){
                        Bitmap bitmap= ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                        imViewFirm.setImageBitmap(bitmap);
                        info.hideProgress(progress);
                    } else {
                        imViewFirm.setImageResource(R.drawable.firm);
                        info.hideProgress(progress);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Binds the activity's edit menu and its two buttons, then shows each menu after a delay. The
     * first menu waits 400 ms and each further one 150 ms more, so the single menu here appears
     * after 400 ms.
     */
    private void setFloatActionMenu() {

        fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        fabMiddle = (FloatingActionButton) activity.findViewById(R.id.fab2);
        fabBottom = (FloatingActionButton) activity.findViewById(R.id.fab3);

        fabMenuEdit.setClosedOnTouchOutside(true);

        menus.add(fabMenuEdit);

        int delay = 400;
        for (final FloatingActionMenu menu : menus) {
            mUiHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    menu.showMenuButton(true);
                }
            }, delay);
            delay += 150;
        }
        // The menu button toggles the menu open and closed with animation, and a touch outside
        // closes it.
        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                fabMenuEdit.toggle(true);
            }
        });

        fabMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnabledForEditing();
            }
        });

        fabBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs valid fields and a passing internet check. The database work then
                // runs off the UI thread, with the progress dialog shown around it.
                if (controlFields() && ClassInformation.checkForInternet(activity)){
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            info.showProgress(progress,activity);
                            updateFirm();
                            info.hideProgress(progress);
                        }
                    });
                    t.start();
                }
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking and focusing that
     * field. The rules: name at least 6 characters; id at least 4; mail valid if given; phone
     * exactly 10 characters once brackets, spaces and dashes are removed; country and province at
     * least 2 characters if given; and a revised address geocoded first. Example: "(555) 123-45
     * 67" strips to "5551234567", which has 10 characters and passes.
     */
    private boolean controlFields() {
        boolean ready=false;
        if (eTxtFirmName.getText().toString().length()<6) {
            eTxtFirmName.setError(getString(R.string.validFirmName));
            eTxtFirmName.requestFocus();
            ready = false;
        } else if (eTxtFirmId.getText().toString().length()<4){
            eTxtFirmId.setError(getString( R.string.validFirmId));
            eTxtFirmId.requestFocus();
            ready = false;
        }else if (eTxtFirmMail.getText().toString().length()>0 && !info.isEmailValid(eTxtFirmMail.getText().toString())){
            eTxtFirmMail.setError(getString(R.string.validEmail));
            eTxtFirmMail.requestFocus();
            ready = false;
        }else if (eTxtFirmPhone.getText().toString().length()>0 && eTxtFirmPhone.getText().toString().replace("(","").replace(")","").replace(" ","").replace("-","").length()!=10){
            eTxtFirmPhone.setError(getString(R.string.validPhoneNumber));
            eTxtFirmPhone.requestFocus();
            ready = false;
        }else if(eTxtFirmCountry.getText().toString().length()>0 && eTxtFirmCountry.getText().toString().length()<2){
            eTxtFirmCountry.setError(getString(R.string.validFirmCountry));
            eTxtFirmCountry.requestFocus();
            ready = false;
        } else if (eTxtFirmProvince.getText().toString().length()>0 && eTxtFirmProvince.getText().toString().length()<2){
            eTxtFirmProvince.setError(getString(R.string.validFirmProvince));
            eTxtFirmProvince.requestFocus();
            ready = false;
        } else if (!addressCalculated && addressRevized) {
            // No single field is at fault in this case, so only a toast is shown. A map tap, the
            // check icon or a place choice sets addressCalculated and lets the save through.
            info.showToast(activity,getString(R.string.validMapAddress),false);
            ready = false;
        }else{
            ready = true;
        }
        return ready;
    }


    /**
     * Runs after onActivityCreated in the fragment lifecycle, so activity and fabMenuEdit are set
     * by then. The edit menu is shown only when ActivityMain.rightFirmEdit is true, and the export
     * button is hidden. The map request repeats only while mMap is still null.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActivityMain.activeFragment="FragmentFirmProfile";

        if (ActivityMain.rightFirmEdit) {
            ClassImage.showFabMenu(fabMenuEdit);
        } else{
            ClassImage.hideFabMenu(fabMenuEdit);
        }

        android.support.design.widget.FloatingActionButton fabExport = (android.support.design.widget.FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);

        // interstitial control and display
        ClassInformation.showInterstitialAd();

        setUpMapIfNeeded();
    }

    /**
     * Copies listCountry into an array when the dialog opens, so names loaded later appear only
     * the next time it opens. The row matching the current field text is checked, or the first row
     * if none matches. On Select, the province and county fields return to their prompt texts. A
     * worker thread then loads the provinces and zooms the map to the country at level 4.
     */
    private void showCountryList() {

        // conver arraylist to a strin array to use in dialogs...
        String[] itemsTmp=new String[listCountry.size()];
        itemsTmp=listCountry.toArray(itemsTmp);
        final String[] items=itemsTmp;

        // if country is selected check the current one in dialog
        int selectedId = 0;
        // Example: the field "Albania" with items [Türkiye, Albania, ...] checks row 1. A text not
        // in the list checks row 0.
        for (int i=0;i<items.length;i++){
            if (eTxtFirmCountry.getText().toString().equals(items[i])){
                selectedId=i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectCountry))
                .setSingleChoiceItems(items, selectedId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked on a radio button do some stuff
                    selectedCountry=items[which];
                }
            }
        ).setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // User clicked Select button to save selection, do some stuff
                if (items.length==0) return; // the list is empty, nothing to take
                if (selectedCountry==null){
                    selectedCountry=items[0];
                }
                eTxtFirmCountry.setText(selectedCountry);

                eTxtFirmProvince.setText(getString(R.string.selectProvince));

                eTxtFirmCounty.setText(getString(R.string.selectCounty));

                // load provinces of the selected country and zoom to it
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        info.showProgress(progress,activity);
                        loadProvince(selectedCountry);
                        zoomToAddress(selectedCountry,4);
                        // Cleared on the worker thread only after loadProvince and zoomToAddress
                        // have used it.
                        selectedCountry=null;
                        info.hideProgress(progress);
                    }
                });
                t.start();

            }
        });
        // Create and show the alert dialog
        builder.show();
    }
    /**
     * Needs a country first: the prompt text or an empty field shows a toast instead. Otherwise it
     * follows showCountryList. It resets the county, loads the counties on a worker thread and
     * zooms to "country province" at level 7.
     */
    private void showProvinceList() {
        if (eTxtFirmCountry.getText().toString().equals(getString(R.string.selectCountry)) || eTxtFirmCountry.getText().toString().equals("")) {
            info.showToast(activity,getString(R.string.selectCountryFirst),false);
        } else {

            // conver arraylist to a strin array to use in dialogs...
            String[] itemsTmp=new String[listProvince.size()];
            itemsTmp=listProvince.toArray(itemsTmp);
            final String[] items=itemsTmp;

            // if province is selected check the current one in dialog
            int selectedId = 0;
            for (int i=0;i<items.length;i++){
                if (eTxtFirmProvince.getText().toString().equals(items[i])){
                    selectedId=i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(getString(R.string.selectProvince))
                    .setSingleChoiceItems(items, selectedId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked on a radio button do some stuff
                            selectedProvince=items[which];
                        }
                    }
                    ).setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked Select button to save selection, do some stuff
                        if (items.length==0) return; // the list is empty, nothing to take
                        if (selectedProvince==null){
                            selectedProvince=items[0];
                        }
                        eTxtFirmProvince.setText(selectedProvince);
                        eTxtFirmCounty.setText(getString(R.string.selectCounty));

                        // load counties of the selected province and zoom to it
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                info.showProgress(progress,activity);

                                loadCounty(selectedProvince);

                                // Example: "Türkiye Ankara" at zoom level 7.
                                zoomToAddress(eTxtFirmCountry.getText().toString()+" "+selectedProvince,7);
                                selectedProvince=null;

                                info.hideProgress(progress);
                            }
                        });
                        t.start();

                        // Runs on the UI thread right after the thread starts, not after it
                        // finishes. It matches only "Türkiye", while showCountyList also accepts
                        // "Turkey".
                        if (!eTxtFirmCountry.getText().toString().equals("Türkiye")){
                            eTxtFirmCounty.setText("-"); // no county list outside Türkiye
                        }

                    }
                });
            builder.show();
        }
    }
    /**
     * Opens only when the province is not the prompt text and the county field is not empty. For a
     * country other than "Türkiye" or "Turkey", it sets the county to "-" instead of showing a
     * list. A choice zooms to "country province county" at level 9 with no worker thread, since
     * zoomToAddress posts its own UI work.
     */
    private void showCountyList() {
        if (!eTxtFirmProvince.getText().toString().equals(getString(R.string.selectProvince)) && !eTxtFirmCounty.getText().toString().equals("")) {
            if (!eTxtFirmCountry.getText().toString().equals("Türkiye") && !eTxtFirmCountry.getText().toString().equals("Turkey")) {
                // county list exists only for Türkiye
                eTxtFirmCounty.setText("-");
            } else {

                // if province is selected then open counties
                if (!eTxtFirmProvince.getText().toString().equals(getString(R.string.selectProvince))){

                    // conver arraylist to a strin array to use in dialogs...
                    String[] itemsTmp=new String[listCounty.size()];
                    itemsTmp=listCounty.toArray(itemsTmp);
                    final String[] items=itemsTmp;

                    // if county is selected check the current one in dialog
                    int selectedId = 0;
                    for (int i=0;i<items.length;i++){
                        if (eTxtFirmCounty.getText().toString().equals(items[i])){
                            selectedId=i;
                            break;
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.selectCounty))
                            .setSingleChoiceItems(items, selectedId, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked on a radio button do some stuff
                                    selectedCounty=items[which];
                                }
                            }
                            ).setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked Select button to save selection, do some stuff
                            if (items.length==0) return; // the list is empty, nothing to take
                            if (selectedCounty==null){
                                selectedCounty=items[0];
                            }
                            eTxtFirmCounty.setText(selectedCounty);

                            // zoom to the selected county
                            zoomToAddress(eTxtFirmCountry.getText().toString()+" "+eTxtFirmProvince.getText().toString()+" "+eTxtFirmCounty.getText().toString(),9);
                            // Can be cleared at once, because zoomToAddress has already received
                            // the county inside its argument string.
                            selectedCounty=null;

                        }
                    });
                    builder.show();

                } else {
                    Toast toast = Toast.makeText(activity,getString(R.string.selectProvinceFirst), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Synchronized on the fragment, so the two startup calls cannot interleave their clear and add
     * steps. Türkiye gets order 1 and every other country gets 2. The outer sort uses that order
     * and then the name, giving for example [Türkiye, Albania, Germany]. Errors show a snackbar
     * anchored on eTxtFirmId.
     */
    private synchronized void loadCountry(){
        Connection cn = null;Statement st = null;ResultSet rs = null;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1 , ActivityMain.param_2 , ActivityMain.param_3);
            if (cn == null) {
                info.showSnack(activity,eTxtFirmId,getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            } else {
                String sql="";
                sql+="select t.country_name from ( \r\n";
                sql+="select country_name,1 as order_id from country where country_name = 'Türkiye' \r\n";
                sql+="union \r\n";
                sql+="select country_name,2 as order_id from country where country_name <> 'Türkiye' order by country_name \r\n";
                sql+=") t order by order_id,t.country_name \r\n";
                st = cn.createStatement();
                rs=st.executeQuery(sql);
                // Cleared only after the query succeeded, so a failed load keeps the previous
                // names.
                listCountry.clear();
                while (rs.next()) {
                    listCountry.add(rs.getString("country_name"));
                }
                rs.close();
                st.close();
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }finally{
            if(st!=null){try {st.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rs!=null){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null){try {cn.close();}catch (SQLException e){Log.e("Connection Err", String.valueOf(e.getMessage()));}}
        }
    }
    /**
     * Loads the provinces of one country by name through a subquery on country, sorted by name. A
     * name with no matching country gives an empty list. The old list is replaced only after the
     * query ran.
     */
    private void loadProvince(String queriedCountry){
        Connection cn = null;Statement st = null;ResultSet rs = null;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1 , ActivityMain.param_2 , ActivityMain.param_3);
            if (cn == null) {
                info.showSnack(activity,eTxtFirmId,getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            } else {
                String sql="";
                sql="select * from province where country_id = (select country_id from country where country_name=?) order by province_name asc";
                PreparedStatement pst = cn.prepareStatement(sql);
                st = pst;
                pst.setString(1, queriedCountry);
                rs=pst.executeQuery();
                listProvince.clear();
                while (rs.next()) {
                    listProvince.add(rs.getString("province_name"));
                }
                rs.close();
                st.close();
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }finally{
            if(st!=null){try {st.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rs!=null){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null){try {cn.close();}catch (SQLException e){Log.e("Connection Err", String.valueOf(e.getMessage()));}}
        }
    }
    /**
     * Loads the counties whose province_name equals the given text, sorted by name. The old list
     * is replaced only after the query ran.
     */
    private void loadCounty(String queriedProvince){
        Connection cn = null;Statement st = null;ResultSet rs = null;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1 , ActivityMain.param_2 , ActivityMain.param_3);
            if (cn == null) {
                info.showSnack(activity,eTxtFirmId,getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            } else {
                String sql="";
                sql="select county_name from county where province_name=? order by county_name asc";
                PreparedStatement pst = cn.prepareStatement(sql);
                st = pst;
                pst.setString(1, queriedProvince);
                rs=pst.executeQuery();
                listCounty.clear();
                while (rs.next()) {
                    listCounty.add(rs.getString("county_name"));
                }
                rs.close();
                st.close();
            }
        }catch(SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }catch(Exception e){
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack(activity,eTxtFirmId,"Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }finally{
            if(st!=null){try {st.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(rs!=null){try {rs.close();}catch (SQLException e){Log.e("Class.forName Err",String.valueOf(e.getMessage()));}}
            if(cn!=null){try {cn.close();}catch (SQLException e){Log.e("Connection Err", String.valueOf(e.getMessage()));}}
        }
    }


    /**
     * For the camera, the picture is already in imageFileTmp, because takePhoto passed that file
     * as EXTRA_OUTPUT. For the gallery, the returned content is copied to imageTmp.jpeg in the
     * firm's folder, and that copy becomes imageFileTmp. Either way the picture is shown, the
     * compressed temp file is prepared for updateFirm and save is enabled. Other result codes
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // take photo from camera
        if (requestCode==REQUEST_IMAGE_CAPTURE && resultCode==activity.RESULT_OK){
            Bitmap bitmap=ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath());
            imViewFirm.setImageBitmap(bitmap);
            // prepare for save to db
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
        // pick photo from gallery
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == activity.RESULT_OK){

            Uri selectedImageUri=data.getData();
            File fileFrom= new File(selectedImageUri.getPath());
            String imageFileName="imageTmp.jpeg";
            File storageDir = new File (Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id);
            File to=new File(storageDir, imageFileName);

            try {
                InputStream inStream = activity.getContentResolver().openInputStream(selectedImageUri);
                OutputStream outStream = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                } finally {
                    inStream.close();
                    outStream.close();
                }
            } catch (IOException e) {
                // Dropping the compressed reference makes updateFirm skip the picture upload after
                // a failed copy.
                imageFileTmpComppressed=null;
                return;
            } catch (Exception e) {
                imageFileTmpComppressed=null;
                return;
            }

            imageFileTmp=to;

            Bitmap bitmap=ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath());
            imViewFirm.setImageBitmap(bitmap);
            // prepare for save to db
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
    }

    /**
     * If the storage write permission is missing, it is requested, and onRequestPermissionsResult
     * opens the picture menu once it is granted. Otherwise the menu opens at once.
     */
    private void checkForPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int requestWriteExternal = 101;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestWriteExternal);
        } else {
            showImageSelectMenu();
        }
    }

    /**
     * Records the answer in ActivityMain.permissionStorage, which writeFirm checks before reading
     * picture files. A denial shows a warning instead of the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            ActivityMain.permissionStorage=false;
            info.showSnack(activity,view,getString(R.string.permissionStorage), R.color.colorWarning, R.color.colorWhite);
        } else {
            ActivityMain.permissionStorage=true;
            showImageSelectMenu();
        }
    }

    /**
     * Chooses the action by comparing the tapped label with the string resources, so the labels
     * must stay distinct.
     */
    private void showImageSelectMenu() {
        // which image fetch method is available ?
        final CharSequence[] items = {getString(R.string.newPhoto), getString(R.string.chooseFromGallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.addPhoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.newPhoto))){
                    takePhoto();
                } else if (items[item].equals(getString(R.string.chooseFromGallery))){
                    pickPhoto();
                } else if (items[item].equals(R.string.cancel)){
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    /**
     * Runs only if ClassImage.checkFolder("FIRM") succeeds and some app can handle the capture
     * intent. Both temp files are reset and created fresh. If the raw file cannot be created,
     * imageFileTmp stays null and the camera is not started.
     */
    private void takePhoto() {

        if (ClassImage.checkFolder("FIRM")) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }
    /**
     * Same preparation as takePhoto, but it asks for any image through ACTION_GET_CONTENT.
     * onActivityResult replaces the imageFileTmp created here with its own copy of the returned
     * content.
     */
    private void pickPhoto() {

        if (ClassImage.checkFolder("FIRM")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed=ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_PICK);
                }
            }
        }
    }



    /**
     * Set only in onMapReady, after getMapAsync completes.
     */
    private GoogleMap mMap;
    /**
     * Shared coordinate pair. It is written by map taps, the address check, zoomToAddress and
     * pointOnCoordinates, and read by updateFirm. Because zoomToAddress writes it too, picking a
     * place from a dialog replaces the point that a later save would store.
     */
    private double eventLongitude;
    private double eventLattitude;

    /**
     * Keeps the map and moves the camera to the start view. Each later tap sets the firm's point
     * and starts a reverse lookup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng arg0) {

                    // The tapped point becomes the firm's coordinate. The reverse lookup starts on
                    // a new thread, which posts the map and field changes back to the UI thread.
                    eventLattitude = arg0.latitude;
                    eventLongitude = arg0.longitude;


                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getAddressfromMapSelection();
                        }
                    });
                    t.start();

                }
            });

        }
    }
    /**
     * getMapAsync calls onMapReady later on the main thread. Once mMap is set, the calls from the
     * delayed layout runnable and from onResume do nothing.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {
            SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
        }

    }

    /**
     * Start view at zoom level 4, used until a firm point is shown.
     */
    private void setUpMap() {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
                38.8629, 35.4861), 4);
        mMap.moveCamera(update);
    }
    /**
     * Builds the address text from "AdminArea SubAdminArea" and a newline, followed by the postal
     * code, sublocality, thoroughfare and " No:" with the building number, each when present.
     * Example: Ankara, Çankaya, 06100, Kızılay, Main St and 12 give "Ankara Çankaya\n06100 Kızılay
     * Main St No:12".
     */
    private void getAddressfromMapSelection() {

        info.showProgress(progress,activity);

        try {
            Geocoder geocoder = new Geocoder(activity,
                    Locale.getDefault());
            // Asks for one result on this worker thread; only the map and field changes are posted
            // to the UI thread. An empty list leaves the map and the fields unchanged.
            final List<Address> addresses = geocoder.getFromLocation(
                    eventLattitude, eventLongitude, 1);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        mMap.clear();
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(
                                        new LatLng(eventLattitude, eventLongitude))
                                .title(eTxtFirmName.getText().toString()));
                        marker.showInfoWindow();
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(eventLattitude, eventLongitude), 14);
                        mMap.moveCamera(update);

                        String strAddress=address.getAdminArea() +  " " + address.getSubAdminArea() + "\n";

                        eTxtFirmCountry.setText(address.getCountryName());
                        eTxtFirmProvince.setText(address.getAdminArea());
                        eTxtFirmCounty.setText(address.getSubAdminArea());

                        try {
                            // Address getters return null for unknown parts. A null part throws
                            // inside the test, and the empty catch leaves that part out.
                            if (!address.getPostalCode().equals("")){
                                strAddress+=address.getPostalCode() + " ";
                            }
                        } catch (Exception e) {
                        }
                        try {
                            if (!address.getSubLocality().equals("") && !address.getSubLocality().equals("null") && address.getSubLocality()!=null){
                                strAddress+=address.getSubLocality();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (!address.getThoroughfare().equals("") && !address.getThoroughfare().equals("null") && address.getThoroughfare()!=null) {
                                strAddress += " " + address.getThoroughfare();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (!address.getSubThoroughfare().equals("") && !address.getSubThoroughfare().equals("null") && address.getSubThoroughfare()!=null){
                                strAddress+=" No:" + address.getSubThoroughfare();
                            }
                        } catch (Exception e) {
                        }

                        // setText fires the address watcher, which clears addressCalculated when
                        // the text changed, so the flag has to be set after this call.
                        eTxtFirmAddress.setText(strAddress);
                        addressCalculated=true;
                    }
                    info.hideProgress(progress);
                }
            });
        } catch (IOException e) {
            // If the geocoder service fails, the fields and the map stay as they were, but the
            // tapped point remains in eventLattitude and eventLongitude.
            Log.e("tag", String.valueOf(e.getMessage()));
            info.hideProgress(progress);
        }

    }
    /**
     * Posts both lookups to the UI thread. A forward lookup of the typed text comes first, then a
     * reverse lookup of the found point fills country, province and county. An empty result makes
     * get(0) throw, and the catch turns that into the -1 marker and the "not found" toast. Unlike
     * getAddressfromMapSelection, it leaves the address text as typed.
     */
    private void getCoordinatesFromAddress(final String eventAddress) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Cleared first, so any failure below leaves the address marked as not geocoded.
                addressCalculated=false;

                try {
                    Geocoder geocoder = new Geocoder(activity,
                            Locale.getDefault());
                    final android.location.Address location = geocoder.getFromLocationName(
                            eventAddress, 1).get(0);

                    eventLattitude = location.getLatitude();
                    eventLongitude = location.getLongitude();

                    // when the coordinates entered then open country province county inputs
                    Geocoder geocoder1 = new Geocoder(activity,
                            Locale.getDefault());
                    List<Address> addresses = geocoder1.getFromLocation(
                            eventLattitude, eventLongitude, 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        eTxtFirmCountry.setText(address.getCountryName());
                        eTxtFirmProvince.setText(address.getAdminArea());
                        eTxtFirmCounty.setText(address.getSubAdminArea());
                    }

                } catch (IOException e) {
                    eventLattitude = -1;
                    eventLongitude = -1;
                } catch (Exception e) {
                    eventLattitude = -1;
                    eventLongitude = -1;
                }

                // Any coordinate but the -1 marker counts as found, the same test updateFirm applies
                // before writing them.
                if (eventLattitude!=-1 && eventLongitude!=-1){

                    mMap.clear();
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(
                                    new LatLng(eventLattitude, eventLongitude))
                            .title(eTxtFirmName.getText().toString()));
                    marker.showInfoWindow();
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(eventLattitude, eventLongitude), 14);
                    mMap.moveCamera(update);

                    addressCalculated=true;
                    Toast toast = Toast.makeText(activity,getString(R.string.addressFound), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    mMap.clear();
                    Toast toast = Toast.makeText(activity,getString(R.string.addressNotFound), Toast.LENGTH_SHORT);
                    toast.show();
                }
                info.hideProgress(progress);

            }
        });
    }
    /**
     * Moves the camera to a place name at the given zoom, without a marker, on the UI thread. A
     * coordinate of exactly 0 counts as not found, as does the -1 marker, and in that case the map
     * is only cleared. On success it also sets addressCalculated, so a place choice satisfies the
     * address rule in controlFields.
     */
    private void zoomToAddress(final String _address, final int _zoomRate) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(activity,
                            Locale.getDefault());
                    final android.location.Address location = geocoder.getFromLocationName(
                            _address, 1).get(0);

                    eventLattitude = location.getLatitude();
                    eventLongitude = location.getLongitude();


                } catch (IOException e) {
                    eventLattitude = -1;
                    eventLongitude = -1;
                } catch (Exception e) {
                    eventLattitude = -1;
                    eventLongitude = -1;
                }

                if (eventLattitude!=0 && eventLattitude!=-1 && eventLongitude!=0 && eventLongitude!=-1){

                    mMap.clear();

                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(eventLattitude, eventLongitude), _zoomRate);
                    mMap.moveCamera(update);

                    addressCalculated=true;

                } else {
                    mMap.clear();
                }
                info.hideProgress(progress);

            }
        });
    }
    /**
     * Parses the stored strings and marks the point at zoom level 14. A malformed number ends in
     * the catch and is only logged. If mMap is still null, the parsed coordinates are kept, but
     * the NullPointerException lands in the same catch and no marker appears.
     */
    private void pointOnCoordinates(final String _longitude, final String _lattitude) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                info.showProgress(progress,activity);
                try {

                    eventLongitude = Double.parseDouble(_longitude);
                    eventLattitude = Double.parseDouble(_lattitude);

                    mMap.clear();
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(
                                    new LatLng(eventLattitude, eventLongitude))
                            .title(eTxtFirmName.getText().toString()));
                    marker.showInfoWindow();
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(eventLattitude, eventLongitude), 14);
                    mMap.moveCamera(update);



                } catch (Exception e) {
                    Log.e("tag", String.valueOf(e.getMessage()));
                }
                info.hideProgress(progress);
            }
        });
    }
}
