/*
 * Holds one user's name, mail, phone and password together with five Boolean permission flags, all
 * set at once by the constructor and then read or changed one field at a time through getters and
 * setters.
 */
package com.lorrerex.inventory;

public class tableItemManager {
    // Define
    String userName;
    String userMail;
    String userPhone;
    String userPass;
    /**
     * The flags are boxed Boolean objects, so each getter can return null if null was passed in,
     * and unboxing such a value into a boolean throws a NullPointerException.
     */
    Boolean editFirm;
    Boolean defUser;
    Boolean defItem;
    Boolean defLocation;
    Boolean defTransaction;

    /**
     * Copies each argument straight into the field of the same name, in order, with no checks; any
     * argument, including the flags, may be null.
     */
    public tableItemManager(String _userName, String _userMail, String _userPhone, String _userPass, Boolean _editFirm, Boolean _defUser, Boolean _defItem, Boolean _defLocation, Boolean _defTransaction) {
        this.userName = _userName;
        this.userMail = _userMail;
        this.userPhone = _userPhone;
        this.userPass = _userPass;
        this.editFirm = _editFirm;
        this.defUser = _defUser;
        this.defItem = _defItem;
        this.defLocation = _defLocation;
        this.defTransaction = _defTransaction;
    }

    public Boolean getDefItem() {
        return defItem;
    }

    public void setDefItem(Boolean defItem) {
        this.defItem = defItem;
    }

    public Boolean getDefLocation() {
        return defLocation;
    }

    public void setDefLocation(Boolean defLocation) {
        this.defLocation = defLocation;
    }

    public Boolean getEditFirm() {
        return editFirm;
    }

    public void setEditFirm(Boolean editFirm) {
        this.editFirm = editFirm;
    }

    public Boolean getDefTransaction() {
        return defTransaction;
    }

    public void setDefTransaction(Boolean defTransaction) {
        this.defTransaction = defTransaction;
    }

    public Boolean getDefUser() {
        return defUser;
    }

    public void setDefUser(Boolean defUser) {
        this.defUser = defUser;
    }

    public String getUserMail() {
        return userMail;
    }

    public void setUserMail(String userMail) {
        this.userMail = userMail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
