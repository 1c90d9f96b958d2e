/*
 * Holds one process-wide FIFO of contacts, reached through get(); every method locks the same
 * instance, so threads adding and taking contacts see a consistent queue.
 */
package com.alrivia.remoteagent.command;

import com.alrivia.remoteagent.model.ContactInfo;

import java.util.ArrayDeque;
import java.util.Deque;

public final class AgentCommandQueue
{
  private static final AgentCommandQueue INSTANCE = new AgentCommandQueue();

  private final Deque<ContactInfo> queue = new ArrayDeque<ContactInfo>();

  private AgentCommandQueue()
  {
  }

  public static AgentCommandQueue get()
  {
    return INSTANCE;
  }

  public synchronized void add(ContactInfo contact)
  {
    // Null contacts are dropped, so poll and peek return null only when the queue is empty.
    if (contact != null)
    {
      queue.addLast(contact);
    }
  }

  public synchronized ContactInfo poll()
  {
    return queue.pollFirst();
  }

  public synchronized ContactInfo peek()
  {
    return queue.peekFirst();
  }

  public synchronized void clear()
  {
    queue.clear();
  }

  public synchronized int size()
  {
    return queue.size();
  }
}
