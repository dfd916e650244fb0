package com.dalvaza.papi.helper;

/**
 * Tracks whether this object started a push session, so open and close can be called more than
 * once.
 */
public class PushAPISession {

  protected PushAPI papi;
  protected boolean opened = false;
  //---------------------------------------------------------------------------

  public PushAPISession(PushAPI papi) throws PushAPIException {
    // Opens the session at once.
    this(papi, true);
  }
  
  /**
   * Constructs a new PushAPISession using the specified PushAPI connection.
   * 
   * @param papi   the PushAPI connection.
   * @param synchronousOpen  a boolean flag indicating whether it should open the session right away. 
   */
  public PushAPISession(PushAPI papi, boolean synchronousOpen) throws PushAPIException {
    this.papi = papi;
    if (synchronousOpen) {
      // Any PushAPIException other than "session exists" comes out of the constructor.
      open();
    }
  }
  //---------------------------------------------------------------------------

  /**
   * Starts a new push API session.
   * If there is already a push API session started, this method has no effect
   */
  public void open() throws PushAPIException  {
    // Calling open again has no effect once this object has opened a session.
    if (!opened) {
      try {
        papi.startPushSession();
        // Set only after startPushSession succeeds, so a failed start leaves the session able to
        // retry.
        opened = true;
      } catch (PushAPISessionExistsException e) {
        // a session is already running: nothing to do
      }
    }
  }

  /**
   * Stops the session only if this object opened it; a session that was already running is left
   * alone.
   */
  public void close() throws PushAPIException  {
    if (opened) {
      papi.stopPushSession(true);
      // Reset only after stopPushSession returns; if it throws, opened stays true and close can be
      // retried.
      opened = false;
    }
  }
}
