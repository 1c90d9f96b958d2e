/*
 * Tracks the latest network measurements for a call and grades them into five levels. update
 * clamps each input into range, updateQuality replaces only the measurements while keeping codec
 * and bitrate, and the grading and description methods recompute from the stored values on each
 * call.
 */
package com.alrivia.remoteagent.model;

import java.util.Locale;

public class CallQuality
{
  public static final int QUALITY_BAD = 1;
  public static final int QUALITY_POOR = 2;
  public static final int QUALITY_FAIR = 3;
  public static final int QUALITY_GOOD = 4;
  public static final int QUALITY_EXCELLENT = 5;

  private String codecName = "Unknown";
  private int bitrate;
  private int latency;
  private float packetLoss;
  private float jitter;
  private int signalStrength;

  /**
   * Signal is clamped to 0..5 and loss to 0..100; jitter, latency and bitrate are floored at 0; a
   * null or empty codec becomes "Unknown".
   */
  public void update(int signal, float loss, float jitterMs, int latencyMs, String codec, int rate)
  {
    this.signalStrength = Math.max(0, Math.min(5, signal));
    this.packetLoss = Math.max(0, Math.min(100, loss));
    this.jitter = Math.max(0, jitterMs);
    this.latency = Math.max(0, latencyMs);
    this.codecName = codec != null && !codec.isEmpty() ? codec : "Unknown";
    this.bitrate = Math.max(0, rate);
  }

  public void updateQuality(int signal, float loss, float jitterMs, int latencyMs)
  {
    update(signal, loss, jitterMs, latencyMs, this.codecName, this.bitrate);
  }

  public int getSignalStrength()
  {
    return signalStrength;
  }

  public float getPacketLoss()
  {
    return packetLoss;
  }

  public float getJitter()
  {
    return jitter;
  }

  public int getLatency()
  {
    return latency;
  }

  public String getCodecName()
  {
    return codecName;
  }

  public int getBitrate()
  {
    return bitrate;
  }

  public int getQualityLevel()
  {
    // Bands are checked from worst to best and the first match wins, so one bad metric sets the
    // level. Example: loss 3, latency 120, jitter 5 passes the first two bands and hits loss > 2,
    // giving FAIR.
    if (packetLoss > 10 || latency > 500 || jitter > 100)
    {
      return QUALITY_BAD;
    }
    else if (packetLoss > 5 || latency > 300 || jitter > 50)
    {
      return QUALITY_POOR;
    }
    else if (packetLoss > 2 || latency > 150 || jitter > 20)
    {
      return QUALITY_FAIR;
    }
    else if (packetLoss > 0.5F || latency > 100 || jitter > 10)
    {
      return QUALITY_GOOD;
    }
    else
    {
      return QUALITY_EXCELLENT;
    }
  }

  public String getQualityDescription()
  {
    switch (getQualityLevel())
    {
      case QUALITY_EXCELLENT:
        return "Excellent";
      case QUALITY_GOOD:
        return "Good";
      case QUALITY_FAIR:
        return "Fair";
      case QUALITY_POOR:
        return "Poor";
      case QUALITY_BAD:
        return "Bad";
      default:
        return "Unknown";
    }
  }

  public String getDetailedInfo()
  {
    // Locale.US keeps the decimal separator a period whatever the default locale.
    return String.format(Locale.US, "Codec: %s\nBitrate: %d kbps\nLatency: %d ms\nPacket Loss: %.1f%%\nJitter: %.1f ms", codecName, bitrate, latency, packetLoss, jitter);
  }

  public boolean isGoodQuality()
  {
    // True for FAIR, GOOD and EXCELLENT.
    return getQualityLevel() >= QUALITY_FAIR;
  }

  public static int signalStrengthFromLevel(int level)
  {
    // Clamps to 1..5, unlike update, which allows 0.
    return Math.max(1, Math.min(5, level));
  }
}
