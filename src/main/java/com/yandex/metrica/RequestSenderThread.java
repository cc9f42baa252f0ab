package com.yandex.metrica;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Single worker that sends queued requests one at a time. It makes up to four attempts per
 * request, then parks until enqueue or shutdown wakes it.
 */
class RequestSenderThread extends Thread {
	
	private final Queue<Request> requests = new LinkedList<Request>();
	private volatile boolean stopped = false;
	private volatile boolean idle = false;
	
	private final Object idleLock = new Object();
	private final Object waitLock = new Object();
	
	/**
	 * Clears the stop flag so the worker keeps running after an earlier shutdown, unless its thread
	 * has already ended: a thread can't start twice, so such a sender sends nothing more. A request
	 * already queued (by equals) is not added a second time.
	 */
	public void enqueue(Request request) {
		stopped = false;
		synchronized (requests) {
			if (!requests.contains(request)) {
				requests.add(request);
			}
		}
		synchronized (this) {
			if (getState() == State.NEW) {
				start();
			}
		}
		// Clearing idle inside the lock is what lets the wait loop in run exit.
		if (idle) {
			synchronized (idleLock) {
				idle = false;
				idleLock.notifyAll();
			}
		}
	}
	
	public void shutdown() {
		stopped = true;
		synchronized (requests) {
			requests.clear();
		}
		
		if (isAlive()) { // wake the sender if it is waiting before a retry
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		}
		if (idle) {
			synchronized (idleLock) {
				idleLock.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		// After stop, the loop keeps polling until the queue is empty. No send attempt is made,
		// because the inner loop checks stopped.
		while (!stopped || !requests.isEmpty()) {
			Request request = null;
			synchronized (requests) {
				request = requests.poll();
			}
			if (request != null) {
				int retry = 0;
				boolean needsAttempt = request.shouldSend();
				while (!stopped && needsAttempt) {
					++retry;
					
					OutputStream os = null;
					BufferedOutputStream bos = null;
					
					HttpURLConnection connection = null;

		            InputStream is = null;
		            BufferedInputStream bis = null;
					
					try {
						
						URL url = new URL(request.getUrl());
						connection = (HttpURLConnection) url.openConnection();
						
						connection.setConnectTimeout(30 * 1000);
						connection.setReadTimeout(30 * 1000);                               
						
						connection.setDoInput(true);
						
						if (request.getType() == 2) {
							byte b[] = request.getBody();
							if (b != null && b.length > 0) {
								connection.setDoOutput(true);
								connection.setRequestProperty("Accept-Encoding", request.getEncoding());
								connection.setRequestProperty("Content-Encoding", request.getEncoding());
								os = connection.getOutputStream();
								bos = new BufferedOutputStream(os, request.getBody().length);
								bos.write(request.getBody());
								bos.flush();
								IoUtils.close(os);
							}
						}
						
				        int responseCode = connection.getResponseCode();
				        request.setResponseCode(responseCode);
				        
			        	// A 400 ends all attempts for this request at once, and no body is read.
			        	if (responseCode == 400){
			        		request.isComplete();
			        		break;
			        	} else if (responseCode == 500) {
			        	    // no response body to read
			        	} else {
    			        	is = connection.getInputStream();
    			        	bis = new BufferedInputStream(is, 8000);
    			        	byte b[] = StreamUtils.readBytes(bis);
    			        	request.setResponseBody(b);
    			        	IoUtils.close(is);
			        	}

						// An exception skips this line, so needsAttempt keeps its value and the
						// request is tried again.
						needsAttempt = !request.isComplete();
											
					} catch (Throwable cause) {
						// retried below
					} finally {
			            // Clean up everything
						IoUtils.close(bos);
						IoUtils.close(bis);
						IoUtils.close(os);
						IoUtils.close(is);
						if (connection != null) {
							connection.disconnect();
						}
					}
		            
					// retry runs from 1 to 4, so there are never more than four attempts.
					if (retry > 3) {
						needsAttempt = false;
					}
					if (needsAttempt) {
						try {
							synchronized (waitLock) {
								// The pause is 5 s after attempts 1, 2 and 4, and 15 s after
								// attempt 3. shutdown notifies waitLock to cut the pause short.
								waitLock.wait(retry % 3 != 0 ? 1000 * 5 : 1000 * 15);
							}
						} catch (Exception ignore) {
						}
					}
				}
			}
			
			// idle is set only when the queue is empty. The wait below then holds until enqueue
			// clears idle or shutdown sets stopped.
			synchronized (requests) {
				if (requests.isEmpty()) {
					idle = true;
				}
			}
			
			// Wait until a request is added or the thread is stopped
			synchronized (idleLock) {
				try {
					while (idle && !stopped) {
						idleLock.wait();
					}
				} catch (InterruptedException ignore) {
				}
			}
		}
	}
}
