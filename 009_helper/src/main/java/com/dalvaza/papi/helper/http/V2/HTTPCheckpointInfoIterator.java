/*
 * Walks the checkpoint information stored on the server through a server-side cursor driven by
 * HTTP commands. The constructor opens the cursor and keeps its id; next fetches one entry,
 * nextBatch several, and close releases the cursor. hasNext reads one entry ahead into
 * nextCheckpointName, which next and nextBatch hand out before asking the server again. Once
 * closed, the server is not contacted again, though a peeked entry can still be returned.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.CheckpointInfoIterator;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.util.ArrayList;

public class HTTPCheckpointInfoIterator implements CheckpointInfoIterator {
  /**
   * Server-side cursor id, meaningful only while isOpen is true.
   */
  private int id;
  private HttpPushAPI papi;
  private boolean isOpen;
  private static final String OPEN_CHECKPOINT_ITERATOR = "open_checkpoint_info_iterator";
  private static final String CLOSE_CHECKPOINT_ITERATOR = "close_checkpoint_info_iterator";
  private static final String NEXTBATCH_CHECKPOINT_ITERATOR = "next_batch_checkpoint_info_iterator";
  private static final String NEXT_CHECKPOINT_ITERATOR = "next_checkpoint_info_iterator";
  
  /**
   * One-entry look-ahead filled by hasNext and consumed by next or nextBatch; null when nothing is
   * peeked.
   */
  private CheckpointInfo nextCheckpointName;
  
  protected HTTPCheckpointInfoIterator ( HttpPushAPI papi) throws PushAPIException {
    this.papi = papi;
    this.nextCheckpointName = null;
    this.isOpen = false;
    HTTPCommandParameterContainer params = new HTTPCommandParameterContainer();
    HTTPCommandResult result = papi.process(1, OPEN_CHECKPOINT_ITERATOR, params);

    // Response is the iterator id
    try {
      // The open command answers with the cursor id as text; a non-numeric reply or a read failure
      // becomes UnknownErrorException.
      Integer id = new Integer(Utils.readString(result.getInputStream()));
      this.id = id.intValue();
    }catch (Exception e) {
      this.isOpen = false;
      throw new UnknownErrorException(e);
    }
    this.isOpen = true;
  }
  
  public void close() {
    // Closing twice does nothing; a failed close request is swallowed and the finally still marks
    // the iterator closed.
    if(!this.isOpen) return;
    try {
      HTTPCommandParameterContainer params = new HTTPCommandParameterContainer();
      params.addParameter("iteratorID",String.valueOf(this.id));
      papi.process(1, CLOSE_CHECKPOINT_ITERATOR, params);
    } catch (Exception e) {
      // ignore: the iterator is considered closed anyway
      return;
    }  finally {
      this.isOpen = false;
    }
  }
  
  public CheckpointInfo[] nextBatch(int maxCount) throws UnknownErrorException  {
    if (maxCount <= 0) {
      throw new UnknownErrorException("the parameter \"count\" must be >0");
    }
    // If iterator is peeked, decrement count and add the element
    if(this.nextCheckpointName != null) {
      // The peeked entry takes one requested slot; e.g. nextBatch(1) after hasNext drops the count
      // to 0 and returns that entry without a request.
      if(--maxCount == 0) {
        CheckpointInfo[] resultList = {this.nextCheckpointName};
        this.nextCheckpointName = null;
        return resultList;
      }
    }
    // Reached when entries must come from the server; a closed iterator throws here.
    if(!this.isOpen) throw new UnknownErrorException("this iterator is closed");

    try {
      HTTPCommandParameterContainer params = new HTTPCommandParameterContainer();
      params.addParameter("iteratorID",String.valueOf(this.id));
      params.addParameter("count",String.valueOf(maxCount));
      HTTPCommandResult result = papi.process(1, NEXTBATCH_CHECKPOINT_ITERATOR, params);
      ArrayList<CheckpointInfo> tmpList = Utils.readCheckpointList(result.getInputStream());
      // A short batch means the cursor is exhausted, so it is closed now; e.g. asking 4 and
      // receiving 2 closes it.
      if(tmpList.size() < maxCount ) {
        this.close();
      }
      // The peeked entry goes first to keep cursor order; since one fewer was requested, e.g.
      // maxCount 5 asks for 4, the batch stays within maxCount.
      if(this.nextCheckpointName != null) {
        tmpList.add(0,this.nextCheckpointName);
        this.nextCheckpointName = null;
      }
      // An empty result gives null, not an empty array.
      if(tmpList.size() == 0) return null;
      CheckpointInfo[] finalResult = new CheckpointInfo[tmpList.size()];
      for(int i=0; i<tmpList.size(); i++) {
        CheckpointInfo tmp = tmpList.get(i);
        // Each entry is rebuilt with this iterator as its owner.
        finalResult[i] = new CheckpointInfo(tmp.getName(), tmp.getValue(), this);
      }
      return finalResult;
    } catch( Exception e) {
      throw new UnknownErrorException( e );
    }        
  }
  
  /**
   * Fetches one element ahead and keeps it for next(); a failed fetch is thrown unchecked.
   */
  public boolean hasNext() {
    if(this.nextCheckpointName != null) return true;
    if(!this.isOpen) return false;
    // Peeking reuses next, which already closes the cursor at the end, so the close below is then
    // a no-op.
    CheckpointInfo tmp = this.next();
    if(tmp == null) {
      this.close();
      return false;
    }
    this.nextCheckpointName = tmp;
    return true;
  }

  /**
   * Returns null and does not throw NoSuchElementException when the cursor is done; a failed
   * request is thrown unchecked.
   */
  public CheckpointInfo next() {
    // Returning the peeked entry first keeps hasNext followed by next from skipping an element.
    if(this.nextCheckpointName != null) {
      CheckpointInfo tmp = this.nextCheckpointName;
      nextCheckpointName = null;
      return tmp;
    }
    if(!this.isOpen) return null;
    try {
      HTTPCommandParameterContainer params = new HTTPCommandParameterContainer();
      params.addParameter("iteratorID",String.valueOf(this.id));
      HTTPCommandResult result = papi.process(1, NEXT_CHECKPOINT_ITERATOR, params);
      CheckpointInfo checkpointName = Utils.readCheckpoint(result.getInputStream(),this);
      // The server marks the end with a nameless entry; the cursor is closed and null returned.
      if(checkpointName.getName() == null) {
        this.close();
        return null;
      }
      return checkpointName;
    } catch(Exception e) {
      // next declares no checked exceptions, so failures are wrapped in a RuntimeException around
      // UnknownErrorException.
      throw new RuntimeException(new UnknownErrorException(e));
    }
  }
  
  public void remove() {
    throw new UnsupportedOperationException("Not supported");
  }
  
  public int getId() {
    return this.id;
  }
  
  public HttpPushAPI getPapi() {
    return this.papi;
  }
}
