/*
 * Defines the text tokens of the agent command protocol: status messages, prefixes that open a
 * call command, and numbered tags that mark each contact value inside a call message.
 */
package com.alrivia.remoteagent.command;

public final class CommandDefine
{
  private CommandDefine()
  {
  }

  // ── Agent status commands ────────────────────────────────────────────────
  public static final String AGENT_STATUS_PREFIX = "AGENTSTS=";
  /**
   * Full status messages; the digit after the prefix is the code that
   * CommandParser.composeAgentStatus maps from 0, 1 and 2.
   */
  public static final String AGENT_STATUS_ONLINE = "AGENTSTS=1";
  public static final String AGENT_STATUS_OFFLINE = "AGENTSTS=0";
  public static final String AGENT_STATUS_BUSY = "AGENTSTS=2";

  // ── Call commands ────────────────────────────────────────────────────────
  public static final String ECALL_START = "ECSOWCALL=";
  public static final String ECALL_CALLBACK = "ECSOWCBACK=";
  public static final String ECALL_DONOTCALL = "ECSOWDNC=";
  /**
   * Every field tag begins with this same three-character sequence, so a parsed value ends where
   * the next tag starts, and a composed message ends with this sequence alone.
   */
  public static final String ECALL_END = "+|*";
  public static final String ECALL_TFSTART = "ECSOWTFCALL=";
  public static final String ECALL_ACDSTART = "ECSOWACDCALL=";

  // ── Field tags ───────────────────────────────────────────────────────────
  public static final String EUNID = "+|*0-";
  /**
   * Each tag number is followed by a hyphen, so the tag for 1 does not match inside the tag for
   * 10.
   */
  public static final String EFIRST_NAME = "+|*1-";
  public static final String ELAST_NAME = "+|*2-";
  public static final String EPHONE = "+|*3-";
  public static final String EEMAIL = "+|*4-";
  public static final String EWEBSITE = "+|*5-";
  public static final String EFAX = "+|*6-";
  public static final String ECOMPANY = "+|*7-";
  public static final String EJOB_TITLE = "+|*8-";
  public static final String EADDRESS = "+|*9-";
  public static final String ECITY = "+|*10-";
  public static final String ESTATE = "+|*11-";
  public static final String ECOUNTRY = "+|*12-";
  public static final String EZIP = "+|*13-";
  public static final String ENOTES = "+|*14-";
  public static final String ECALL_RESULT = "+|*15-";
  public static final String ECALL_START_TIME = "+|*16-";
  public static final String ECALL_DURATION = "+|*17-";
  public static final String EREC_FILE_PATH = "+|*18-";
  public static final String EOTHERS = "+|*19-";
  public static final String ECB_SCHEDULED_TIME = "+|*20-";
  public static final String ECB_SET_TIME = "+|*21-";

  // ── Defaults / constants ─────────────────────────────────────────────────
  public static final String DEFAULT_SERVER_AGENT = "alrivia0001";
}
