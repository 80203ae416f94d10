/*
 * Holds one user's contact details and five yes/no permission flags for a report listing. The
 * constructor fills every field at once, and each field then has its own getter and setter. The
 * setters change only their own field and check nothing, so a row can be edited one flag at a time
 * after it is built.
 */
package com.lorrerex.inventory.lists;

public class ReportUserAccess {
    /**
     * These fields have no access modifier, so code in the same package can read or write them
     * directly without going through the accessors.
     */
    String userCode;
    String userName;
    String userMail;
    String userPhone;
    /**
     * Each right is a plain boolean, so there is no third "unknown" state: false means either
     * denied or never set.
     */
    boolean rightFirmEdit;
    boolean rightUserDefinition;
    boolean rightItemDefinition;
    boolean rightLocationDefinition;
    boolean rightTransactionDefinition;

    /**
     * The five boolean parameters come after the four strings and are matched by position only.
     * Swapping two of them still compiles but grants the wrong rights. Strings are stored as
     * given, null included.
     */
    public ReportUserAccess(String userCode, String userName, String userMail, String userPhone, boolean rightFirmEdit, boolean rightUserDefinition, boolean rightItemDefinition, boolean rightLocationDefinition, boolean rightTransactionDefinition) {
        this.userCode = userCode;
        this.userName = userName;
        this.userMail = userMail;
        this.userPhone = userPhone;
        this.rightFirmEdit = rightFirmEdit;
        this.rightUserDefinition = rightUserDefinition;
        this.rightItemDefinition = rightItemDefinition;
        this.rightLocationDefinition = rightLocationDefinition;
        this.rightTransactionDefinition = rightTransactionDefinition;
    }

    public boolean isRightItemDefinition() {
        return rightItemDefinition;
    }

    public void setRightItemDefinition(boolean rightItemDefinition) {
        this.rightItemDefinition = rightItemDefinition;
    }

    public boolean isRightLocationDefinition() {
        return rightLocationDefinition;
    }

    public void setRightLocationDefinition(boolean rightLocationDefinition) {
        this.rightLocationDefinition = rightLocationDefinition;
    }

    public boolean isRightTransactionDefinition() {
        return rightTransactionDefinition;
    }

    public void setRightTransactionDefinition(boolean rightTransactionDefinition) {
        this.rightTransactionDefinition = rightTransactionDefinition;
    }

    public boolean isRightUserDefinition() {
        return rightUserDefinition;
    }

    public void setRightUserDefinition(boolean rightUserDefinition) {
        this.rightUserDefinition = rightUserDefinition;
    }

    public boolean isRightFirmEdit() {
        return rightFirmEdit;
    }

    public void setRightFirmEdit(boolean rightFirmEdit) {
        this.rightFirmEdit = rightFirmEdit;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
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

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
