/*
 * Lists two G.711 codecs with their RTP payload types and bitrates, and maps payload numbers or
 * profile strings to them.
 */
package com.alrivia.remoteagent.model;

public enum CodecType
{
  PCMU("G711 uLaw", 0, 64000), PCMA("G711 aLaw", 8, 64000);

  public final String displayName;
  public final int payloadType;
  public final int bitrate;

  private CodecType(String displayName, int payloadType, int bitrate)
  {
    this.displayName = displayName;
    this.payloadType = payloadType;
    this.bitrate = bitrate;
  }

  public String profileEntry()
  {
    // E.g. PCMU gives "G711 uLaw/8000/1".
    return displayName + "/8000/1";
  }

  public static CodecType fromPayload(int pt)
  {
    for (CodecType codec : values())
    {
      if (codec.payloadType == pt)
      {
        return codec;
      }
    }
    // Unknown payload types return null, unlike fromProfile.
    return null;
  }

  public static CodecType fromProfile(String profile)
  {
    if (profile == null)
    {
      return PCMU;
    }

    String lower = profile.toLowerCase();
    int ulawPos = lower.indexOf("ulaw");
    int alawPos = lower.indexOf("alaw");

    // When both names appear the earlier one wins: "G711 aLaw/8000/1, G711 uLaw/8000/1" gives
    // PCMA. Null or unmatched profiles fall back to PCMU.
    if (ulawPos >= 0 && (alawPos < 0 || ulawPos < alawPos))
    {
      return PCMU;
    }
    if (alawPos >= 0)
    {
      return PCMA;
    }
    if (lower.contains("pcmu") || lower.contains("0/8000"))
    {
      return PCMU;
    }
    if (lower.contains("pcma") || lower.contains("8/8000"))
    {
      return PCMA;
    }
    return PCMU;
  }
}
