/*
 * Holds one notification as six String fields, each with a plain getter and setter that does no
 * checks. A field stays null until its setter runs, and it accepts null or empty text. The field
 * names match the NotificationList keys in InstituteModel.
 */
package com.zenvolor.eyoklama.Models;

import java.io.Serializable;

/**
 * Implements Serializable without a serialVersionUID, so Java derives the id from the class shape,
 * and changing the fields breaks reading earlier serialized copies.
 */
public class NotificationListModel implements Serializable {
    private String NtfId;
    private String SenderUserType;
    private String NtfTitle;
    private String NtfContent;
    private String NtfSendDate;
    private String NtfReadDate;

    public String getNtfId() {
        return NtfId;
    }

    public void setNtfId(String ntfId) {
        NtfId = ntfId;
    }

    public String getSenderUserType() {
        return SenderUserType;
    }

    public void setSenderUserType(String senderUserType) {
        SenderUserType = senderUserType;
    }

    public String getNtfTitle() {
        return NtfTitle;
    }

    public void setNtfTitle(String ntfTitle) {
        NtfTitle = ntfTitle;
    }

    public String getNtfContent() {
        return NtfContent;
    }

    public void setNtfContent(String ntfContent) {
        NtfContent = ntfContent;
    }

    public String getNtfSendDate() {
        return NtfSendDate;
    }

    public void setNtfSendDate(String ntfSendDate) {
        NtfSendDate = ntfSendDate;
    }

    public String getNtfReadDate() {
        return NtfReadDate;
    }

    public void setNtfReadDate(String ntfReadDate) {
        NtfReadDate = ntfReadDate;
    }
}
