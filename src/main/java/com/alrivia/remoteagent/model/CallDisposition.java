/*
 * Plain mutable holder pairing an integer status with a field name and a description.
 */
package com.alrivia.remoteagent.model;

public class CallDisposition
{
  public int status;
  public String field;
  public String description;

  public CallDisposition()
  {
  }

  public CallDisposition(int status, String field, String description)
  {
    this.status = status;
    this.field = field;
    this.description = description;
  }
}
