package com.ibm.ed.tool.bluegroups;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

//--------------------------------------------------------------------------
/*
   This CWA2RequestDispatcher thread is used to monitor the Blue Groups
   request processing activity for the members read from an input source
   file.  This class processes the input by reading a member id
   from a specified input source, populates the requests into the thread pool,
   and monitors the request processing activity for these threads.
   Members whose requests cannot be completed within the allowed number
   of retries are written to the output source.
*/
//--------------------------------------------------------------------------
class CWA2RequestDispatcher extends Thread
{
  /**
   * Fills the pool with at most NUM_OF_THREADS members, one input line each. An empty input leaves
   * the pool empty, so run() ends at once without reading again. A read failure is rethrown as a
   * RuntimeException carrying only its message.
   */
  public CWA2RequestDispatcher(BufferedReader inputSource, PrintWriter outputSource)
   throws RuntimeException
  { if (inputSource != null)
    {
      this.inputSource  = inputSource;
      this.outputSource = outputSource;
      try
       { //
         // Populate the requests into the thread pool.
         //
         String memberId;
         while (requestThreads.size() < NUM_OF_THREADS 
                && (memberId=inputSource.readLine()) != null)
         { System.out.println(MSG_NEW_THREAD_INFO+"'"+memberId+"'..");
           requestThreads.addElement(new CWA2RequestThreadNode(memberId));
         }
       }
      catch (IOException ioe)
       { throw new RuntimeException(ioe.getMessage()); } 
    }
    else
    { throw new RuntimeException("No input source specified."); }
  }

  /**
   * Loops until the pool is empty. A node leaves the pool only on success, or after its retries
   * run out, when its member id goes to outputSource.
   */
  @Override
  public void run()
  { CWA2RequestThreadNode node;
    boolean isDataAvailable = true;

    while (requestThreads.size() > 0)
    { 
      //
      // Monitor the request processing for each thread.
      //
      System.out.println(MSG_THREAD_MONITOR_INFO1+requestThreads.size()+MSG_THREAD_MONITOR_INFO2);
      // The checks run in a fixed order: success, then error, then time limit. A request that
      // succeeds after TIME_LIMIT still counts as done, and an error is reported as an error even
      // if it came late.
      // The walk is over a copy, so removing a node from the pool does not skip the next one.
      Enumeration<CWA2RequestThreadNode> e = new Vector<CWA2RequestThreadNode>(requestThreads).elements();
      while (e.hasMoreElements())
      { node = e.nextElement();
        System.out.print("CWA2Bulk: "+MSG_THREAD_STATUS_INFO);
        System.out.print("'"+node.memberId+"': ");
        if (node.thread.isSuccess())
        { //
          // Return code=SUCCESS
          //
          System.out.println(MSG_STATUS_DONE);
          System.out.print("CWA2Bulk: "+MSG_TOTAL_ET);
          System.out.print(node.thread.getElapsedTime());
          System.out.println(MSG_MILLIS_SUFFIX);
          node.thread.close();
          // Waits at most one poll interval. The request threads are daemons, so one still running
          // after this does not keep the JVM alive. Interrupts are ignored here and in the other
          // waits.
          try { node.thread.join(POLL_INTERVAL); } catch (InterruptedException ex) {}
          requestThreads.removeElement(node);
          //
          // Get out of here
          //
          continue;
        }
        else if (node.thread.hasError())
        { //
          // Return code=ERROR
          //
          System.out.println(MSG_STATUS_ERROR);
          System.out.print("CWA2Bulk: "+MSG_ERROR_RC);
          System.out.print(node.thread.getReturnCode().getCode());
          System.out.print(MSG_ERROR_SEP);
          System.out.println(node.thread.getException().getMessage());
          System.out.print("CWA2Bulk: "+MSG_TOTAL_ET);
          System.out.print(node.thread.getElapsedTime());
          System.out.println(MSG_MILLIS_SUFFIX);
          node.thread.close();
          try { node.thread.join(POLL_INTERVAL); } catch (InterruptedException ex) {}
          //
          // Retry
          //
          if (node.numOfRetries > MAX_RETRIES)
          { System.out.println("CWA2Bulk: "+MSG_RETRY_ERROR);
            outputSource.println(node.memberId);
            requestThreads.removeElement(node);
          }
          else
          { System.out.println("CWA2Bulk: "+MSG_RETRY_INFO);
            node.numOfRetries++;
            // A new thread records a new start time, so the time limit applies to each attempt
            // separately.
            node.thread = new CWA2RequestThread(node.memberId);
            node.thread.start();
          }
          //
          // Get out of here
          //
          continue;
        }
        else if (node.thread.getElapsedTime() > TIME_LIMIT)
        { //
          // Request timed out
          //
          System.out.println(MSG_STATUS_TIMEOUT);
          System.out.print("CWA2Bulk: "+MSG_TOTAL_ET);
          System.out.print(node.thread.getElapsedTime());
          System.out.println(MSG_MILLIS_SUFFIX);
          node.thread.close();
          try { node.thread.join(POLL_INTERVAL); } catch (InterruptedException ex) {}
          //
          // Retry
          //
          if (node.numOfRetries > MAX_RETRIES)
          { System.out.println("CWA2Bulk: "+MSG_RETRY_ERROR);
            outputSource.println(node.memberId);
            requestThreads.removeElement(node);
          }
          else
          { System.out.println("CWA2Bulk: "+MSG_RETRY_INFO);
            node.numOfRetries++;
            node.thread = new CWA2RequestThread(node.memberId);
            node.thread.start();
          }
          //
          // Get out of here
          //
          continue;
        }
        else
        { //
          // Return code=RUNNING, hang tight!
          //
          System.out.println(MSG_STATUS_RUNNING);
          System.out.print("CWA2Bulk: "+MSG_TOTAL_ET);
          System.out.print(node.thread.getElapsedTime());
          System.out.println(MSG_MILLIS_SUFFIX);
        }
      } 
      //
      // After scanning each thread, sleep for the poll interval.
      //
      try { Thread.sleep(POLL_INTERVAL); } catch (InterruptedException ex) {}

      //
      // Top-up the thread pool with more requests.
      //
      while (isDataAvailable && requestThreads.size() < NUM_OF_THREADS)
      { try
         { String memberId;
           if ((memberId=inputSource.readLine()) != null)
           { //
             // Populate the new requests into the thread pool.
             //
             System.out.println(MSG_NEW_THREAD_INFO+"'"+memberId+"'..");
             requestThreads.addElement(new CWA2RequestThreadNode(memberId));
           }
           else
           { System.out.println(MSG_NO_MEMBERS_INFO);
             isDataAvailable = false;
             break;
           }
         }
        catch (IOException ioe)
         { System.out.println(MSG_INPUT_SOURCE_ERROR);
           isDataAvailable = false;
           break;
         }
      }
    }

    //
    // Completed request processing for all threads.
    //
    System.out.println(MSG_THREAD_MONITOR_INFO1+requestThreads.size()+MSG_THREAD_MONITOR_INFO2+"\nCWA2Bulk: ");
  }

