/*
 * Turns incoming command text into a ParsedCommand and builds outgoing command text from a
 * contact. parse checks the message prefix and, for the two call prefixes, hands the whole body to
 * parseContact, which pulls each tagged field with extract; composeResult writes the same tags
 * back in a fixed order. All methods are static and keep no state.
 */
package com.alrivia.remoteagent.command;

import com.alrivia.remoteagent.model.ContactInfo;

public final class CommandParser
{
  public static final int TYPE_NONE = 0;
  public static final int TYPE_STATUS_QUERY = 1;
  public static final int TYPE_CALL_DISTRIBUTE = 2;
  public static final int TYPE_CALL_TRANSFER = 3;

  private CommandParser()
  {
  }

  /**
   * Result of parse; contact stays null unless type is a call distribute or a call transfer.
   */
  public static class ParsedCommand
  {
    public int type = TYPE_NONE;
    public String agent = "";
    public ContactInfo contact;
  }

  public static ParsedCommand parse(String agent, String message)
  {
    ParsedCommand result = new ParsedCommand();

    // A null message yields TYPE_NONE with an empty agent and no contact.
    if (message == null)
    {
      return result;
    }

    String body = message.trim();
    result.agent = agent != null ? agent : "";

    // The status prefix is checked first and ends parsing, so anything after it is ignored.
    if (body.startsWith(CommandDefine.AGENT_STATUS_PREFIX))
    {
      result.type = TYPE_STATUS_QUERY;
      return result;
    }

    if (body.startsWith(CommandDefine.ECALL_ACDSTART))
    {
      result.type = TYPE_CALL_DISTRIBUTE;
      result.contact = parseContact(body);
      result.contact.callType = ContactInfo.CALL_DISTRIBUTE;
      result.contact.assignedAgent = result.agent;
    }
    else if (body.startsWith(CommandDefine.ECALL_TFSTART))
    {
      result.type = TYPE_CALL_TRANSFER;
      result.contact = parseContact(body);
      result.contact.callType = ContactInfo.CALL_TRANSFER;
      result.contact.assignedAgent = result.agent;
    }

    // Any other prefix, including the plain call-start prefix, falls through with TYPE_NONE and a
    // null contact, so callers must check type before using contact.
    return result;
  }

  /**
   * Returns the trimmed text between the first occurrence of tag and the next "+|*" or the end of
   * body, or "" when the tag is absent. Example: in "ECSOWACDCALL=+|*0-42+|*3- 555 +|*" the tag
   * "+|*3-" yields "555".
   */
  private static String extract(String body, String tag)
  {
    int start = body.indexOf(tag);

    if (start < 0)
    {
      return "";
    }

    start += tag.length();
    int end = body.indexOf(CommandDefine.ECALL_END, start);

    if (end < 0)
    {
      end = body.length();
    }

    if (end < start)
    {
      return "";
    }

    return body.substring(start, end).trim();
  }

  /**
   * Fields missing from body stay "", never null; mobilePhone, otherPhone, assignedAgent and
   * callType have no tag and keep their defaults.
   */
  public static ContactInfo parseContact(String body)
  {
    ContactInfo contact = new ContactInfo();

    contact.uid = extract(body, CommandDefine.EUNID);
    contact.firstName = extract(body, CommandDefine.EFIRST_NAME);
    contact.lastName = extract(body, CommandDefine.ELAST_NAME);
    contact.phone = extract(body, CommandDefine.EPHONE);
    contact.email = extract(body, CommandDefine.EEMAIL);
    contact.website = extract(body, CommandDefine.EWEBSITE);
    contact.fax = extract(body, CommandDefine.EFAX);
    contact.company = extract(body, CommandDefine.ECOMPANY);
    contact.jobTitle = extract(body, CommandDefine.EJOB_TITLE);
    contact.streetAddr = extract(body, CommandDefine.EADDRESS);
    contact.city = extract(body, CommandDefine.ECITY);
    contact.state = extract(body, CommandDefine.ESTATE);
    contact.country = extract(body, CommandDefine.ECOUNTRY);
    contact.zip = extract(body, CommandDefine.EZIP);
    contact.notes = extract(body, CommandDefine.ENOTES);
    contact.callResult = extract(body, CommandDefine.ECALL_RESULT);
    contact.callStartTime = extract(body, CommandDefine.ECALL_START_TIME);
    contact.callDuration = extract(body, CommandDefine.ECALL_DURATION);
    contact.recFilePath = extract(body, CommandDefine.EREC_FILE_PATH);
    contact.others = extract(body, CommandDefine.EOTHERS);
    contact.cbScheduledTime = extract(body, CommandDefine.ECB_SCHEDULED_TIME);
    contact.cbSetTime = extract(body, CommandDefine.ECB_SET_TIME);

    return contact;
  }

  /**
   * contact must be non-null. Null or empty values are left out, so parseContact on the output
   * gives "" for them; the trailing bare "+|*" ends the last value when read back.
   */
  public static String composeResult(ContactInfo contact, boolean isCallBack)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(isCallBack ? CommandDefine.ECALL_CALLBACK : CommandDefine.ECALL_START);
    append(sb, CommandDefine.EUNID, contact.uid);
    append(sb, CommandDefine.EFIRST_NAME, contact.firstName);
    append(sb, CommandDefine.ELAST_NAME, contact.lastName);
    append(sb, CommandDefine.EPHONE, contact.phone);
    append(sb, CommandDefine.EEMAIL, contact.email);
    append(sb, CommandDefine.EWEBSITE, contact.website);
    append(sb, CommandDefine.EFAX, contact.fax);
    append(sb, CommandDefine.ECOMPANY, contact.company);
    append(sb, CommandDefine.EJOB_TITLE, contact.jobTitle);
    append(sb, CommandDefine.EADDRESS, contact.streetAddr);
    append(sb, CommandDefine.ECITY, contact.city);
    append(sb, CommandDefine.ESTATE, contact.state);
    append(sb, CommandDefine.ECOUNTRY, contact.country);
    append(sb, CommandDefine.EZIP, contact.zip);
    append(sb, CommandDefine.ENOTES, contact.notes);
    append(sb, CommandDefine.ECALL_RESULT, contact.callResult);
    append(sb, CommandDefine.ECALL_START_TIME, contact.callStartTime);
    append(sb, CommandDefine.ECALL_DURATION, contact.callDuration);
    append(sb, CommandDefine.EREC_FILE_PATH, contact.recFilePath);
    append(sb, CommandDefine.EOTHERS, contact.others);
    append(sb, CommandDefine.ECB_SCHEDULED_TIME, contact.cbScheduledTime);
    append(sb, CommandDefine.ECB_SET_TIME, contact.cbSetTime);
    sb.append(CommandDefine.ECALL_END);

    return sb.toString();
  }

  private static void append(StringBuilder sb, String tag, String value)
  {
    if (value != null && !value.isEmpty())
    {
      sb.append(tag).append(value);
    }
  }

  /**
   * A null agent gives the prefix alone.
   */
  public static String composeDoNotCall(String agent)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(CommandDefine.ECALL_DONOTCALL).append(agent != null ? agent : "");
    return sb.toString();
  }

  /**
   * Codes 0 and 2 map to offline and busy; every other value, e.g. 7, gives the online message.
   */
  public static String composeAgentStatus(int status)
  {
    switch (status)
    {
      case 0:
        return CommandDefine.AGENT_STATUS_OFFLINE;
      case 2:
        return CommandDefine.AGENT_STATUS_BUSY;
      case 1:
      default:
        return CommandDefine.AGENT_STATUS_ONLINE;
    }
  }
}
