/*
 * Turns each Commons IO polling round into runs of the sync client. During a round the file
 * callbacks record absolute paths of changed files and paths of deleted files relative to
 * uploadDir, and they set the change and delete flags; onStart clears the recorded paths and
 * onStop calls synchronize. synchronize picks argument arrays from the builder methods: deletions
 * first, then either an upload or the next step of a receive cycle. transferFile then submits each
 * array as a Task to a single-thread executor chosen by key and returns without waiting for the
 * result.
 */
package com.obrelix.rsync.main;

import com.obrelix.rsync.ui.DcloudSyncClient;
import com.obrelix.rsync.util.PropertiesUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;

public class ZJPFileListener implements FileAlterationListener {

	/**
	 * Executors reused across rounds, keyed by the pool key from synchronize; every key containing
	 * "received" shares the one entry stored under "received".
	 */
	private Map<String, ExecutorService> threadPoolMap = new HashMap<String, ExecutorService>();
	
	static DcloudSyncClient client = null;
	HashSet<String> changedFiles = new HashSet<String>();
	HashSet<String> deleteFileSet = new HashSet<String>();

	// 用户密码
	String username;
	String passord;
	String uploadDir;

	String interval;
	String serverIP;
	String serverPort;
	/**
	 * Position in the receive cycle, static and therefore shared by all listeners: -1 and 0 run
	 * once at start, then steps 1 to 5 repeat, with step 5 resetting it to 1.
	 */
	static int receiveStep = -1;

	ExecutorService executor = Executors.newCachedThreadPool();

	CompletionService<Boolean> ecs =
	     new ExecutorCompletionService<Boolean>(executor);

	List<Future<Boolean>> futures = new LinkedList<Future<Boolean>>();

	public ZJPFileListener(String username, String passord, String uploadDir,
			String interval, String serverIP, String serverPort) {
		super();
		this.username = username;
		this.passord = passord;
		this.uploadDir = uploadDir;
		this.interval = interval;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}

	/**
	 * Set by the file callbacks during a polling round and cleared by synchronize once it has used
	 * them.
	 */
	private boolean change = false;
	private boolean delete = false;
	private boolean init = false;

	/**
	 * 拼接delete字符串
	 * 
	 * @return
	 */
	public String[] delete() {
		List<String> li = new ArrayList<String>();
		
		li.add("--needDeleteFile");
		
		// 被删除的文件名用";"连接
		Object[] fileArray = deleteFileSet.toArray();
		
		// Joins the deleted paths with ";": elements 0 to n-2 go in reverse order, then the last
		// one, so [a, b, c] gives "b;a;c". One path gives just that path, and an empty set gives
		// an empty string that is still sent as --deleteFileNames=.
		StringBuilder sb = new StringBuilder(fileArray.length * 3);
		int offset = fileArray.length - 1;
		if (offset == 0) {
			sb.append(fileArray[0]);
		} else if (offset > 0) {
			for (int i = offset - 1; i >= 0; i--) {
				sb.append(fileArray[i]).append(";");
			}
			sb.append(fileArray[offset]);
		}
		li.add("--deleteFileNames="+sb.toString());
		li.add("--port=" + serverPort);
		li.add("--tls");
		li.add("-r");
		li.add(uploadDir);
		// The last two arguments are the local directory and the remote target serverIP::username
		// in lower case; every builder below ends the same way.
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}

	/**
	 * 拼接upload字符串
	 * 
	 * @return
	 */
	public String[] upload() {
		List<String> li = new ArrayList<String>();

		li.add("--port=" + serverPort);
		// Carries no file names; the upload covers uploadDir recursively.
		li.add("--times");
		
		li.add("--tls");
		li.add("-r");
		li.add(uploadDir);
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}

	/**
	 * 客户端在下载服务端的版本传的文件list，并且删除本地多余的文件。
	 * 
	 * @return
	 */
	public String[] receivedServerSendFileListAndClientDeleteFile() {
		List<String> li = new ArrayList<String>();

		li.add("--tls");
		li.add("--receive");
		
		// The receive builders use receiveMode values -1, 0, 1, 2 and 3, while the syncToLocal
		// builder sends --syncToLocal instead of a mode.
		li.add("--receiveMode=-1");

		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);

