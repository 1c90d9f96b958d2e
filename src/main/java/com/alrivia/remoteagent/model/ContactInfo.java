/*
 * Carries one contact and its call data, with every string field starting as "" rather than null.
 * clear and copy cover the same fields, so a new field must be added to both and, if it travels in
 * command text, given a tag in CommandDefine and handled in CommandParser.
 */
package com.alrivia.remoteagent.model;

import java.io.Serializable;

public class ContactInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Values for callType, set by CommandParser.parse from the message prefix.
   */
  public static final int CALL_DISTRIBUTE = 0;
  public static final int CALL_TRANSFER = 1;

  public String uid = "";
  public String firstName = "";
  public String lastName = "";
  public String phone = "";
  public String mobilePhone = "";
  public String otherPhone = "";
  public String email = "";
  public String website = "";
  public String fax = "";
  public String company = "";
  public String jobTitle = "";
  public String streetAddr = "";
  public String city = "";
  public String state = "";
  public String country = "";
  public String zip = "";
  public String notes = "";

  public String callResult = "";
  public String callStartTime = "";
  public String callDuration = "";
  public String recFilePath = "";
  public String others = "";

  /**
   * Set from parse's agent argument, not from the message body.
   */
  public String assignedAgent = "";
  public String cbScheduledTime = "";
  public String cbSetTime = "";

  public int callType = CALL_DISTRIBUTE;

  public void clear()
  {
    uid = "";
    firstName = "";
    lastName = "";
    phone = "";
    mobilePhone = "";
    otherPhone = "";
    email = "";
    website = "";
    fax = "";
    company = "";
    jobTitle = "";
    streetAddr = "";
    city = "";
    state = "";
    country = "";
    zip = "";
    notes = "";
    callResult = "";
    callStartTime = "";
    callDuration = "";
    recFilePath = "";
    others = "";
    assignedAgent = "";
    cbScheduledTime = "";
    cbSetTime = "";
    callType = CALL_DISTRIBUTE;
  }

  /**
   * Copies each field one by one; String values are immutable, so sharing them leaves the copy
   * independent of this object.
   */
  public ContactInfo copy()
  {
    ContactInfo copy = new ContactInfo();
    copy.uid = uid;
    copy.firstName = firstName;
    copy.lastName = lastName;
    copy.phone = phone;
    copy.mobilePhone = mobilePhone;
    copy.otherPhone = otherPhone;
    copy.email = email;
    copy.website = website;
    copy.fax = fax;
    copy.company = company;
    copy.jobTitle = jobTitle;
    copy.streetAddr = streetAddr;
    copy.city = city;
    copy.state = state;
    copy.country = country;
    copy.zip = zip;
    copy.notes = notes;
    copy.callResult = callResult;
    copy.callStartTime = callStartTime;
    copy.callDuration = callDuration;
    copy.recFilePath = recFilePath;
    copy.others = others;
    copy.assignedAgent = assignedAgent;
    copy.cbScheduledTime = cbScheduledTime;
    copy.cbSetTime = cbSetTime;
    copy.callType = callType;
    return copy;
  }

  /**
   * Joins first and last name with one space, skipping empty parts, and falls back to phone when
   * both are empty; e.g. first "" and last "Lee" gives "Lee". Both name fields must be non-null.
   */
  public String displayName()
  {
    StringBuilder sb = new StringBuilder();
    if (!firstName.isEmpty())
    {
      sb.append(firstName);
    }
    if (!lastName.isEmpty())
    {
      if (sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(lastName);
    }
    if (sb.length() == 0)
    {
      sb.append(phone);
    }
    return sb.toString();
  }
}
