package com.ibm.ed.util.lom;

import com.ibm.piri.util.Base64;
import com.ibm.swat.lom.LOMException;
import com.ibm.swat.lom.LOMReply;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Default LoM ldif processor is passed
 * arguments via the reply queue processor parms property
 * as "-o filename" for outputs to a file
 * in addition to stdout; "-q" for
 * no stdout displays and only file i/o
 * along with "-L" to show input LoM ldif
 * in the output.
 */
public class DefaultReplyQProcessor implements IReplyQProcessor
{
  /**
   * Process arguments for LoM reply processing
   * 
   * @param props Properties holding the processor arguments
   */
  @Override
  public void setParameters(Map<String, Object> props)
  {
    // The last "-o" wins, and a trailing "-o" with no file name is ignored, as are unknown flags.
    // Flags can only switch stdout off and input echo on; an output file that cannot be opened
    // switches stdout back on.
    String outFileName = null;
    if (props != null && props.containsKey("com.ibm.ed.lom.reply.queue.processor.parms"))
    {
      // The value must be a String[], or this cast throws ClassCastException.
      String[] parms = (String[])props.get("com.ibm.ed.lom.reply.queue.processor.parms");
      for (int i=0; i< parms.length; i++)
      {                   
        if (parms[i].equals("-o"))
        {
          i++;         
          if (i < parms.length)
          {
            outFileName = parms[i];
          }                 
        }
        else if (parms[i].equals("-q"))
        {
          verbose = false;
        }
        else if (parms[i].equals("-L"))
        {
          verboseRqLdif = true;
        }
      }   
    }          
     
    if (outFileName != null)
    {
      try
      {
        outputFile = new BufferedWriter(new FileWriter(outFileName));
        // Every output file starts with this LDIF header, written once before any reply record.
        outputFile.write("version: 1\ncharset: ISO-8859-1\n");
        // File output turns on only when the open and the header write both succeed; an
        // IOException is reported and the replies go to stdout, even with "-q".
        writeToFile = true;
      }
      catch (IOException e)
      {
        System.err.println("Unable to write to output file '" + outFileName + "': " + e.getMessage()
            + "; writing to stdout..");
        verbose = true;
      }          
    } 
  }  
  /**
   * Process a IBM Lightweight Exploiter Manager reply queue's reply by
   * logging the ldif text returned in the message
   *
   * @param lomReply LOMReply object containing information about what was done,
   *                 the results, transactionID, entitlement and LDAP return codes and
   *                 error messages.
   * @throws LOMException if lomReply is null
   */
  @Override
  public void process(LOMReply lomReply)
    throws LOMException
  {
    if (lomReply == null)
    {
      throw new LOMException("Unable to process null LoM reply");
    }      

    StringWriter ldif = new StringWriter();
    
    // The leading newline puts a blank line between records, as LDIF requires.
    ldif.write(new StringBuilder("\ndn: ").append(lomReply.getExploiterDN())
                                         .append("\n").toString());
    
    ldif.write(new StringBuilder("entitlementRc: ").append(lomReply.getEntitlement_RC().getCode())
                                                     .append("\n").toString());
    
    ldif.write(new StringBuilder("entitlementMessage: ").append(lomReply.getEntitlement_RC().getMessage())
                                                          .append("\n").toString());
    
    ldif.write(new StringBuilder("ldapRc: ").append(lomReply.getLDAP_RC().getCode())
    			                                 .append("\n").toString());
    
    ldif.write(new StringBuilder("ldapMessage: ").append(lomReply.getLDAP_RC().getMessage())
                                                   .append("\n").toString());
    
    ldif.write(new StringBuilder("transactionId: ").append(lomReply.getID())
                                                     .append("\n").toString());
    
    ldif.write(new StringBuilder("success: ").append(lomReply.wasSuccessful() ? "true" : "false")
                                               .append("\n").toString());
    
    // The double colon marks a base64 value, so a multi-line LDIF fits in one attribute.
    // getBytes() uses the platform default charset.
    ldif.write(new StringBuilder("ldif:: ").append(Base64.encode(lomReply.getLDIF().getBytes()))
                                                                            .append("\n").toString());
    
    if (verboseRqLdif)
    {
      // Each input line becomes a "#" comment line; blank lines are skipped by the tokenizer.
      StringTokenizer st = new StringTokenizer(lomReply.getLDIF(),"\n");         
      while (st.hasMoreTokens())
      {
        ldif.write(new StringBuilder("#      ").append(st.nextToken()).append("\n").toString());
      }        
    }

    if (verbose)
    {
      System.out.println(ldif.toString());
    }
        
    if (writeToFile)
    {
      try
      {
        // The writer is buffered and not flushed per reply, so file content may lag until stop()
        // closes it.
        outputFile.write(ldif.toString());
      }
      catch (IOException e)
      {
        throw new LOMException("Unable to write the reply to the output file: " + e.getMessage());
      }        
    }        
  }
  @Override
  public void stop()
  {
    if (writeToFile && outputFile != null)
    {
      try
      {
        outputFile.close();
      }
      catch (IOException e)
      {
        System.err.println("Unable to close the output file: " + e.getMessage());
      }
    }        
  }
  private boolean writeToFile  = false;
  private BufferedWriter outputFile  = null;  
  private boolean verbose = true;
  private boolean verboseRqLdif = false;
}
