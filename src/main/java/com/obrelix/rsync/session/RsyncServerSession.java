/*
 * Runs the server side of one rsync session after the handshake, either sending files to the
 * client or receiving them, and records the outcome through the service classes. When sending, it
 * stages the chosen files into a per-session temporary folder, or points straight at a module
 * root, then builds a Sender over cfg.sourceFiles(). Around the run it moves the matching database
 * records into the queue, then to a sent state or back to pending. When receiving, it runs a
 * Generator and Receiver pair, then reads the uploaded .config file and copies each new file into
 * a version folder under the finished path. It then inserts share-file rows and log rows for those
 * files. Both roles charge the transferred traffic in KB only after a successful run, and both
 * delete the session temp root in a finally block.
 */
package com.obrelix.rsync.session;

import com.obrelix.rsync.filelist.FileInfo;
import com.obrelix.rsync.filelist.RsyncFileAttributes;
import com.obrelix.rsync.service.PriceAndOrderService;
import com.obrelix.rsync.service.ShareFileService;
import com.obrelix.rsync.service.TransferFileService;
import com.obrelix.rsync.service.UpgradeFileService;
import com.obrelix.rsync.service.UserService;
import com.obrelix.rsync.ui.DcloudSyncServer;
import com.obrelix.rsync.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class RsyncServerSession {

    /**
     * Passed to the handshake as the session charset; setCharset must be called before transfer
     * for a different value to take effect.
     */
    private Charset _charset = Charset.forName("UTF-8");
    /**
     * Read only when the Receiver is built; the sending path never uses it.
     */
    private boolean _isDeferredWrite;

    private final static Logger _log = Logger.getLogger(RsyncServerSession.class.getName());
    /**
     * Assigned from cfg on every sending transfer, so it is instance state that successive calls
     * on the same object overwrite.
     */
    private List<String> onlyIncludeFileList;

    public void setCharset(Charset charset) {
        _charset = charset;
    }

    public void setIsDeferredWrite(boolean isDeferredWrite) {
        _isDeferredWrite = isDeferredWrite;
    }

    /**
     * Returns false when the handshake reports ERROR and true when it reports EXIT. Otherwise it
     * returns the result of the file run combined with the database steps that follow it. Failing
     * to find a module, record traffic or delete the temp root turns the result into false. Each
     * run is executed on the per-user thread pool obtained from dcloudSyncServer.
     */
    public boolean transfer(
            ExecutorService executor,
            ReadableByteChannel in,
            WritableByteChannel out,
            Modules modules,
            boolean isChannelsInterruptible,
            DcloudSyncServer dcloudSyncServer
    ) throws RsyncException, InterruptedException {
        // The handshake result decides everything below: sender or receiver role, receive mode,
        // include list, path maps and destination paths.
        final ServerSessionConfig cfg = ServerSessionConfig.handshake(_charset, in, out, modules);
        // Holds each include path that was actually staged or added to the send list;
        // exsitsFileIds is later derived from it through projectIdAndPathMap and drives every
        // database state change.
        List<String> exsitsFileList = new ArrayList<String>(); //实际存在的文件列表
        List<String> exsitsFileIds = new ArrayList<String>(); //实际存在的文件ID列表

        if (cfg.status() == SessionStatus.ERROR) {
            return false;
        }
        if (cfg.status() == SessionStatus.EXIT) {
            return true;
        }
        final String username = cfg.getUsername();
        final String username_lower = username.toLowerCase();
        Date now = new Date();
        // The root folder name carries a millisecond timestamp, and the user's files go one level
        // below it in a folder named after the lowercased user name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String dateNow = dateFormat.format(now);
        String tempDcloudDirString =System.getProperty("java.io.tmpdir")+ File.separator+"dcloud"+"_"+dateNow;
        File tempDcloudDir = new File(tempDcloudDirString);
        File tempFileDir = new File(tempDcloudDirString,username_lower);
        String temp = tempDcloudDirString +File.separator+username_lower;
        // An existing user folder is deleted here and not recreated; later mkdirs calls on parent
        // folders create it again when something is staged. A failed delete ends the session with
        // false before any transfer starts.
        if(tempFileDir.exists()) {
            try {
                Util.deleteRecursive(tempFileDir);
            } catch (IOException e) {
                e.printStackTrace();
                _log.severe(e.getMessage()+" for user:"+username);
                return false;
            }
        }else {
        	 tempFileDir.mkdirs();
        }
        
        
        //Sender
        if (cfg.isSender()) {
        	boolean success = false;
        	
        	//发送 将要发送的文件复制到临时文件夹temp中
        	onlyIncludeFileList = cfg.getOnlyIncludeFileList();
        	Map<String,String> projectPathMap =cfg.getProjectPathMap();
        	Map<String,String> projectIdAndPathMap =cfg.getProjectIdAndPathMap();        	
        	// Source files from the handshake are discarded, so only what the receive mode below
        	// adds, or the sync-to-local listing, reaches the Sender.
        	cfg.sourceFiles().clear();
 
        	// Staging applies only when the client sent an include list and this is not a
        	// sync-to-local session; the receive mode string "0" to "3" picks the branch.
        	if (onlyIncludeFileList != null&&!cfg.isSyncToLocal()) {               		
                    _log.info("receiveMode=" + cfg.getReceiveMode()+" for user:"+username);
        		if(cfg.getReceiveMode().equals("0")) {//当接收模式为Versioned 版本化类型时，文件直接接收到当前接收服务器上的 temp+username文件夹内，然后添加到发送列表中
    	        	boolean ifHasNonExistsFile = false;
    	        	// Each existing include file is copied with its attributes to
    	        	// temp/<projectPath>, where projectPath is looked up in projectPathMap by the
    	        	// full source path. Missing files and failed copies are logged and kept out of
    	        	// exsitsFileList.
    	        	for (String includeFile : onlyIncludeFileList) {
    	                File pendingSendFile = new File(includeFile);
    	                if (!pendingSendFile.exists()) {
    	                    _log.warning("file not exsit:" + pendingSendFile.getAbsolutePath());
    	                    ifHasNonExistsFile= true;
    	                    break;
    	                }
    	        	}
	                for (String includeFile : onlyIncludeFileList) {   
	                	File pendingSendFile = new File(includeFile);	                	
	                	if (pendingSendFile.exists()){                    		
	                            try {
									// projectPath may contain subfolders, so the parent folders
									// are created first; for example projectPath "p/a.txt" becomes
									// temp/p/a.txt.
									String projectPath=projectPathMap.get(includeFile);
									String pendingTempFile=temp+File.separator+projectPath;
									File file = new File(pendingTempFile);
									File parent = file.getParentFile();									
									if(!parent.exists())
									{
										parent.mkdirs();//创建temp 下目录
									}
									if (!file.exists()) {
										file.createNewFile();
									}
									// REPLACE_EXISTING lets the copy overwrite the empty
									// placeholder created just above; without that option
									// Files.copy would throw FileAlreadyExistsException.
									Files.copy(Paths.get(includeFile), Paths.get(pendingTempFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);//将文件复制到temp目录下												
									exsitsFileList.add(includeFile);
	                            } catch (IOException e) {
									e.printStackTrace();
									_log.severe(e.getStackTrace().toString()+" for user:"+username);
								}
										
						}else{//文件不存在
	                		_log.warning("file not exsit:" + pendingSendFile.getAbsolutePath());
	                	}		
	                }					
                 
	                //将temp目录下的文件加入到发送列表
                File file = Paths.get(temp).toFile();
                if(file.isDirectory()) {
                	  File[]  filelist= file.listFiles();
                	  for (int i = 0; i < filelist.length; i++) {
                		  Path p1 = Paths.get(filelist[i].getAbsolutePath()) ;
                		  cfg.sourceFiles().add(p1);	 
                	  }                	
                }                
    		}  else if(cfg.getReceiveMode().equals("1")) {//非版本化
            	// In this mode the projectPathMap value is used as the sender's id. The file is
            	// resolved under that sender's module root rather than the current user's, and it
            	// is sent in place without staging.
            	for (String includeFile : onlyIncludeFileList) {
					//获取发送人的目录、转换为发送人空间的文件全路径				
					String senderId = projectPathMap.get(includeFile);
					Module module = null;
					try {
						// Failing to resolve the sender's name or module returns success, which is
						// still false here; the temp root is not removed on this return.
						String sender= UserService.getUserName(senderId);				
						 module = modules.get(sender.toLowerCase());
					} catch (Exception e) {
						e.printStackTrace();
           			_log.severe(e.getMessage()+" for user:"+username);
           			return success;
					}
                	
                	RestrictedPath restrictedPath = module.restrictedPath();
                	Path path = restrictedPath.get_rootPath();
                	String s = path.toString();
                	//将共享文件加入到发送列表
               	 File sourceFile = new File(s + File.separator + includeFile);
               	 // isInside rejects include paths that climb out of the sender's root; for example
               	 // root /r and include "../x" normalize to /x, which is logged as missing and
               	 // skipped.
               	 if (!isInside(path, sourceFile) || !sourceFile.exists()) {
                        	_log.warning("file not exsit:"+sourceFile.getAbsolutePath()+" for user:"+username);
                        continue;
                    }
               	Path p1 = Paths.get(sourceFile.getAbsolutePath()) ;
               	cfg.sourceFiles().add(p1);	
               	exsitsFileList.add(includeFile);
                }
            }	  else if(cfg.getReceiveMode().equals("2")) {
            	//发送报价单、进销存等文件
            	try {
            		// The service returns a raw map with keys "count", "sendFiles", "receiveDir",
            		// "sender" and "origin". Each per-file map is keyed by the entry from
            		// sendFiles.
            		Map map = PriceAndOrderService.getPriceAndOrderFiles(username);//获取含有用户的报价单、进销存数据
            		Long count = (Long) map.get("count");
            		// Nothing is staged when count is zero, which leaves exsitsFileIds empty and
            		// the Sender unused.
            		if(count != 0) {
					    List<String> sendFiles = (List<String>) map.get("sendFiles");
                        Map<String,String> receiveDir = ( Map<String,String>) map.get("receiveDir");
                        Map<String,String> senderMap =( Map<String,String>) map.get("sender");
                        Map<String,String> sendFilesOriginMap =( Map<String,String>) map.get("origin");

					    List<String> alreadyAddedList = new ArrayList<String>();
					    for(String includeFile:sendFiles) {
		                	Module module = null;
		                	String sender  = senderMap.get(includeFile);
		                	try {
		                		module = modules.get(sender.toLowerCase());	                		
		                		RestrictedPath restrictedPath = module.restrictedPath();
		                		Path path = restrictedPath.get_rootPath();
		                		String s = path.toString();	
                                //targetFile 接收文件
		                		File targetFile  = new File(s + File.separator + includeFile);
		                		// 原始文件,通过sendFilesOriginMap取得
		                		String sourceFileString = sendFilesOriginMap.get(includeFile);
		                		// The source is the "origin" entry under the sender's root. The
		                		// staged copy takes the file name of the target entry and goes
		                		// under temp/<receiveDir>. For example root /r, origin "o/x.xls",
		                		// target "s/y.xls" and receiveDir "d" copy /r/o/x.xls to
		                		// temp/d/y.xls.
		                		File sourceFile  = new File(s + File.separator+sourceFileString);
		                	   	if (!sourceFile.exists()) {
		                            	_log.warning("file not exsit:"+sourceFile.getAbsolutePath()+" for user:"+username);
		                            continue;
		                        }
		                	   	//将文件复制到临时文件夹，再发送	                	   	
		                    	try {		
		                    		String receivedDir = receiveDir.get(includeFile);		                    		
		                    		String pendingTempFile=temp+File.separator+receivedDir+File.separator+targetFile.getName();
			               			File tempFile = new File(pendingTempFile);
			               			File parent = tempFile.getParentFile();
									if(!parent.exists())
									{
										parent.mkdirs();//创建temp 下目录
									}
									Files.copy(sourceFile.toPath(), Paths.get(pendingTempFile),StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);//将文件复制到temp目录下												
									exsitsFileList.add(includeFile);
		                    	} catch (IOException e) {
									e.printStackTrace();
                        			_log.severe(e.getMessage()+" for user:"+username);
		                    	}
		                    	
		            	    	// The temp folder is rescanned after every file, even when that
		            	    	// copy failed; alreadyAddedList keeps each top-level entry from
		            	    	// being added to sourceFiles more than once across iterations.
		            	    	File allFiles = Paths.get(temp).toFile();
		            	    	if(allFiles.isDirectory()) {
		            	    		File[]  filelist= allFiles.listFiles();
		                      	  for (int i = 0; i < filelist.length; i++) {
		                      		  Path p1 = Paths.get(filelist[i].getAbsolutePath()) ;
		                      		  if(!alreadyAddedList.contains(p1.toString())){
		                      			cfg.sourceFiles().add(p1);
		                      			alreadyAddedList.add(p1.toString());
		                      		  }
		                      	  } 	
		                 	 }
		                    
							} catch (ModuleException e) {
	                			_log.severe(e.getMessage()+" for user:"+username);
								e.printStackTrace();
							}				
	                }
            	}	
        	} catch (SQLException e) {
    			_log.severe(e.getMessage()+" for user:"+username);
				e.printStackTrace();
			}	
        }else if(cfg.getReceiveMode().equals("3")) {//升级文件,将升级文件复制到temp目录下,最后加入到发送列表中		   
		   // The handshake supplies two maps keyed by include path, "projectPathAndDir" and
		   // "projectPathAndFullPath"; the file name comes from projectPathMap.
		   Map sendFileMap = cfg.getNeedSendFilesInfoMap();
		   Map<String,String> projectPathAndDirMap = (Map<String,String>)sendFileMap.get("projectPathAndDir");
	       Map<String,String> projectPathAndFullPathMap =(Map<String,String>)sendFileMap.get("projectPathAndFullPath");
	       boolean alreadyAddUpdateDir =false;
	        for(String includeFile:onlyIncludeFileList) {
            	try {
            		File sourceFile = new File(includeFile);
            		if (!sourceFile.exists()) {
                    	_log.warning(" for user:"+username+" file not exsit:"+sourceFile.getAbsolutePath());
                        continue;
                    }
            		String fileName = projectPathMap.get(includeFile);          		
            		String dir = projectPathAndDirMap.get(includeFile);
            		String fullPath = projectPathAndFullPathMap.get(includeFile);
            		// A full path containing "|" puts the file under .update/<dir>, otherwise
            		// straight under .update; for example dir "lib" with such a path and file name
            		// "x.jar" gives temp/.update/lib/x.jar.
            		boolean inSubDir = fullPath.contains("|");
           			String parentDir =null;
                    if(inSubDir) {
                       parentDir =dir;
                	  }else {
               	        parentDir=null;
                     }
        		
                	String updateDirString =temp+File.separator+".update";
                	String parentDirPath =   updateDirString+(parentDir==null?"":File.separator+parentDir);                	
                	File parentDirFile = new File(parentDirPath);
                	if(!parentDirFile.exists()) {
                		parentDirFile.mkdirs();
                	}
                	String pendingTempFile =  parentDirPath+File.separator+fileName;          
					Files.copy(Paths.get(includeFile), Paths.get(pendingTempFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);//将文件复制到temp/.update,此.update目录是非版本化，不需要整理
					exsitsFileList.add(includeFile);//文件复制到update文件夹里面						
					List<Path>  pathList =	cfg.sourceFiles();
					Path updateDirStringPath =  Paths.get(updateDirString);
					// Only the .update folder itself is added to the send list, once, after the
					// first successful copy; the files beneath it travel through recursion.
					if(!alreadyAddUpdateDir) {
						pathList.add(updateDirStringPath);
						alreadyAddUpdateDir =true;
					}
            	} catch (IOException e) {
					_log.severe(e.getStackTrace().toString()+" for user:"+username);
					e.printStackTrace();
				}            	
            }
		}
              
        	}
        	// Sync-to-local skips all staging above and sends the top-level entries of the current
        	// user's own module root instead.
        	if(cfg.isSyncToLocal()) {//同步到本地，将用户空间中的文件发送到本地
        	
        		cfg.sourceFiles().clear();
        		Module module = null;
        		try {
        			 // A missing module returns false here, before any Sender exists and without
        			 // removing the temp root.
        			 module = modules.get(username.toLowerCase());
        		} catch (ModuleException e) {
        			e.printStackTrace();
        			_log.severe(e.getMessage()+" for user:"+username);
        			return success;
        		}                	
            	RestrictedPath restrictedPath = module.restrictedPath();
            	Path path = restrictedPath.get_rootPath();
            	File file = path.toFile();
            	if(file.isDirectory()) {
            	   File[]  filelist= file.listFiles();
            	   // The null check covers a root folder that cannot be listed; in that case the
            	   // send list stays empty.
            	   if(filelist!=null) {
            	   for (int i = 0; i < filelist.length; i++) {
            		  Path p1 = Paths.get(filelist[i].getAbsolutePath()) ;
            		  cfg.sourceFiles().add(p1);	 
            	   } 
            	 }           	
            	}
  
        	}
        	
        	
        	 
            // The Sender is built over the final send list but runs only inside one of the
            // branches below.
            final Sender sender  = Sender
                    .newServerInstance(in, out, cfg.sourceFiles(), cfg.charset(), cfg.checksumSeed())
                    .setIsRecursive(cfg.isRecursive())
                    .setIsInterruptible(isChannelsInterruptible);
            try {
            	// Ids are collected only for staged paths that are keys of projectIdAndPathMap; a
            	// file without an entry is still sent, but its record state is not changed.
            	if(projectIdAndPathMap!=null) {
	            	for (String exsitsFile : exsitsFileList) {
	            		if(projectIdAndPathMap.containsKey(exsitsFile)) {
	            			exsitsFileIds.add(projectIdAndPathMap.get(exsitsFile));
	            		}
					}
            	}
            	// Every mode follows the same order: queue the ids, run the Sender on the user's
            	// pool, then mark the ids sent on success or move them back to pending on failure.
            	// When no ids were collected the Sender is not run and success stays false.
            	if(!cfg.isSyncToLocal()) {
	            	if(cfg.getReceiveMode().equals("0")) {
	            		if(exsitsFileIds.size()>0) {
	            		ShareFileService.batchPutSendFileIntoQueueByIds(username,exsitsFileIds.toArray());//put files from share_files to send_queue，and update state to pending
	                
			                    ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
			                    success = RsyncTaskExecutor.exec(userThreadPool, sender);
			                	    if(success) {
			    	                	ShareFileService.batchUpdateSendedFilesStateByIds(username, exsitsFileIds.toArray());	                	
			    	                }else {
			    	                	_log.warning("  receive versioned files send failed for user:"+username);
			    	                	
			    	                	ShareFileService.batchUpdateSendingToPendingFilesStateByIds(username_lower,exsitsFileIds.toArray());
			    	                }
			                	}else {
		                		_log.info("no  versioned files received for user::"+username);
		                	}
	            	}else if(cfg.getReceiveMode().equals("1")) {//非版本化
	            		if(exsitsFileIds.size()>0) {
			                 TransferFileService.batchPutSendFileIntoQueueByUsername(username,exsitsFileIds.toArray());//put files from r_copy_files to send_queue，and update state to pending
			              
			            ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
		                success = RsyncTaskExecutor.exec(userThreadPool, sender);
		                if(success) {
		                	TransferFileService.batchUpdateSendingToSendedFilesStateByIds(username, exsitsFileIds.toArray());	                	
		                }else {
		                	_log.warning(" receive unversioned files failed for user:"+username);
		                	
		                	TransferFileService.batchUpdateSendingToPendingFilesStateByIds(username_lower,exsitsFileIds.toArray());
		                }
	            }else {
	        		_log.info("no unversioned files  receive for user::"+username);
	        	}
	    	 }else if(cfg.getReceiveMode().equals("2")) {//订单类型
	    		if(exsitsFileIds.size()>0) {
		                 PriceAndOrderService.batchPutPriceAndOrderFilesIntoQueueByIds(username,exsitsFileIds.toArray());//put files from price_order_files to send_queue，and update state to pending
		              
		              ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
	                success = RsyncTaskExecutor.exec(userThreadPool, sender);
	                if(success) {
	                	PriceAndOrderService.batchUpdateSendedPriceAndOrderFilesStateByIds(username, exsitsFileIds.toArray());
	                }else {
	                	_log.warning("  price and order files send failed for user:"+username);
	                	
	                	PriceAndOrderService.batchUpdateSendingToPendingFilesStateByIds(username,exsitsFileIds.toArray());
	                }
	    		}else {
            		_log.info("no price and order files to send for user:"+username);
            	}
 
		 	  }else if(cfg.getReceiveMode().equals("3")) {//升级文件
		    		if(exsitsFileIds.size()>0) {			                 
			                 UpgradeFileService.batchPutSendFileIntoQueueByIds(username,exsitsFileIds.toArray());//put files into send_queue
		              ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
		              success = RsyncTaskExecutor.exec(userThreadPool, sender);                		    	       
			                if(success) {
			                	UpgradeFileService.batchUpdateFileSendingToFinishedStateByIds(username, exsitsFileIds.toArray());
			                }else {//失败，修改文件为待上传状态
			                	_log.warning("  upgrade files to send failed for user:"+username);			                			                	
			                	UpgradeFileService.batchUpdateSendingToPendingFilesStateByIds(username_lower,exsitsFileIds.toArray());
			                }
		    		}else {
	            		_log.info("no upgrade files to send for user:"+username);
	            	}
			 	  }
            }else {//sync to local
            	// Sync-to-local runs without any queue bookkeeping, so success is just the
            	// transfer result.
            	ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
            	success = RsyncTaskExecutor.exec(userThreadPool, sender);
            }
                
                // The byte count from the statistics is converted to KB with two decimals, for
                // example 2048 bytes gives "2" and then 2.0. The statistics are read even when the
                // Sender never ran.
                Statistics statistics = sender.statistics();
                long  totalWebtracffic = statistics.totalWebtracffic();
                Double totalWebtracfficSize =Double.valueOf(getKB(Double.valueOf(totalWebtracffic)));
              
               // Traffic is charged only after a successful run, and a failure to record it turns
               // the result into false even though the files were already sent.
               if(success) {
            	   try {
					UserService.updateWebtrafficUsed(String.valueOf(totalWebtracfficSize),username);
				} catch (SQLException e) {
					e.printStackTrace();
					success = false;
				}
               }
            } catch (SQLException e) {
            	_log.severe(e.getMessage()+" for user:"+username);
				e.printStackTrace();
				success = false;
			} finally {
				if(tempDcloudDir.exists()) {
					try {
						Util.deleteRecursive(tempDcloudDir);
					} catch (IOException e) {
						e.printStackTrace();
						_log.severe(e.getMessage()+" for user:"+username);
						return false;
					}
				}
				
			}                  
            return success;
       } else { //Receiver
            // Receiving path: files are written into the receiver destination and then registered
            // with versions through the .config file.
            _log.info("Receive Files to "+cfg.getReceiverDestination().toString() +" for user:"+username);
            String destination = cfg.getReceiverDestination().toString();
            
            // The destination is created in advance so the Receiver has a folder to write into.
            if(destination!=null) {
            	File f = new File(destination);
            	if(!f.exists()) {
            		f.mkdirs();
            	}
            }
            // The Generator writes to out and the Receiver reads from in and is given the
            // generator; both run together on the user's pool. A verbosity above 1 turns on
            // itemizing.
            final Generator generator = Generator
                    .newServerInstance(out, cfg.charset(), cfg.checksumSeed())
                    .setIsRecursive(cfg.isRecursive())
                    .setIsPreserveTimes(cfg.isPreserveTimes())
                    .setIsAlwaysItemize(cfg.verbosity() > 1)
                    .setIsInterruptible(isChannelsInterruptible);

             final Receiver receiver = Receiver
                    .newServerInstance(generator, in, cfg.charset(), cfg.getReceiverDestination().toString())
                     .setIsRecursive(cfg.isRecursive())
                    .setIsPreserveTimes(cfg.isPreserveTimes())
                     .setIsDeferredWrite(_isDeferredWrite)
                     .setIsInterruptible(isChannelsInterruptible);

            // The list reference is taken before the run, and the .config loop below reads it
            // afterwards to find each uploaded file and its size.
            List<FileInfo> receivedFiles = receiver.getReceivedFiles(); //获取到该传送过来的文件，进行下记录到数据库中    
            ExecutorService userThreadPool = dcloudSyncServer.getUserThreadPool(username_lower);
            boolean success = RsyncTaskExecutor.exec(userThreadPool, generator, receiver);
            Statistics statistics = receiver.statistics();
            long  totalWebtracffic = statistics.totalWebtracffic();
            Double totalWebtracfficSize =Double.valueOf(getKB(Double.valueOf(totalWebtracffic)));
           // Traffic follows the same rule as when sending. A failure to record it sets false, but
           // the .config processing still runs.
           if(success) {
          	 try {
					UserService.updateWebtrafficUsed(String.valueOf(totalWebtracfficSize),username);
				} catch (SQLException e) {
					success = false;
					_log.severe(e.getMessage()+" for user:"+username);
					e.printStackTrace();
				}
          }
            /** 将共享文件信息保存入库          **/
			Path finishedPath = cfg.getFinishedPath();
			Path transferPath = cfg.getTransferPath();
			String transferPathString = transferPath.toString();
            String finishedPathString = finishedPath.toString();
            // For each path in the receiver's overwrite map, the part after transferPathString is
            // mapped onto finishedPath, and its parent folder is created if stat finds nothing
            // there. For example transfer /t, finished /f and key /t/a/b.txt create /f/a.
            Map<String,Boolean> needToCopyFileToOverWriteMap= receiver.getNeedToCopyFileToOverWrite();
            String sepatator = transferPath.getFileSystem().getSeparator();
			int transferPathStringLength = transferPathString.length();
			for(String key:needToCopyFileToOverWriteMap.keySet()) {
				int i = key.indexOf(transferPathString);
			   String s = key.substring(i + transferPathStringLength);
			   Path f = Paths.get(finishedPathString + sepatator + s);
			   Path dir = f.getParent();
			   RsyncFileAttributes attrs = RsyncFileAttributes.statOrNull(dir);
			   try {
				   if (attrs == null) {
						Files.createDirectories(dir);
					   }
			} catch (IOException e) {
				e.printStackTrace();
				_log.severe(e.getMessage()+" for user:"+username);
				success=false;
			}
		}
			    File dir = Paths.get(transferPathString).toFile();
            	try {
		
                //获取目录中的.config文件
                String spacePath = dir.getAbsolutePath();
                // The .config file sits in the transfer root, and each line is read as four
                // colon-separated fields: projectPath, bussinessName, hash and businessVersion. A
                // missing file gives null and skips the whole registration block, so no rows or
                // logs are written.
                List<String> configList = getConfig(Paths.get(spacePath+sepatator+".config"));
                String ownerID = UserService.getUserId(username);
                List<ShareFile> shareFileList = new ArrayList<ShareFile>();
                Map<String,String> map = new HashMap<String,String>();
                if(configList !=null) {
                	 // Exact duplicate lines are removed first so a repeated line does not trip
                	 // the hash check. Distinct lines that share a hash throw RsyncException,
                	 // which is caught below as false before any file is copied or inserted.
                	 removeDuplicateWithOrder(configList);//清除配置文件中重复的项
                	for(String s:configList) {
                		String[] config = s.split(":");
                	    // Lines with any other field count are ignored in this pass; a projectPath
                	    // containing ':' yields more than four fields and is treated the same way.
                	    if(config.length==4) {
                	    	String projectPath = config[0];                	    	
                	    	String hash = config[2];
                	    	if(map.containsKey(hash)) {
                	    		throw new RsyncException("the hashcode is duplicate in the config file,for the key="+hash);
                	    	}
                	    	map.put(hash, projectPath);
                	    }
                	}
                    Map<String,String> projectPahAndMaxVersiontMap = new HashMap<String,String>();	
                	for(String s:configList) {
                		if(s!=null&&s.startsWith("\uFEFF")) {
                			s = s.replace("\uFEFF", "");
                		}
                		String[] config = s.split(":");
                	    if(config.length==4) {
                	    	String projectPath = config[0];
                	    	String bussinessName = config[1];
                	    	String hash = config[2];
                	    	String businessVersion = config[3];
                	    	//查询是否有hashcode
                	    	String c = ShareFileService.getCountByHashCode(hash,ownerID);
                	    	if(c.equals("0")) {//文件不存在，进行copy，同时以路径查询有没有，
                	    		String pc = ShareFileService.getCountByProjectPath(projectPath,ownerID);
                	    		String startVersion = "0";
                	    		// With no stored row for the path, numbering starts at "0" or at a
                	    		// version already given earlier in this same config. For example
                	    		// two new hashes for one path in one file get "0.01" and then
                	    		// "0.02".
                	    		if(pc.equals("0")) {//数据库中无此路径的文件
                	    			String version = null;
                	    			if(projectPahAndMaxVersiontMap.containsKey(projectPath)) {//如果此版本的数据要被再次更新前面文件的版本，则这个版本是最大的版本号
                	    				String maxVersion = projectPahAndMaxVersiontMap.get(projectPath);
                	    				startVersion = maxVersion;
                	    			}
                	    			version = getNextDouble(startVersion);
    	            	    	   String uuid = UUID.randomUUID().toString().replaceAll("-", "");
    	            	    	   
    	            	    	   String oldFile = null;
    	            	    	   long size = 0L;
    	            	    	// The uploaded file is looked up first among the received files by
    	            	    	// normalized path, then on disk inside the transfer folder. When
    	            	    	// neither has it, the line is skipped and no row is made.
    	            	    	LOOP:   for(FileInfo receiveFile: receivedFiles) {
    	            	    		   if(receiveFile.path().equals(Paths.get(spacePath +sepatator+projectPath).normalize())) {
    	            	    			   oldFile = receiveFile.path().toString();
    	            	    			   size = receiveFile.attrs().size();
    	            	    			   break LOOP;
    	            	    		   }else {
    	            	    			   continue;
    	            	    		   }
    	            	    	   }                    	    	   
    	                   	      				
    	            	       if(oldFile == null) {
    	            	    	   File file = Paths.get(spacePath +sepatator+projectPath).toFile();
    	            	    	   if(file.exists() && isInside(dir.toPath(), file)) {
    	            	    		   oldFile = Paths.get(spacePath +sepatator+projectPath).toString();
    	            	    		   size = getFileSizes(file);
    	            	    	   }
    	            	       }
    	            	       
    	            	       if(oldFile == null) {
    	            	    	   continue;
    	            	       }
    	            	    	   
    	                    	//cp文件
    	                    	String newPath = cpFile(oldFile,transferPathString,finishedPathString,version);                    	
    	                    	String physicalName = Paths.get(newPath).getFileName().toString();
    	                    	
    	                    	ShareFile sf = new ShareFile(uuid, version, ownerID,
    	                    			projectPath,newPath,hash,bussinessName,physicalName,businessVersion,getKB(size));
    	                    	shareFileList.add(sf);
    	                    	// Recording the version lets a later line for the same path in
    	                    	// this config continue numbering from it instead of from the
    	                    	// database.
    	                    	projectPahAndMaxVersiontMap.put(projectPath, version);
    	                    	
                	    		}else {
                	    			// The path is already stored under another hash, so the next
                	    			// version follows the largest one: the one from this config if
                	    			// present, otherwise the database maximum. For example a
                	    			// stored maximum of "1.09" gives "1.1".
                	    			String newVersion = null;
                	    			if(projectPahAndMaxVersiontMap.containsKey(projectPath)) {//如果此版本的数据要被再次更新前面文件的版本，则这个版本是最大的版本号
            	    				String maxVersion = projectPahAndMaxVersiontMap.get(projectPath);
            	    				startVersion = maxVersion;
            	    			}else {
            	    				startVersion = ShareFileService.getMaxVersionByProjectPath(projectPath,ownerID);
            	    			}
                	    		
                	    		newVersion = getNextDouble(startVersion);
                	    		
                	    		//最大版本+1、copy another file
 	            	    	   String uuid = UUID.randomUUID().toString().replaceAll("-", "");
 	            	    	   String oldFile = null;
 	            	    	   long size = 0L;
 	            	    	LOOP:   for(FileInfo receiveFile: receivedFiles) {
 	            	    		   if(receiveFile.path().equals(Paths.get(spacePath +sepatator+projectPath).normalize())) {
 	            	    			   oldFile = receiveFile.path().toString();
 	            	    			   size = receiveFile.attrs().size();
 	            	    			   break LOOP;
 	            	    		   }else {
 	            	    			   continue;
 	            	    		   }
 	            	    	   }
 	            	    	   
 	            	    	  
 	            	       if(oldFile == null) {
 	            	    	   File file = Paths.get(spacePath +sepatator+projectPath).toFile();
 	            	    	   if(file.exists() && isInside(dir.toPath(), file)) {
 	            	    		   oldFile = Paths.get(spacePath +sepatator+projectPath).toString();
 	            	    		   size = getFileSizes(file);
 	            	    	   }
 	            	       }
 	            	       if(oldFile == null) {
 	            	    	   continue;
 	            	       }
 	                    	String newPath = cpFile(oldFile,transferPathString,finishedPathString,newVersion);                    	
 	                    	String physicalName = Paths.get(newPath).getFileName().toString();
 	                    	ShareFile sf = new ShareFile(uuid, newVersion, ownerID,
 	                    			projectPath,newPath,hash,bussinessName,physicalName,businessVersion,getKB(size));
 	                    	shareFileList.add(sf);
 	                    	projectPahAndMaxVersiontMap.put(projectPath, newVersion);
                	    		}
                	    	}else {//已有hashcode
                	    		continue;
                	    	}                  	   
                	    }else {
                	    	// A line without four fields marks the session failed, but the loop
                	    	// still handles the remaining lines.
                	    	success = false;
                	    }              	    	
                	}
                	 
                	// Each row has 13 string columns in the order the batch insert expects;
                	// ownerID fills both columns 1 and 10, and columns 2 and 3 are the constant
                	// "1".
                	int size= shareFileList.size();
                	String[][] rows = new String[size][13];
                	int i = 0;
                	// initSize adds up the per-file KB strings produced by getKB, and the total is
                	// passed to the user's used-size update.
                	double initSize = 0.0;
                	for(ShareFile sf:shareFileList) {
                		rows[i][0]=sf.getUuid();
                		rows[i][1]=ownerID;
                		rows[i][2]="1";
                		rows[i][3]="1";
                		rows[i][4]=sf.getAbsPath();
                		rows[i][5]=sf.getBussinessName();
                		rows[i][6]=sf.getHashCode();
                		rows[i][7]=sf.getPhysicalName();
                		rows[i][8]=sf.getProjectPath();                		
                		rows[i][9]=sf.getVersion();
                		rows[i][10]=ownerID;     
                		rows[i][11] = sf.getBusinessVersion();
                		rows[i][12] = sf.getFileSize();  
                		i++;
                		
                		String shareFileSize = sf.getFileSize();
                		initSize=initSize+Double.valueOf(shareFileSize);
                		
                		
                	}
                	 // The inserts, the size update and the logs run only after every line has
                	 // been handled, so an exception inside the loop writes none of them.
                	 ShareFileService.batchInsertReceivedFiles(rows);
                	 UserService.updateUserTotalUsedSize(String.valueOf(initSize),ownerID);
                	 int j=0;
                	 // One log row per inserted file holds the uuid, a text giving name, business
                	 // version, path and size in KB, a fixed action label and the owner id.
                	 String[][] logs = new String[size][4];
                	 for(ShareFile sf:shareFileList) {
                		
                		 logs[j][0]=sf.getUuid();
                		 logs[j][1]="上传文件:[业务名称:"+sf.getBussinessName()+"|业务版本："+sf.getBusinessVersion()+"|业务路径:"+sf.getProjectPath()+"|大小:"+sf.getFileSize()+"KB]";
                		 logs[j][2]="上传文件";
                		 logs[j][3]=ownerID;
                		 j++;
                	 }
                	 UserService.insertOpeFileLog(logs);
                	
            	}
           
         
            } catch (Exception e) {
            	e.printStackTrace();
            	_log.severe(e.getMessage()+" for user:"+username);
				success = false;
			}finally {
				// The same cleanup as on the sending side: the whole session root is removed, and
				// a failed delete returns false.
				if(tempDcloudDir.exists()) {
					try {
						Util.deleteRecursive(tempDcloudDir);
					} catch (IOException e) {
						e.printStackTrace();
						_log.severe(e.getMessage()+" for user:"+username);
						return false;
					}
				}    	
			}
            return success;
       }
    }
    
    /**
     * Both paths are made absolute and normalized, and Path.startsWith compares whole name
     * elements. For example base /a/b with file /a/b/../c gives /a/c, which is false, and /a/bc is
     * false too.
     */
    private static boolean isInside(Path base, File file) {
        Path root = base.toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(root);
    }

    /**
     * 获取下个版本数值,版本号小数点只保留2位
     * @param s
     * @return
     */
   private String getNextDouble(String s) {
		// Adds 0.01 and formats with "#.##", so trailing zeros drop: "0" gives "0.01", "0.09"
		// gives "0.1" and "1.99" gives "2". Non-numeric input throws NumberFormatException.
		String next=null;
		double versionDouble = Double.valueOf(s);
		double step = 0.01;
		double newVersionDouble = versionDouble+step;
		DecimalFormat df = new DecimalFormat("#.##");
		next = df.format(newVersionDouble);
		return next;
	}
    
    /**
     * 转KB
     * @param size
     * @return
     */
   private String getKB(double size) {
		// Divides a byte count by 1024 and keeps at most two decimals: 1536 gives "1.5", 1000
		// gives "0.98" and 0 gives "0".
		String next="0";
		double t = size/1024;
		DecimalFormat df = new DecimalFormat("#.##");
		next = df.format(t);
		return next;
	}
    
    
    /**
     * 获取配置文件信息
     * @param path
     * @return
     */
    public List<String> getConfig(Path path) throws IOException{
    	// Returns null for a missing file, otherwise every line read as UTF-8. A leading
    	// byte-order mark stays on the first line, which the callers strip. Read errors are logged
    	// and rethrown.
    	List<String> contents = null;
        File file = path.toFile();
        if(!file.exists()){
            return null;
        }
		try {
		    contents = FileUtils.readLines(file, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			_log.severe(e.getMessage());
			throw e;
		}   	
        return contents;
    }
    
    
    /**
     * Holds the values for one share-file row built in transfer; its fields are copied column by
     * column into the insert rows, fileSize holds a KB string from getKB, and toString gives only
     * the uuid.
     */
    class ShareFile{
    	private String uuid;
    	private String version;
    	private String ownerID;
    	private String projectPath;
    	private String absPath;
    	private String hashCode;
    	private String bussinessName;
    	private String physicalName;
    	private String businessVersion;
    	private String fileSize;
    	
    	public String getBusinessVersion() {
			return businessVersion;
		}
		public void setBusinessVersion(String businessVersion) {
			this.businessVersion = businessVersion;
		}
		
		public String getUuid() {
			return uuid;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public String getOwnerID() {
			return ownerID;
		}
		public void setOwnerID(String ownerID) {
			this.ownerID = ownerID;
		}
		public String getProjectPath() {
			return projectPath;
		}
		public void setProjectPath(String projectPath) {
			this.projectPath = projectPath;
		}
		public String getAbsPath() {
			return absPath;
		}
		public void setAbsPath(String absPath) {
			this.absPath = absPath;
		}
		public String getHashCode() {
			return hashCode;
		}
		public void setHashCode(String hashCode) {
			this.hashCode = hashCode;
		}	
		public String getFileSize() {
			return fileSize;
		}
		public void setFileSize(String fileSize) {
			this.fileSize = fileSize;
		}
		public String getBussinessName() {
			return bussinessName;
		}
		public void setBussinessName(String bussinessName) {
			this.bussinessName = bussinessName;
		}	
		public String getPhysicalName() {
			return physicalName;
		}
		public void setPhysicalName(String physicalName) {
			this.physicalName = physicalName;
		} 	
    	/**
    	 * All arguments are positional strings, so the two call sites in transfer must keep this
    	 * exact order or values land in the wrong columns without any error.
    	 */
    	public ShareFile(String uuid,String version,String ownerID,String projectPath,String absPath,String hashCode,String bussinessName,String physicalName,String businessVersion,String fileSize){
    		this.uuid = uuid;
    		this.version = version;
    		this.ownerID = ownerID;
    		this.projectPath = projectPath;
    		this.absPath = absPath;
    		this.hashCode = hashCode;
    		this.bussinessName = bussinessName;
    		this.physicalName = physicalName;
    		this.businessVersion = businessVersion;
    		this.fileSize = fileSize;
    	}
    	@Override
    	public String toString() {
    		return uuid;
    	}   	
    }
    
    /**
     * Maps a file under the transfer folder to the same relative place under the finished folder,
     * with a version folder inserted before the file name. For example transfer "/t", finished
     * "/f", oldFile "/t/a/b.txt" and version "0.02" give "/f/a/0.02/b.txt".
     */
    public String cpFile(String oldFile,String transferPathString,String finishedPathString,String version) throws IOException {
    	/**版本控制单独截取文件目录部分**/
    	int transferPathStringLength = transferPathString.length();
		int i = oldFile.indexOf(transferPathString);
	   // The relative part keeps its leading separator, so the joined string has a doubled
	   // separator, which Paths.get collapses on the default file system.
	   String s = oldFile.substring(i + transferPathStringLength);
	   String sepatator = File.separator;
	   Path finishedFile = null;
	    finishedFile = Paths.get(finishedPathString + sepatator + s); 
	    String fileName =	finishedFile.toFile().getName();
	   // The separator-prefixed version still resolves as a child of the parent, giving
	   // parent/version.
	   Path dir = Paths.get(finishedFile.getParent().toString(),sepatator+version);
	   RsyncFileAttributes attrs = RsyncFileAttributes.statOrNull(dir);
	   Path newFile = Paths.get(dir.toString()+sepatator+fileName);
	 //cp file  
      try {
    	  // The version folder is created only when stat finds nothing. The copy overwrites an
    	  // existing file and keeps attributes, and copy errors are logged and rethrown to the
    	  // caller.
    	  if (attrs == null) {
 			 Files.createDirectories(dir);
 			}
		Files.copy(Paths.get(oldFile), newFile,StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	} catch (IOException e) {
		e.printStackTrace();
		_log.severe(e.getMessage());
		throw e;
	}   	  
     
	return newFile.toString();
    }

    /**
     * Prints the session totals to standard output; the two timing values are divided by 1000 so
     * they print as seconds with three decimals.
     */
    private void showStatistics(final Statistics stats) {
        System.out.format("Number of files: %d%n"
                        + "Number of files transferred: %d%n"
                        + "Total file size: %d bytes%n"
                        + "Total transferred file size: %d bytes%n"
                        + "Literal data: %d bytes%n"
                        + "Matched data: %d bytes%n"
                        + "File list size: %d%n"
                        + "File list generation time: %.3f seconds%n"
                        + "File list transfer time: %.3f seconds%n"
                        + "Total bytes sent: %d%n"
                        + "Total bytes received: %d%n",
                stats.numFiles(),
                stats.numTransferredFiles(),
                stats.totalFileSize(),
                stats.totalTransferredSize(),
                stats.totalLiteralSize(),
                stats.totalMatchedSize(),
                stats.totalFileListSize(),
                stats.fileListBuildTime() / 1000.0,
                stats.fileListTransferTime() / 1000.0,
                stats.totalWritten(),
                stats.totalRead());
    }
    
    /**
     * Returns the byte size read from the file's channel. For a missing file it creates an empty
     * file and returns 0; transfer calls it only after an exists check.
     */
    public long getFileSizes(File f) throws Exception  
    {  
        long s=0;  
        if (f.exists())   
        {  
            try (FileInputStream fis = new FileInputStream(f)) {  
                s= fis.getChannel().size();  
            }  
        }   
        else   
        {  
            f.createNewFile();  
        }  
        return s; 
    }  
    
    private static void removeDuplicateWithOrder(List<String> list) { 
        Set set = new HashSet<>(); 
        List<String> newList = new ArrayList<>(); 
        Iterator<String> iter = list.iterator();
        
        while (iter.hasNext()) {
         String element = iter.next();
         if(element.startsWith("\uFEFF")) {
 				element = element.replace("\uFEFF", "");
 			}
         if ((set.add(element))) 
            newList.add(element); 
      } 
      list.clear(); 
      list.addAll(newList); 
     } 
}
