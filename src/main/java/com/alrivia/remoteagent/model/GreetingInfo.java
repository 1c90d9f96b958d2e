/*
 * Plain holder for a greeting's description and its path.
 */
package com.alrivia.remoteagent.model;

public class GreetingInfo
{
  public String description;
  public String path;

  public GreetingInfo()
  {
  }

  public GreetingInfo(String description, String path)
  {
    this.description = description;
    this.path = path;
  }
}