  private Vector<CWA2RequestThreadNode> requestThreads = new Vector<CWA2RequestThreadNode>();
  private BufferedReader inputSource;
  private PrintWriter    outputSource;

  /**
   * Read once when the class loads. Later changes in CWA2Bulk are not seen.
   */
  private static final long   POLL_INTERVAL    = CWA2Bulk.getPollInterval();
  private static final int    MAX_RETRIES      = CWA2Bulk.getMaxNumberOfRetries();
  private static final long   TIME_LIMIT       = CWA2Bulk.getTimeLimit(); // max time that a thread is alive
  private static final int    NUM_OF_THREADS   = CWA2Bulk.getNumberOfThreads();

  private static final String MSG_RETRY_INFO           = "      Retrying the request..";
  private static final String MSG_TOTAL_ET             = "      Total elapsed time= ";
  private static final String MSG_ERROR_RC             = "      Rc= ";
  private static final String MSG_ERROR_SEP            = " -- ";
  private static final String MSG_MILLIS_SUFFIX        = " ms.";
  private static final String MSG_STATUS_DONE          = "[ Done ]";
  private static final String MSG_STATUS_TIMEOUT       = "[ Timed out ]";
  private static final String MSG_STATUS_ERROR         = "[ Error ]";
  private static final String MSG_STATUS_RUNNING       = "[ Running ]";
  private static final String MSG_THREAD_MONITOR_INFO1 = "CWA2Bulk: \n"+
                                                         "CWA2Bulk: CWA2WatcherThread is currently "+
                                                         "monitoring ";
  private static final String MSG_THREAD_MONITOR_INFO2 = " thread(s)..";
  private static final String MSG_NEW_THREAD_INFO      = "CWA2Bulk: \n"+
                                                         "CWA2Bulk: CWA2WatcherThread is adding a "+
                                                         "new request to the thread pool for ";
  private static final String MSG_THREAD_STATUS_INFO   = "   Status of the request processing ";
  private static final String MSG_NO_MEMBERS_INFO      = "CWA2Bulk: \nCWA2Bulk: "+
                                                         "CWA2WatcherThread finished sending requests "+
                                                         "for all members read from the input source..";
  private static final String MSG_RETRY_ERROR          = "      Cannot retry the request; exceeded "+
                                                         "maximum number of retries..";
  private static final String MSG_INPUT_SOURCE_ERROR   = "CWA2Bulk: \nCWA2Bulk: "+
                                                         "CWA2WatcherThread encountered an I/O exception "+
                                                         "when reading a new member..";
}
