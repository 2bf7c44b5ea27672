/*
 * A single background thread runs one-shot workers in FIFO order and repeating workers whenever
 * their counter reaches their interval. Each pass takes at most one queued one-shot worker, then
 * checks every repeating worker, then sleeps CHECK_STEP ms. destory sets a flag that the loop
 * reads between passes. The caller has to start the thread before anything runs.
 */
package com.callevex.qiba.utils;

import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 后台作业线程
 */
public class BackgroundWorkerExecuter extends Thread {
	
	/**
	 * This is both the counter step per pass and the sleep in ms, so an interval counts passes of
	 * about 1 ms plus the time spent on work.
	 */
	private static final int CHECK_STEP = 1 ; 
    private LinkedBlockingDeque<Worker>  workQueue = new LinkedBlockingDeque<Worker>();
    /**
     * Copy-on-write, so workers added from another thread do not disturb the loop, which iterates
     * over a snapshot.
     */
    private CopyOnWriteArrayList<Worker>  loopQueue = new CopyOnWriteArrayList<Worker>();
    private volatile boolean mStop;
	
    public BackgroundWorkerExecuter() {}
    
    public void destory(){
    	mStop = true;
    }
    
    /**
     * The queue is chosen once, here, from the worker's interval, so setRepeatInterval must be
     * called before the worker is added.
     */
    public synchronized void addWorker(Worker worker){
        LogUtils.d("[+] 添加任务 " + worker.getName());
        if(worker.mInterval > 0){
            loopQueue.add(worker);
        }else{
        	workQueue.addLast(worker);	
        }
	}
   
	@Override
	public void run() {
		super.run();
		// An interrupt is only logged and the loop goes on; only destory ends it.
		while (mStop==false) { 
			// 执行一次性任务
			if(workQueue.size() > 0){
				Worker worker = workQueue.pollFirst();
				worker.run();
			}
			//执行轮询任务
			if(loopQueue.size() > 0){
				for(Worker worker : loopQueue){	
					if(worker.check(CHECK_STEP)){
						worker.run();
					} 
				}
			
			}
			try {
				sleep(CHECK_STEP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static interface IWorkerDelegate{
		void onExecuteBackground(Worker worker);
	}
	
	public static class Worker implements Runnable{
	    protected String mName;
	    protected int mInterval = -1;
	    private int mCurrentCount;
	    protected IWorkerDelegate mDelegate;
	    public Worker(String name,IWorkerDelegate delegate){ 
	    	this.mName = name;
	    	this.mDelegate = delegate;
	    	mInterval = -1;
	    }
	    public void setRepeatInterval(int interval){ 
	    	mInterval = interval;
	    }
	    public String getName() {
	        return mName;
	    }
	    /**
	     * Example with interval 3: three passes bring the count to 1, 2 and 3. On the third pass
	     * the count reaches 3, is reset to 0, and the worker runs.
	     */
	    public boolean check(int through){
	        mCurrentCount += through;
	        boolean shouldExec = false;
	        if(mCurrentCount >= mInterval){
	            mCurrentCount = 0;
	            shouldExec = true;
	        }
	        return shouldExec; 
	    }
	    @Override
	    public void run() {
	        mCurrentCount += CHECK_STEP;  
	        if (mDelegate!=null) {
	        	mDelegate.onExecuteBackground(this);
			}
	    }
		
	}

}
