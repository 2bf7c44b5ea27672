/*
 * Pulls short PCM frames from a shared blocking queue on its own thread. Each frame is kept in a
 * list, and its byte form is appended to an in-memory buffer. Once stopSoundTounch has been called
 * and the queue is empty, the buffer goes to AACEncoder.pcm2aac with the path from setPath, and
 * the handler is sent message 6. setPath must be called before the loop ends.
 */
package com.callevex.qiba.record;

import android.os.Handler;

import com.todoroo.aacenc.AACEncoder;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 获得两种encode的数据
 *
 *
 */
public class SoundTouchThread extends Thread
{
	/**
	 * Volatile so that a stop request written from the caller's thread is seen by the loop in run.
	 */
	private volatile  boolean setToStopped = false;
	private LinkedList<short[]> pcmDatas = new LinkedList<short[]>();
	private BlockingQueue<short[]> recordQueue;
	private final  static long TIME_WAIT_RECORDING=100;
	private Handler handler;
	private String mPathString;
	
	public SoundTouchThread(Handler handler,BlockingQueue<short[]> recordQueue)
	{
		this.handler = handler;
		this.recordQueue = recordQueue;
	}
	public void stopSoundTounch()
	{
		setToStopped = true;
	}
	public void setPath(String path){
		this.mPathString=path;
		
	}
	@Override
	public void run()
	{
		short[] recordingData=null;
		pcmDatas.clear();
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		
		do{
				try
				{
					// Waiting at most 100 ms lets the loop check the stop flag again even when no
					// frames arrive.
					recordingData = recordQueue.poll(TIME_WAIT_RECORDING, TimeUnit.MILLISECONDS);

					if (recordingData != null)
					{
						pcmDatas.add(recordingData);
						final byte[] bytes = Utils.shortToByteSmall(recordingData);
						baos.write(bytes);
					}

					// A stop only ends the loop once the queue is empty, so frames queued before
					// the request are still encoded.
					if(setToStopped){
						if (recordQueue.size() == 0)
							break;
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			
			}while(true);
        
        try{
    		AACEncoder.pcm2aac(baos.toByteArray(),mPathString);
    		handler.sendEmptyMessage(6);
        }catch(Exception e){
        	e.printStackTrace();
        }
				
	}

	public LinkedList<short[]> getPcm()
	{
		// Returns the same list that run fills, not a copy.
		return pcmDatas;
	}

}
