package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.CheckpointInfoIterator;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.util.ArrayList;

/**
 *
 * @see CheckpointInfoIterator
 */
public class HTTPCheckpointInfoIterator
    implements CheckpointInfoIterator
{

    // Constructor needs to be accessed only by HttpPushApi
    // Iterator is open at creation time
    protected HTTPCheckpointInfoIterator(HttpPushAPI sourcePapi)
        throws PushAPIException
    {
        super();

        // The fields are reset before the open call so a failure leaves the iterator closed.
        papi = sourcePapi;
        nextCheckpointName = null;
        isOpen = false;

        // Call the open method and store the result
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // The server answers the open command with the iterator id as plain text in the body.
        HTTPCommandResult result =
            papi.process(1, OPEN_CHECKPOINT_ITERATOR, container);
        Integer integer;
        try
        {
            // Any parse or read failure is wrapped, so callers only see UnknownErrorException.
            integer = new Integer(Utils.readString(result.getInputStream()));
            id = integer;
        }
        catch(Exception e)
        {
            isOpen = false;
            throw new UnknownErrorException(e);
        }

        // Set only after the id is stored; close() and nextBatch rely on it meaning a server-side
        // id exists.
        isOpen = true;

    }

    // Public operations

    public void close() {
        // Closing twice is a no-op, so the auto-close paths in nextBatch, hasNext and next can
        // overlap safely.
        if(!isOpen){
            return;
        }

        // Call the close method
        try
        {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",String.valueOf(id));
            // Errors from the close call are swallowed, and isOpen is still cleared in finally, so
            // a closed iterator never retries.
            papi.process(1, CLOSE_CHECKPOINT_ITERATOR, container);
        }
        catch(Exception e)
        {
            // should not happen if connection is stable
        }
        finally {
            isOpen = false;
        }
    }

    public CheckpointInfo[] nextBatch(int count) throws UnknownErrorException
    {
        // Zero or negative counts are rejected before any state changes.
        if(count <= 0){
            throw new UnknownErrorException("the parameter \"count\" must be >0");
        }

        // A checkpoint buffered by hasNext() counts toward the batch, so the server is asked for
        // one fewer. For example, count 5 with one buffered gives a request for 4. With count 1
        // the buffered item alone is returned and no call is made, even on a closed iterator.
        if( nextCheckpointName!=null && --count==0 ) {
            // special case where there was only one name left in the buffer
            CheckpointInfo[] resultList = new CheckpointInfo[1];
            resultList[0] = nextCheckpointName;
            nextCheckpointName = null;
            return resultList;
        }

        // Checked after the buffer case so a buffered item is still returned once the iterator has
        // auto-closed.
        if(!isOpen){
            throw new UnknownErrorException("this iterator is closed");
        }

        try
        {
            // Call the nextBatch method
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",String.valueOf(id));
            // This is the count already reduced by one when a checkpoint is buffered.
            container.addParameter("count",String.valueOf(count));
            HTTPCommandResult result =
                papi.process(1, NEXTBATCH_CHECKPOINT_ITERATOR, container);

            // Parse result InputStream to create CheckpointInfo objects
            ArrayList checkpointNames = Utils.readCheckpointList(result.getInputStream());

            // Check if we have read all the checkpoints in the iterator and autoclose it
            if(checkpointNames.size() < count){
                // Fewer results than requested means the server has nothing more, so the
                // server-side iterator is released at once.
                close();
            }

            // Add the first checkpoint if stored in nextCheckpointName
            if(nextCheckpointName!=null){
                // The buffered checkpoint goes first to keep server order, because hasNext()
                // fetched it before this batch.
                checkpointNames.add(0,nextCheckpointName);
                nextCheckpointName = null;
            }

            // if response is empty, this is the end
            if(checkpointNames.size()==0){
                // Null, not an empty array, marks the end of iteration.
                return null;
            }

            // convert list to array
            CheckpointInfo finalResult[] = new CheckpointInfo[checkpointNames.size()];
            for(int i=0;i<checkpointNames.size();i++){
                CheckpointInfo tmp = (CheckpointInfo)checkpointNames.get(i);
                // Each entry is rebuilt with this iterator attached.
                finalResult[i] = new CheckpointInfo(tmp.getName(),tmp.getValue(),this);
            }

            return(finalResult);

        }

        catch(Exception e)
        {
            throw new UnknownErrorException(e);
        }

    }

    // Methods implementing the Iterator<CheckpointInfo> interface
    //
    // Warning: Iterator<T> methods do not throw UnknownExceptionErrors.
    // Instead, an error is thrown wrapped in a RuntimeException.

    public boolean hasNext() {
        // if we already have checked there is a next, return true
        if(nextCheckpointName!=null){
            // A checkpoint fetched by an earlier hasNext() is kept until next() consumes it, so
            // repeated hasNext() calls do not advance.
            return true;
        }

        // if the iterator is closed, return false
        if(!isOpen){
            return false;
        }

        // We need to check if there is an actual next checkpoint using the java iterator interface.
        CheckpointInfo tmp = next();
        if(tmp==null){
           // Case where there is no next checkpoint to be seen
           // We still have to notify papi server
           close();
           return false;
        }
        else{
            nextCheckpointName = tmp;
            return true;
        }
    }

    public CheckpointInfo next() {

        // check if we already have one checkpoint in memory
        if(nextCheckpointName!=null){
            // get the result and reset the value in the object
            CheckpointInfo tmp = nextCheckpointName;
            // Cleared so the same checkpoint is not returned twice.
            nextCheckpointName = null;
            return(tmp);
        }

        // check if iterator is open
        if(!isOpen){
            return null;
        }

        try
        {
            // Call the next method
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",String.valueOf(id));
            HTTPCommandResult result =
                papi.process(1, NEXT_CHECKPOINT_ITERATOR, container);

            // parse body of response and return
            // Call is made using this iterator as an input
            CheckpointInfo checkpointName;
            // A result with a null name is how the end of the server iterator is recognised.
            checkpointName = Utils.readCheckpoint(result.getInputStream(),this);
            if(checkpointName.getName()!=null){
                return (checkpointName);
            }
            else{
                // checkpoint name is empty
                // We still have to notify papi server
                close();
                return null;
            }

        }
        catch(Exception e)
        {
            throw new RuntimeException(new UnknownErrorException(e));
        }
    }

    public void remove() {
        // Checkpoints cannot be removed through this iterator.
        throw new UnsupportedOperationException("Not supported"); 
    }

    // Internal methods

    public int getId() {
        return id;
    }

    public HttpPushAPI getPapi() {
        return papi;
    }

    // Internal constants

    private static final String OPEN_CHECKPOINT_ITERATOR = "open_checkpoint_info_iterator";
    private static final String CLOSE_CHECKPOINT_ITERATOR = "close_checkpoint_info_iterator";
    private static final String NEXTBATCH_CHECKPOINT_ITERATOR = "next_batch_checkpoint_info_iterator";
    private static final String NEXT_CHECKPOINT_ITERATOR = "next_checkpoint_info_iterator";

    // Internal fields

    private int id;

     // Storage for next() method
    private CheckpointInfo nextCheckpointName;

    private HttpPushAPI papi;
    
    private boolean isOpen;

}