		li.add("-r");
		li.add(uploadDir);
		
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}

	/**
	 * 本地传文件到服务器实际的同步，只下载本地没有的，本地存在的不做动作
	 * 
	 * @return
	 */
	public String[] receivedSyncToLocalTransferFiles() {
		List<String> li = new ArrayList<String>();

		li.add("--times");
		li.add("--tls");
		li.add("--receive");
		li.add("--syncToLocal");
		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);

		li.add("-r");
		li.add(uploadDir);
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}

	/**
	 * 接收其他用户发送的版本文件（receiveMode=0）。
	 * 
	 * @return
	 */
	public String[] receivedOtherUserSendVersionFiles() {
		List<String> li = new ArrayList<String>();

		li.add("--tls");
		li.add("--receive");
		li.add("--receiveMode=0");

		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);
		li.add("-r");
		li.add(uploadDir);
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}

	/**
	 * 接收其他用户发送的非版本文件（receiveMode=1）。
	 * @return
	 */
	public String[] receivedOtherUserSendUnversionFiles() {
		List<String> li = new ArrayList<String>();

		li.add("--times");
		li.add("--tls");
		li.add("--receive");
		li.add("--receiveMode=1");

		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);
		li.add("-r");
		li.add(uploadDir);
		
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}
	
	
	/**
	 * 接收价格和订单文件（receiveMode=2）。
	 * @return
	 */
	public String[] receivedPriceAndOrderFiles() {
		List<String> li = new ArrayList<String>();

		li.add("--times");
		li.add("--tls");
		li.add("--receive");
		li.add("--receiveMode=2");

		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);
		li.add("-r");
		li.add(uploadDir);
		
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}
	
	
	/**
	 * 接收升级文件（receiveMode=3）。
	 * @return
	 */
	public String[] receivedUpgradeFiles() {
		List<String> li = new ArrayList<String>();

		li.add("--times");
		li.add("--tls");
		li.add("--receive");
		li.add("--receiveMode=3");

		li.add("--receivefolder=" + uploadDir);
		li.add("--defer-write");
		li.add("--port=" + serverPort);
		li.add("-r");
		li.add(uploadDir);
		
		li.add(serverIP + "::" + username.toLowerCase());
		return li.toArray(new String[] {});
	}
	
	/**
	 * None of these keys contains "received", so in transferFile each one gets its own
	 * single-thread executor.
	 */
	private final String KEY_UPLOAD_FILE = "file change,upload files";
	private final String KEY_INIT_UPLOAD_FILE = "init upload,upload files";
	private final String KEY_DELETE_UPLOAD_FILE = "delete";

	public void synchronize() throws InterruptedException, ExecutionException {

		String[] args = null;
		String useThreadPoolKey = null;
		//客户端检测本地文件的改变，然后进行删除和上传操作
		List<String> list = new ArrayList<String>(changedFiles);
		// A delete is submitted at once, before the choice between upload and receive, so a round
		// with deletions can start two transfers.
		if (delete) {
			args = delete();
			useThreadPoolKey = KEY_DELETE_UPLOAD_FILE;
			delete = false;
			transferFile(args,list,KEY_DELETE_UPLOAD_FILE);
			System.out.println("delete >> ");
		}
		// An upload takes precedence over the receive cycle, so while files keep changing
		// receiveStep does not advance.
		if (change) {
			System.out.println("upload >> ");
			args = upload();
			change = false;
			useThreadPoolKey = KEY_UPLOAD_FILE;
		}else {
		// Steps -1 and 0 each run only once because step 5 jumps back to 1; they share the
		// syncToLocalTransferFiles executor with the retry step, so these run one after another.
		if(receiveStep==-1){
				//首次执行时先接收服务器端的文件列表
				args = receivedServerSendFileListAndClientDeleteFile();
				useThreadPoolKey = "syncToLocalTransferFiles";
				receiveStep++;
			}else if(receiveStep==0){
				args = receivedSyncToLocalTransferFiles();
				useThreadPoolKey = "syncToLocalTransferFiles";
				receiveStep++;
			}else if(receiveStep==1){
			args = receivedOtherUserSendVersionFiles();
			useThreadPoolKey = "receivedOtherUserSendVersionFiles";
			receiveStep++;
			}else if(receiveStep==2){
				args = receivedOtherUserSendUnversionFiles();
				useThreadPoolKey = "receivedOtherUserSendUnversionFiles";
				receiveStep++;
			}else if(receiveStep==3){
				args = receivedPriceAndOrderFiles();
				useThreadPoolKey = "receivedPriceAndOrderFiles";
				receiveStep++;
			}else if(receiveStep==4){
				args = receivedUpgradeFiles();
				useThreadPoolKey = "receivedUpgradeFiles";
				receiveStep++;
			}else if(receiveStep==5){
				//从配置文件中查找状态为"2"的出错任务，取出其参数重新执行
				Properties p = PropertiesUtil.getProperties();
				
				args = null;
				// Per cycle, only the first entry valued FAILURE in the Properties iteration order
				// is retried; its key holds the original arguments joined by "|".
				if(!p.isEmpty()){
					Iterator iter = p.entrySet().iterator();
		             while (iter.hasNext()) {
		                 Map.Entry entry = (Map.Entry) iter.next();
		                 Object key = entry.getKey();
		                 Object value = entry.getValue();
		                 if(value.equals(PropertiesUtil.FAILURE)){
		                	String keyString = key.toString();
		                	args =StringUtils.split(keyString, "|");
		     				useThreadPoolKey = "syncToLocalTransferFiles";
		     				//写入配置文件，防止多次重复执行同一个任务。
		     				PropertiesUtil.setPropertyToFile(keyString, PropertiesUtil.SENDING);
		     				System.out.println("find error task:" + keyString);
		     				break;
		                 }
		             }
				}
				// The step is reset to 1 whether or not a failed task was found.
				receiveStep=1;
			}
		}
		
		
		System.out.println("ss >> " + args);
		// args is null only when the retry step finds no failed task.
		if(args!=null){
		transferFile(args, list, useThreadPoolKey);
		}
	}

	private void transferFile(String[] args,List<String> list, String useThreadPoolKey)
			throws InterruptedException, ExecutionException {
		ExecutorService executor=null;
		// Each transfer gets a new client that holds this call's snapshot of changed paths.
		DcloudSyncClient client = new DcloudSyncClient(username,
				passord, list);
		
		// 所有接收任务共用一个单线程池，队列满时丢弃新任务
		if(useThreadPoolKey.indexOf("received")>-1){
			executor = threadPoolMap.get("received");
			if (executor == null) {
				executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
						new ArrayBlockingQueue<Runnable>(2), Executors.defaultThreadFactory(),
						new ThreadPoolExecutor.DiscardPolicy());
				threadPoolMap.put("received", executor);
			}
		}else{
			executor = threadPoolMap.get(useThreadPoolKey);
			if (executor == null) {
				// Any other key gets a single-thread executor created on first use, so tasks with
				// the same key run in the order they were submitted.
				threadPoolMap.put(useThreadPoolKey,
						Executors.newSingleThreadExecutor());
				executor = threadPoolMap.get(useThreadPoolKey);
			}
		}

		// The returned Future is not kept, so transferFile does not wait for the transfer to
		// finish.
		CompletionService<Boolean> ecs =
		     new ExecutorCompletionService<Boolean>(executor);
		ecs.submit(new Task(client,  args));
	}
	
	/**
	 * Runnable form of a transfer: run starts the listener's static client with the given args,
	 * then clears the reference that getTask returns.
	 */
	class ThreadPoolTask implements Runnable, Serializable{  
	    private Object        attachData;
	    
	    private String[] args;
	   
	  
	    ThreadPoolTask(DcloudSyncClient  client,String[] args){ 
	        this.attachData = client; 
	        this.args=args;
	    }  
	  
	    @Override  
	    public void run() { 
	       
	        client.start(args);  
	        this.attachData = null;
	    }  
	  
	    public Object getTask() {  
	        return this.attachData;  
	    }  
	}  
	
	/**
	 * The job that transferFile submits; its result is whatever the client's start returns for the
	 * argument array.
	 */
	class Task implements Callable<Boolean> {  
	    private DcloudSyncClient	    client;
	    
	    private String[] args;
	  
	    Task(DcloudSyncClient  client,String[] args){ 
	        this.client = client;  
	        this.args=args;
	        
	    }  
	  
	    @Override  
	    public Boolean call() throws Exception {  
	    	return client.start(args);  
	    }  
	 
	} 

	@Override
	public void onDirectoryChange(File paramFile) {
		// Directory changes and creations only set the flag; changedFiles gets paths only from
		// file events.
		change = true;

	}

	@Override
	public void onDirectoryCreate(File paramFile) {
		change = true;
	}

	@Override
	public void onDirectoryDelete(File paramFile) {
		delete = true;
		String filePath = paramFile.getAbsolutePath();
		String root = new File(uploadDir).getPath();
		int j = filePath.indexOf(root);
		int l = root.length();
		// Keeps the path after uploadDir (without a trailing separator) and its separator: uploadDir
		// of length 10 found at 0 keeps it from index 11. A shorter path throws
		// StringIndexOutOfBoundsException.
		String file = filePath.substring(j + l + 1);
		deleteFileSet.add(file);
	}

	@Override
	public void onFileChange(File paramFile) {
		change = true;
		String s = paramFile.getAbsolutePath();
		// Stores the absolute path, unlike deleteFileSet, which holds paths relative to uploadDir;
		// the set drops duplicates within a round.
		changedFiles.add(s);
	}

	@Override
	public void onFileCreate(File paramFile) {
		change = true;
		String s = paramFile.getAbsolutePath();
		changedFiles.add(s);
	}

	@Override
	public void onFileDelete(File paramFile) {
		delete = true;
		System.out.println("onFileDelete :" + paramFile.getAbsolutePath());
		String filePath = paramFile.getAbsolutePath();
		String root = new File(uploadDir).getPath();
		int j = filePath.indexOf(root);
		int l = root.length();
		// Uses the same trimming as onDirectoryDelete, keeping the part of the path after
		// uploadDir and its separator.
		String file = filePath.substring(j + l + 1);
		deleteFileSet.add(file);
	}

	@Override
	public void onStart(FileAlterationObserver paramFileAlterationObserver) {
		// Clearing at the start of each polling round means the sets hold only the current round's
		// events when onStop calls synchronize.
		changedFiles.clear();
		deleteFileSet.clear();

	}

	@Override
	public void onStop(FileAlterationObserver paramFileAlterationObserver) {
		try {
			// Runs on the monitor's polling thread after each round's events; its checked
			// exceptions are printed and monitoring continues.
			synchronize();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

}
