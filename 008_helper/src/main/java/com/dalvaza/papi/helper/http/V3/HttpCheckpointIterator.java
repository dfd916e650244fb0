/*
 * Reads checkpoints from a UTF-8 stream, one per line, and returns them either one at a time
 * through hasNext and next or in groups through nextBatch. Both paths share a one-entry
 * look-ahead: hasNext reads a line into bufferedCheckpoint_, and next or nextBatch takes that
 * entry first, so mixing the calls loses no line. At end of stream the reader closes itself, and
 * after that next and nextBatch return null.
 */
package com.dalvaza.papi.helper.http.V3;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.CheckpointInfoIterator;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;

public class HttpCheckpointIterator implements CheckpointInfoIterator {

	protected HttpCheckpointIterator(InputStream stream) throws Exception{
		this(stream, false);
	}

	/**
	 * With stated, each line also carries the synchronization state after the name:
	 * "name synced value".
	 */
	protected HttpCheckpointIterator(InputStream stream, boolean stated) throws Exception{
		stated_ = stated;
		stream_ = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		bufferedCheckpoint_ = null;
		closed_ = false;
	}

	private CheckpointInfo readStream() throws IOException{
		String checkpointLine = stream_.readLine();
		// End of stream
		if(checkpointLine == null){ return null; }
		// The name ends at the first space and is URL-decoded; the value is passed through
		// HttpPushAPI.escape.
		int indexSeparator = checkpointLine.indexOf(" ");
		if (stated_) {
			// With stated_, for example "a%20b true v" gives name "a b", synced true and value
			// "v".
			int stateSeparator = checkpointLine.indexOf(" ", indexSeparator + 1);
			return new CheckpointInfo(
					URLDecoder.decode(checkpointLine.substring(0, indexSeparator), "UTF-8"),
					HttpPushAPI.escape(checkpointLine.substring(stateSeparator + 1)),
					Boolean.parseBoolean(checkpointLine.substring(indexSeparator + 1, stateSeparator)),
					this);
		}
		CheckpointInfo result = new CheckpointInfo(
				URLDecoder.decode(checkpointLine.substring(0, indexSeparator), "UTF-8"), 
				HttpPushAPI.escape(checkpointLine.substring(indexSeparator+1)),
				this
		);
		return result;
	}

	public void close() throws UnknownErrorException{
		if(closed_) return;
		try{ 
			stream_.close();
			// The flag is set only after the close succeeds, so a failed close can be tried again.
			closed_ = true; }
		catch(Exception e){
			throw new UnknownErrorException(e);
		}
	}

	public CheckpointInfo[] nextBatch(int count) throws UnknownErrorException{
		if(closed_) return null;
		// Zero returns an empty array without reading the stream.
		if(count == 0) return new CheckpointInfo[0];

		ArrayList<CheckpointInfo> result = new ArrayList<CheckpointInfo>();
		int i=0;
		// The entry read ahead by hasNext counts toward count.
		if(bufferedCheckpoint_ != null){
			result.add(bufferedCheckpoint_);
			bufferedCheckpoint_ = null;
			i++;
		}
		try{
			while(i < count){
				CheckpointInfo tmp = readStream();
				if(tmp == null){
					close();
					break;
				}
				result.add(tmp);
				i++;
			}
			return result.toArray(new CheckpointInfo[result.size()]);
		}catch(Exception e){ throw new UnknownErrorException(e); }
	}

	public boolean hasNext(){
		if(closed_) return false;
		if(bufferedCheckpoint_ != null) return true;
		try{ 
			bufferedCheckpoint_ = readStream(); 
			if(bufferedCheckpoint_ == null){ 
				close(); 
				return false; 
			} else return true;
		}
		catch(Exception e){ closed_ = true; return false; }
	}

	public CheckpointInfo next(){
		// Returns null when no entry remains, because bufferedCheckpoint_ stays null.
		hasNext();
		CheckpointInfo result = bufferedCheckpoint_;
		bufferedCheckpoint_ = null;
		return result;
	}

	public void remove(){
		throw new UnsupportedOperationException("Not supported");
	}


	private BufferedReader stream_;
	private CheckpointInfo bufferedCheckpoint_;
	private boolean closed_;
	private boolean stated_;

}
