/*
 * Shows one user record from a remote database over JDBC, lets the operator create or edit it
 * along with its rights flags and a profile picture, and saves it back. onActivityCreated runs
 * preDefine to bind views and read the "itemManagerId" argument, then setFloatActionMenu. A
 * non-empty id loads the row on a worker thread (checkItem, then writeItem on the UI thread, which
 * also loads the picture from a local file or from the database blob). An empty id switches to
 * new-user mode. The bottom action button validates with controlFields and runs insertItem or
 * updateItem according to the shared newUser flag. A captured or picked picture is kept in
 * temporary files until a save uploads it, copies it to the local user folder and deletes the
 * temporaries.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionButton;
import com.lorrerex.inventory.fab.FloatingActionMenu;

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
import java.util.ArrayList;
import java.util.List;

public class FragmentUser extends Fragment {
	private Activity activity;
	private View view;
	/**
	 * Helper instance used for the progress dialog, toasts, snackbars and e-mail validation;
	 * checkImage makes its own local instance instead.
	 */
	private ClassInformation info;
	/**
	 * Created in preDefine and dismissed at once, so it exists when the worker threads later call
	 * showProgress and hideProgress on it.
	 */
	private ProgressDialog progress;

	CardView cardViewItemImage;
	private ImageView imViewUser;
	private EditText eTxtUserName;
	private EditText eTxtUserCode;
	private EditText eTxtUserMail;
	private EditText eTxtUserPhone;
	private EditText eTxtUserPass;
	private EditText eTxtUserPassAgain;
	private CheckBox cBoxUserDef;
	private CheckBox cBoxItemDef;
	private CheckBox cBoxLocationDef;
	private CheckBox cBoxItemTransferDef;
	private CheckBox cBoxEditFirm;

	/**
	 * User code taken from the fragment arguments; an empty string means a new user. Every query
	 * keys the row as firm id + "_" + code, so firm 7 and code "abc" give user_id "7_abc". After a
	 * successful insert it is set to the typed code.
	 */
	private String itemManagerId;
	/**
	 * Query text shared by checkItem, updateItem and insertItem, each of which rebuilds it from
	 * scratch; checkImage uses a local variable instead.
	 */
	private String sql;

	/**
	 * Request codes that onActivityResult uses to tell a camera result (1) from a gallery result
	 * (2).
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_IMAGE_PICK = 2;

	/**
	 * Full-size picture from the camera or gallery; the compressed copy on the next line is what
	 * gets uploaded, and a non-null, non-empty compressed file is the signal that a save must also
	 * store a picture.
	 */
	File imageFileTmp;
	File imageFileTmpComppressed;

	/**
	 * Rows read by checkItem; writeItem only ever reads index 0.
	 */
	List<tableItemManager> data = new ArrayList<>();
	/**
	 * Longest edge handed to ClassImage.setImageFileTmpComppressed when the picture is shrunk.
	 */
	int maxEdge = 256;
	/**
	 * True while the form describes a row that is not yet in the database; it picks insertItem
	 * over updateItem and unlocks the name, code and mail fields.
	 */
	boolean newUser=false;

	private FloatingActionMenu fabMenuEdit;
	private FloatingActionButton fabMiddle, fabBottom;
	/**
	 * Menus revealed one after another by setFloatActionMenu through the handler on the next line.
	 */
	private List<FloatingActionMenu> menus = new ArrayList<>();
	private Handler mUiHandler = new Handler();

	/**
	 * Latches for the scroll listener, so the menu is hidden once per downward scroll and shown
	 * once per upward scroll rather than on every scroll event.
	 */
	private boolean allowGone = true;
	private boolean allowVisible = true;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_user, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// pre definitions
		preDefine();
		// Must follow preDefine, which sets the activity field this method uses to find the
		// buttons.
		setFloatActionMenu();

		// Throws if the argument bundle lacks "itemManagerId", because equals is called on the
		// value read in preDefine.
		if (!itemManagerId.equals("")){
			// internet connection check
			boolean checkNet = ClassInformation.checkForInternet(activity);
			// Without a connection no load is attempted and the form stays as inflated.
			if (checkNet) {
				getItem();
			}
		}else{
			// Nothing exists to edit or save yet, so both buttons start disabled; the field
			// listeners set in preDefine re-enable save on the first change.
			newUser=true;
			fabMiddle.setEnabled(false);
			fabBottom.setEnabled(false);
			setEnabledForEditing();
		}
	}

	/**
	 * Locks every input after a load or a save and leaves only the edit button active; it is
	 * posted to the UI thread because insertItem and updateItem call it from a worker thread.
	 */
	private void setDisabledAfterUpdate(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fabMenuEdit.close(true);
				fabMiddle.setEnabled(true);
				fabBottom.setEnabled(false);

				eTxtUserName.setEnabled(false);
				eTxtUserCode.setEnabled(false);
				eTxtUserMail.setEnabled(false);
				eTxtUserPhone.setEnabled(false);
				eTxtUserPass.setEnabled(false);
				eTxtUserPassAgain.setEnabled(false);
				cBoxUserDef.setEnabled(false);
				cBoxItemDef.setEnabled(false);
				cBoxLocationDef.setEnabled(false);
				cBoxItemTransferDef.setEnabled(false);
				cBoxEditFirm.setEnabled(false);
			}
		});
	}
	/**
	 * Name, code and mail stay locked for an existing user because the code is part of the row key
	 * and updateItem never writes those three columns.
	 */
	private void setEnabledForEditing(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fabMenuEdit.close(true);
				if (newUser){
					eTxtUserCode.setEnabled(true);
					eTxtUserName.setEnabled(true);
					eTxtUserMail.setEnabled(true);
				}else{
					eTxtUserName.setEnabled(false);
					eTxtUserCode.setEnabled(false);
					eTxtUserMail.setEnabled(false);
				}

				eTxtUserPhone.setEnabled(true);
				eTxtUserPass.setEnabled(true);
				eTxtUserPassAgain.setEnabled(true);
				cBoxUserDef.setEnabled(true);
				cBoxItemDef.setEnabled(true);
				cBoxLocationDef.setEnabled(true);
				cBoxItemTransferDef.setEnabled(true);
				cBoxEditFirm.setEnabled(true);
			}
		});
	}

	/**
	 * The network work runs off the main thread, since Android rejects network access there.
	 * Calling checkItem and writeItem in sequence on the same thread guarantees that data is
	 * filled before writeItem reads it. checkItem's result is ignored.
	 */
	private void getItem() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				info.showProgress(progress, activity);

				checkItem();
				writeItem();
			}
		}).start();
	}

	private boolean checkItem() {
		boolean returnCode = true;

		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Loads the driver class named in the string resource so that DriverManager can find a
			// driver for the connection URL.
			Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
			cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
			// On a null connection only a toast is shown and the method still returns true,
			// leaving data empty.
			if (cn == null) {
				info.showToast(activity, "Bağlantı hatası...", false);
			} else {
				sql = "";
				sql += "SELECT \n";
				sql += "        user_name, \n";
				sql += "        user_mail, \n";
				sql += "        user_phone, \n";
				sql += "        user_password, \n";
				sql += "        right_firm_edit, \n";
				sql += "        right_user_definition, \n";
				sql += "        right_item_definition, \n";
				sql += "        right_location_definition, \n";
				sql += "        right_transaction \n";
				sql += "FROM user where user_id=? \n";

				st = cn.prepareStatement(sql);
				st.setString(1, ActivityMain.firm_id + "_" + itemManagerId);
				rs = st.executeQuery();
				// Every matching row is appended to data, but only the first is shown.
				while (rs.next()) {
					data.add(new tableItemManager(
								rs.getString("user_name"),
								rs.getString("user_mail"),
								rs.getString("user_phone"),
								rs.getString("user_password"),
								rs.getBoolean("right_firm_edit"),
								rs.getBoolean("right_user_definition"),
								rs.getBoolean("right_item_definition"),
								rs.getBoolean("right_location_definition"),
								rs.getBoolean("right_transaction")

									)
					);
				}
				// These are closed again in the finally block; closing an already closed JDBC
				// statement or result set has no effect.
				rs.close();
				st.close();
			}
		} catch (SQLException se) {
			returnCode = false;
			Log.e("JBDC Err", String.valueOf(se.getMessage()));
		} catch (Exception e) {
			returnCode = false;
			Log.e("Class.forName Err", String.valueOf(e.getMessage()));
		} finally {
			if (st != null) { try { st.close(); } catch (SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}}
			if (rs != null) { try { rs.close(); } catch (SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}}
			if (cn != null) { try { cn.close(); } catch (SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}}
		}
		return returnCode;
	}

	private void writeItem() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When nothing was loaded the fields keep their current contents, but they are
				// still locked below.
				if (data.size() > 0) {
					eTxtUserName.setText(data.get(0).userName);
					// The code field is filled from the argument, not from the query, because only
					// the combined key is stored per row in this query.
					eTxtUserCode.setText(itemManagerId);
					eTxtUserMail.setText(data.get(0).userMail);
					eTxtUserPhone.setText(data.get(0).userPhone);
					eTxtUserPass.setText(data.get(0).userPass);
					eTxtUserPassAgain.setText(data.get(0).userPass);
					cBoxEditFirm.setChecked(data.get(0).editFirm);
					cBoxUserDef.setChecked(data.get(0).defUser);
					cBoxItemDef.setChecked(data.get(0).defItem);
					cBoxLocationDef.setChecked(data.get(0).defLocation);
					cBoxItemTransferDef.setChecked(data.get(0).defTransaction);
				}
				// Already on the UI thread, so runOnUiThread runs this at once; it comes after the
				// setText and setChecked calls whose listeners enabled save, so save ends up
				// disabled.
				setDisabledAfterUpdate();

				// Local files are touched only once storage permission is known. Otherwise a
				// default drawable is shown and the database picture is not fetched.
				if (ActivityMain.permissionStorage) {
					try {
						// A cached local picture is shown directly. Otherwise the blob is fetched
						// on a new worker thread (checkImage), then shown by writeImage, which
						// also hides the progress dialog.
						File itemFile = ClassImage.createItemFile(eTxtUserCode.getText().toString(), "USER");
						if (itemFile.exists()) {
							imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
							info.hideProgress(progress);
						} else {
							new Thread(new Runnable() {
								@Override
								public void run() {
									checkImage();
									writeImage();
								}
							}).start();
						}
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				} else {
					imViewUser.setImageResource(R.drawable.profile);
					info.hideProgress(progress);
				}
			}
		});
	}
	/**
	 * Called on the worker thread started by the save button. Rights flags are written as literal
	 * 1 or 0 in the SQL. The bound parameters are 1 phone, 2 password, 3 acting user, 4 row key.
	 */
	private boolean updateItem() {
		boolean returnCode = true;

		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean rsOpened = false;
		try {
			Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
			cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
			if (cn == null) {
				info.showToast(activity, "Bağlantı hatası...", false);
			} else {
				sql = "";
				sql += "UPDATE user \n";
				sql += "SET  \n";
				sql += "    user_phone = ?, \n";
				sql += "    user_password = ?, \n";

				if (cBoxUserDef.isChecked()){sql += "    right_user_definition = " + String.valueOf(1) + ", \n";}
				else{sql += "    right_user_definition = " + String.valueOf(0) + ", \n";}
				if (cBoxItemDef.isChecked()){sql += "    right_item_definition = " + String.valueOf(1) + ", \n";}
				else{sql += "    right_item_definition = " + String.valueOf(0) + ", \n";}
				if (cBoxLocationDef.isChecked()){sql += "    right_location_definition = " + String.valueOf(1) + ", \n";}
				else{sql += "    right_location_definition = " + String.valueOf(0) + ", \n";}
				if (cBoxItemTransferDef.isChecked()){sql += "    right_transaction = " + String.valueOf(1) + ", \n";}
				else{sql += "    right_transaction = " + String.valueOf(0) + ", \n";}
				if (cBoxEditFirm.isChecked()){sql += "    right_firm_edit = " + String.valueOf(1) + ", \n";}
				else{sql += "    right_firm_edit = " + String.valueOf(0) + ", \n";}

				sql += "    update_date = now(), \n";
				sql += "    update_user_id = ?, \n";
				sql += "    cmd_source = 'android' \n";
				sql += "WHERE user_id = ? \n";

				st = cn.prepareStatement(sql);
				st.setString(1, eTxtUserPhone.getText().toString());
				st.setString(2, eTxtUserPass.getText().toString());
				// The logged-in user's code is recorded as the updater.
				st.setString(3, String.valueOf(ActivityMain.user_code));
				st.setString(4, ActivityMain.firm_id + "_" + itemManagerId);
				st.executeUpdate();
				st.close();

				// Runs only when a picture was chosen since the last save; the file length is cast
				// to int for setBinaryStream.
				if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
					sql = "";
					sql = "update user set user_image=? \n";
					sql += "WHERE user_id = ? \n";
					FileInputStream fis = new FileInputStream(imageFileTmpComppressed);

					PreparedStatement pst = cn.prepareStatement(sql);
					pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
					// Keyed by the code field rather than itemManagerId; the two match for an
					// existing user because writeItem copied the id into that field and editing
					// keeps it locked.
					pst.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
					pst.executeUpdate();
					fis.close();
					pst.close();

					// copy the temporary file to the directory
					File itemFile = ClassImage.createItemFile(itemManagerId,"USER");
					try {
						InputStream inStream = new FileInputStream(imageFileTmpComppressed);
						OutputStream outStream = new FileOutputStream(itemFile);
						try {
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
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
						// A failed local copy removes the partial file and clears returnCode,
						// which suppresses the success snackbar; the database write has already
						// happened.
						itemFile.delete();
						Log.e("File Err", String.valueOf(e.getMessage()));
						info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
						returnCode = false;
					}
					// delete the temporary files
					imageFileTmp.delete();
					imageFileTmpComppressed.delete();
					imageFileTmp = null;
					imageFileTmpComppressed = null;
				}

				// Copies the whole user row plus an 'update' tag into log_user, so log_user's
				// columns must be the user columns in the same order followed by one extra column.
				sql="insert into log_user  select *,'update' from user ";
				sql += "WHERE user_id = ? \n";
				st = cn.prepareStatement(sql);
				st.setString(1, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
				st.executeUpdate();
				st.close();

				setDisabledAfterUpdate();
				if (returnCode) info.showSnack(activity, view, getString(R.string.successUserUpdated), R.color.colorSuccess, R.color.colorWhite);
			}
		} catch (SQLException se) {
			returnCode = false;
			Log.e("JBDC Err", String.valueOf(se.getMessage()));
			info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
		} catch (Exception e) {
			returnCode = false;
			Log.e("Class.forName Err", String.valueOf(e.getMessage()));
			info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException se) {
					Log.e("Class.forName Err", String.valueOf(se.getMessage()));
				}
			}
			if (rsOpened) {
				try {
					rs.close();
				} catch (SQLException se) {
					Log.e("Class.forName Err", String.valueOf(se.getMessage()));
				}
			}
			if (cn != null) {
				try {
					cn.close();
				} catch (SQLException se) {
					Log.e("Connection Err", String.valueOf(se.getMessage()));
				}
			}
		}
		return returnCode;
	}
	/**
	 * Same flow as updateItem, but it creates the row and then switches the fragment to edit mode.
	 */
	private boolean insertItem() {
		boolean returnCode = true;

		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean rsOpened = false;
		try {
			Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
			cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
			if (cn == null) {
				info.showToast(activity, "Bağlantı hatası...", false);
			} else {
				sql = "";
				// 18 columns are listed. The values are 7 placeholders (firm, key, code, name,
				// mail, phone, password), five literal rights flags in the listed column order, a
				// null picture, a creation time, a creator placeholder, an update time, an updater
				// placeholder and the source tag.
				sql += "INSERT INTO user ( \n";
				sql += "     firm_id \n";
				sql += "    ,user_id \n";
				sql += "    ,user_code \n";
				sql += "    ,user_name \n";
				sql += "    ,user_mail \n";
				sql += "    ,user_phone \n";
				sql += "    ,user_password \n";
				sql += "    ,right_firm_edit \n";
				sql += "    ,right_user_definition \n";
				sql += "    ,right_item_definition \n";
				sql += "    ,right_location_definition \n";
				sql += "    ,right_transaction \n";
				sql += "    ,user_image \n";
				sql += "    ,create_date \n";
				sql += "    ,create_user_id \n";
				sql += "    ,update_date \n";
				sql += "    ,update_user_id \n";
				sql += "    ,cmd_source \n";
				sql += ") VALUES ( \n";
				sql += "     ? \n";
				sql += "    ,? \n";
				sql += "    ,? \n";
				sql += "    ,? \n";
				sql += "    ,? \n";
				sql += "    ,? \n";
				sql += "    ,? \n";

				if (cBoxEditFirm.isChecked()){sql += "    ,1 \n";}
				else{sql += "    ,0 \n";}
				if (cBoxUserDef.isChecked()){sql += "    ,1 \n";}
				else{sql += "    ,0 \n";}
				if (cBoxItemDef.isChecked()){sql += "    ,1 \n";}
				else{sql += "    ,0 \n";}
				if (cBoxLocationDef.isChecked()){sql += "    ,1 \n";}
				else{sql += "    ,0 \n";}
				if (cBoxItemTransferDef.isChecked()){sql += "    ,1 \n";}
				else{sql += "    ,0 \n";}

				// The picture starts null and is filled by the separate update below when one was
				// chosen.
				sql += "    ,null \n";
				sql += "    ,now() \n";
				sql += "    ,? \n";
				sql += "    ,now() \n";
				sql += "    ,? \n";
				sql += "    ,'android' \n";
				sql += "); \n";

				st = cn.prepareStatement(sql);
				// The nine bound parameters follow the placeholder order described above, with the
				// logged-in user's code as both creator and updater.
				st.setString(1, String.valueOf(ActivityMain.firm_id));
				st.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
				st.setString(3, eTxtUserCode.getText().toString());
				st.setString(4, eTxtUserName.getText().toString());
				st.setString(5, eTxtUserMail.getText().toString());
				st.setString(6, eTxtUserPhone.getText().toString());
				st.setString(7, eTxtUserPass.getText().toString());
				st.setString(8, String.valueOf(ActivityMain.user_code));
				st.setString(9, String.valueOf(ActivityMain.user_code));
				st.executeUpdate();
				st.close();

				if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
					sql = "";
					sql = "update user set user_image=? \n";
					sql += "WHERE user_id = ? \n";
					FileInputStream fis = new FileInputStream(imageFileTmpComppressed);

					PreparedStatement pst = cn.prepareStatement(sql);
					pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
					pst.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
					pst.executeUpdate();
					fis.close();
					pst.close();

					// copy the temporary file to the directory
					File itemFile = ClassImage.createItemFile(eTxtUserCode.getText().toString(),"USER");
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
						itemFile.delete();
						Log.e("File Err", String.valueOf(e.getMessage()));
						info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
						returnCode = false;
					}
					// delete the temporary files
					imageFileTmp.delete();
					imageFileTmpComppressed.delete();
					imageFileTmp = null;
					imageFileTmpComppressed = null;
				}

				// Same audit copy as in updateItem, tagged 'insert'.
				sql="insert into log_user  select *,'insert' from user ";
				sql += "WHERE user_id = ? \n";
				st = cn.prepareStatement(sql);
				st.setString(1, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
				st.executeUpdate();
				st.close();

				// From here on the row exists, so the next save goes through updateItem with this
				// code as the key, and the code field is locked.
				newUser=false;
				itemManagerId = eTxtUserCode.getText().toString();
				setDisabledAfterUpdate();
				if (returnCode) info.showSnack(activity, view, getString(R.string.successUserInserted), R.color.colorSuccess, R.color.colorWhite);
			}
		} catch (SQLException se) {
			returnCode = false;
			Log.e("JBDC Err", String.valueOf(se.getMessage()));
			info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
		} catch (Exception e) {
			returnCode = false;
			Log.e("Class.forName Err", String.valueOf(e.getMessage()));
			info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException se) {
					Log.e("Class.forName Err", String.valueOf(se.getMessage()));
				}
			}
			if (rsOpened) {
				try {
					rs.close();
				} catch (SQLException se) {
					Log.e("Class.forName Err", String.valueOf(se.getMessage()));
				}
			}
			if (cn != null) {
				try {
					cn.close();
				} catch (SQLException se) {
					Log.e("Connection Err", String.valueOf(se.getMessage()));
				}
			}
		}
		return returnCode;
	}

	/**
	 * Checks run in order and stop at the first failure, which gets an error message and focus;
	 * the menu is closed so the field is visible. Name needs at least 6 characters, code at least
	 * 3, the mail must pass info.isEmailValid, and the password needs at least 6 characters and
	 * must equal the repeat field.
	 */
	private boolean controlFields(){
		boolean returnCode=false;

		if (eTxtUserName.getText().toString().length() < 6) {
			eTxtUserName.setError(getString(R.string.validUserName));
			eTxtUserName.requestFocus();
			fabMenuEdit.close(true);
		}else if (eTxtUserCode.getText().toString().length() < 3) {
			eTxtUserCode.setError(getString(R.string.validUserCode));
			eTxtUserCode.requestFocus();
			fabMenuEdit.close(true);
		}else if (!info.isEmailValid(eTxtUserMail.getText().toString())) {
			eTxtUserMail.setError(getString(R.string.validEmail));
			eTxtUserMail.requestFocus();
			fabMenuEdit.close(true);
		}else if (eTxtUserPhone.getText().toString().length() > 0 && eTxtUserPhone.getText().toString().replace("(","").replace(")","").replace(" ","").replace("-","").length() != 10) {
			eTxtUserPhone.setError(getString(R.string.validPhoneNumber));
			eTxtUserPhone.requestFocus();
			fabMenuEdit.close(true);
		}else if (eTxtUserPass.getText().toString().length() < 6) {
			eTxtUserPass.setError(getString(R.string.validPass));
			eTxtUserPass.requestFocus();
			fabMenuEdit.close(true);
		}else if (!eTxtUserPass.getText().toString().equals(eTxtUserPassAgain.getText().toString())) {
			eTxtUserPassAgain.setError(getString(R.string.validPassCouple));
			eTxtUserPassAgain.requestFocus();
			fabMenuEdit.close(true);
		}else {
			returnCode=true;
		}
		return returnCode;
	}

	/**
	 * Fetches the stored picture for the current key and writes it under the user folder of the
	 * firm directory as <code>.jpeg. writeImage then shows it only if ClassImage.createItemFile
	 * resolves to that same path.
	 */
	private boolean checkImage() {
		boolean returnCode = true;

		Connection cn = null;
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
			cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
			if (cn == null) {
				// This local helper shadows the field of the same name.
				ClassInformation info = new ClassInformation();
				info.showToast(activity, "Bağlantı hatası...", false);
			} else {
				String sql = "";
				sql += "select user_image from user where user_image is not null and user_id=?";
				pst = cn.prepareStatement(sql);
				pst.setString(1, ActivityMain.firm_id + "_" + itemManagerId);
				rs = pst.executeQuery();
				// Only the first row is used; with no row, or a null picture, no file is written
				// and writeImage falls back to the default drawable.
				if (rs.next()) {
					Blob b = rs.getBlob(1);
					// Blob positions start at 1 under JDBC, so this reads the whole blob; its
					// length is cast to int.
					byte[] barr = b.getBytes(1, (int) b.length());
					FileOutputStream fout=new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/USER/" + eTxtUserCode.getText().toString() + ".jpeg");
					try {
						fout.write(barr);
					} finally {
						fout.close();
					}
				}
			}
		} catch (SQLException se) {
			returnCode = false;
			Log.e("JBDC Err", String.valueOf(se.getMessage()));
		} catch (Exception e) {
			returnCode = false;
			Log.e("Class.forName Err", String.valueOf(e.getMessage()));
		} finally {
			if (pst != null) { try { pst.close(); } catch (SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}}
			if (rs != null) { try { rs.close(); } catch (SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}}
			if (cn != null) { try { cn.close(); } catch (SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}}
		}
		return returnCode;
	}
	/**
	 * Runs on the UI thread after checkImage; the progress dialog is hidden on both branches.
	 */
	private void writeImage(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					File itemFile = ClassImage.createItemFile(eTxtUserCode.getText().toString(),"USER");
					if (itemFile.exists()) {
						imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
						info.hideProgress(progress);
					} else {
						imViewUser.setImageResource(R.drawable.profile);
						info.hideProgress(progress);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Must run after onCreateView, since it reads getView; onActivityCreated guarantees that
	 * order.
	 */
	private void preDefine() {
		activity = getActivity();
		view = getView();
		info = new ClassInformation();
		progress = info.startProgress(activity, progress);
		progress.dismiss();

		// change header title
		TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
		// The title view belongs to the host activity, not to this fragment's layout.
		txtTitle.setText(getString(R.string.FragmentUser));

		// listener for take picture
		cardViewItemImage = (CardView) view.findViewById(R.id.cardViewItemImage);
		// Tapping the picture card leads, once permission is granted, to the camera/gallery menu.
		cardViewItemImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkForPermission();
			}
		});

		// content of the fragment
		itemManagerId = getArguments().getString("itemManagerId");
		imViewUser = (ImageView) view.findViewById(R.id.imViewUser);
		eTxtUserName = (EditText) view.findViewById(R.id.eTxtUserName);
		eTxtUserCode = (EditText) view.findViewById(R.id.eTxtUserCode);
		eTxtUserMail = (EditText) view.findViewById(R.id.eTxtUserMail);
		eTxtUserPhone = (EditText) view.findViewById(R.id.eTxtUserPhone);
		eTxtUserPass = (EditText) view.findViewById(R.id.eTxtUserPass);
		eTxtUserPassAgain = (EditText) view.findViewById(R.id.eTxtUserPassAgain);

		cBoxUserDef = (CheckBox) view.findViewById(R.id.cBoxUserDef);
		cBoxItemDef = (CheckBox) view.findViewById(R.id.cBoxItemDef);
		cBoxLocationDef = (CheckBox) view.findViewById(R.id.cBoxLocationDef);
		cBoxItemTransferDef = (CheckBox) view.findViewById(R.id.cBoxItemTransferDef);
		cBoxEditFirm = (CheckBox) view.findViewById(R.id.cBoxEditFirm);

		// Any edit or checkbox change enables save. Programmatic setText and setChecked calls fire
		// these listeners too, which is why writeItem disables save again afterwards.
		eTxtUserName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		eTxtUserCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		eTxtUserMail.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		eTxtUserPhone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		eTxtUserPass.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		eTxtUserPassAgain.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {fabBottom.setEnabled(true);}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});

		cBoxUserDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {fabBottom.setEnabled(true);}
		});
		cBoxItemDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {fabBottom.setEnabled(true);}
		});
		cBoxLocationDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {fabBottom.setEnabled(true);}
		});
		cBoxItemTransferDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {fabBottom.setEnabled(true);}
		});
		cBoxEditFirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {fabBottom.setEnabled(true);}
		});

		ScrollView scrollView = (ScrollView) view.findViewById(R.id.main_scrollview);
		// The scroll listener needs API 23, so older devices keep the menu always shown. A move of
		// more than 20 pixels counts: with oldScrollY 100, scrollY 125 hides the menu and scrollY
		// 75 shows it, while small jitter is ignored. Only users with the user-definition right
		// get this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (ActivityMain.rightUserDefinition){
						if ((scrollY > (oldScrollY + 20)) && allowGone) {
							allowGone = false;
							allowVisible = true;
							ClassImage.hideFabMenu(fabMenuEdit);
						}

						if ((scrollY < (oldScrollY - 20)) && allowVisible) {
							allowVisible = false;
							allowGone = true;
							ClassImage.showFabMenu(fabMenuEdit);
						}
					}
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
			imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
			ClassImage.setImageFileTmpComppressed(maxEdge, imageFileTmp, imageFileTmpComppressed);
			fabBottom.setEnabled(true);
		} else if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			new File(selectedImageUri.getPath());
			String imageFileName = "imageTmp.jpeg";

			File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/USER");
			File to = new File(storageDir, imageFileName);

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
				return;
			} catch (Exception e) {
				return;
			}
			imageFileTmp = to;
			imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
			ClassImage.setImageFileTmpComppressed(maxEdge, imageFileTmp, imageFileTmpComppressed);
			fabBottom.setEnabled(true);

		}
	}

	/**
	 * Storage permission is needed because pictures live on external storage. Request code 101 is
	 * not checked by onRequestPermissionsResult.
	 */
	private void checkForPermission() {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			int requestWriteExternal = 101;
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestWriteExternal);
		} else {
			showImageSelectMenu();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grant array means the request was interrupted and is treated as a denial. The
		// outcome is stored in ActivityMain.permissionStorage, which writeItem reads.
		if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			ActivityMain.permissionStorage=false;
			info.showSnack(activity, view, getString(R.string.permissionStorage), R.color.colorWarning, R.color.colorWhite);
		} else {
			ActivityMain.permissionStorage=true;
			showImageSelectMenu();
		}
	}

	private void showImageSelectMenu() {
		final CharSequence[] items = {getString(R.string.newPhoto), getString(R.string.chooseFromGallery), getString(R.string.cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.addPhoto));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is identified by comparing the tapped label with the string
				// resources, so the three labels must differ.
				if (items[item].equals(getString(R.string.newPhoto))) {
					takePhoto();
				} else if (items[item].equals(getString(R.string.chooseFromGallery))) {
					pickPhoto();
				} else if (items[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Proceeds only if ClassImage.checkFolder("USER") returns true and some app can handle the
	 * capture intent. Both temporary files are recreated first, so an older unsaved picture is
	 * discarded.
	 */
	private void takePhoto() {
		// check if folder exists
		if (ClassImage.checkFolder("USER")) {
			// Intent to take a photo
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// check if there is a camera to capture
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				// create the temporary image files
				imageFileTmp = null;
				imageFileTmpComppressed = null;
				try {
					imageFileTmp = ClassImage.createTmpImageFile();
					imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
				}
				// If creating the temporary file failed, imageFileTmp stays null and the camera is
				// not launched.
				if (imageFileTmp != null) {
					Uri photoURI = Uri.fromFile(imageFileTmp);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				}
			}
		}
	}

	/**
	 * Same preparation as takePhoto; the picked content itself is copied in onActivityResult,
	 * while the compressed temporary created here is the compression target.
	 */
	private void pickPhoto() {
		// check if folder exists
		if (ClassImage.checkFolder("USER")) {
			// Intent to pick a file
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// check if there is a file app
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				// create the temporary image files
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
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					startActivityForResult(intent, REQUEST_IMAGE_PICK);
				}
			}
		}
	}

	/**
	 * The buttons are looked up in the activity layout, so this must run after preDefine has set
	 * the activity field.
	 */
	private void setFloatActionMenu() {
		fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
		fabMiddle = (FloatingActionButton) activity.findViewById(R.id.fab2);
		fabBottom = (FloatingActionButton) activity.findViewById(R.id.fab3);
		fabMenuEdit.setClosedOnTouchOutside(true);
		fabMenuEdit.setVisibility(View.VISIBLE);

		menus.add(fabMenuEdit);

		// Each menu appears after a staggered delay: the first after 400 ms, the next after 550
		// ms, and so on.
		int delay = 400;
		for (final FloatingActionMenu menu : menus) {
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					menu.showMenuButton(true);
				}
			}, delay);
			delay += 150;
		}

		fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabMenuEdit.toggle(true);
			}});
		fabMiddle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setEnabledForEditing();
			}});
		fabBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validation runs on the UI thread. The database work runs on a worker thread and
				// goes through insertItem or updateItem according to newUser, with the progress
				// dialog shown around it.
				if (controlFields()){
					// internet connection check
					boolean checkNet = ClassInformation.checkForInternet(activity);
					if (checkNet) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								info.showProgress(progress, activity);
								if (newUser) {
									insertItem();
								} else {
									updateItem();
								}
								info.hideProgress(progress);
							}
						}).start();
					}
				}
			}});

	}

	@Override
	public void onResume(){
		// Runs on every return to this fragment, so the shared menu visibility is re-applied even
		// if another fragment changed it.
		super.onResume();

		// set active fragment
		ActivityMain.activeFragment = "FragmentUser";

		// show the fab menu only with the user definition right
		if (ActivityMain.rightUserDefinition) {
			// Only users holding the user-definition right see the edit menu at all.
			ClassImage.showFabMenu(fabMenuEdit);
		} else {
			ClassImage.hideFabMenu(fabMenuEdit);
		}

		// deactivate fab ExportTable
		android.support.design.widget.FloatingActionButton fabExport = (android.support.design.widget.FloatingActionButton)activity.findViewById(R.id.fabExport);
		// The export button belongs to the activity and has no use on this screen.
		ClassImage.hideFAB(fabExport);

		// show interstitial ad
		ClassInformation.showInterstitialAd();
	}

}
