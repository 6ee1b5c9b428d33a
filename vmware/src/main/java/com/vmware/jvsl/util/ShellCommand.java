package com.vmware.jvsl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class for executing shell commands
 *
 */
public class ShellCommand {
   
   public static final String ENCODING = "utf-8";
   
   /**
    * Represents the results of command execution<br>
    * <i>exitCode</i> the exit code of the process. Assumes non 0 will indicate error<br>
    *  <i>error</i> an exception that occurred while running the command (if such occurred)<br>
    *  <i>stdout</i> command output<br>
    *  <i>stderr</i> command error
    */
   public static class Result {
      public int exitCode;   
      public Throwable error;   
      public StringBuilder stdout;
      public StringBuilder stderr;
      
      public boolean isSuccessfullyFinished(int... additionalSuccessExitCodes)
      {
         boolean success = error == null && exitCode == 0;
         
         if (!success && error == null){
            for(int additionalSuccessExitCode: additionalSuccessExitCodes){
               if (additionalSuccessExitCode == exitCode){
                  success = true;
                  break;
               }
            }
         }
         
         return success;
      }
   }
   
   /**
    * Executes a command
    * @param cmd The command to execute
    * @param stdout An output buffer to append the command output
    * @param stderr An output buffer to append the command error
    * @return The exit code of the executed process (return code).
    * @throws IOException See possible causes in {@link Process#getInputStream()} and
    * {@link Process#getErrorStream()}
    */
   public static int execute(String[] cmd, StringBuilder stdout,
         StringBuilder stderr) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();

      int exitCode = execute(cmd, out, err);
      stdout.append(new String(out.toByteArray(), ENCODING));
      stderr.append(new String(err.toByteArray(), ENCODING));

      return exitCode;
   }

   /**
    * Executes a command
    * @param cmd The command to execute
    * @param stdout An output stream to append the command output
    * @param stderr An output stream to append the command error
    * @return The exit code of the executed process (return code).
    * @throws IOException See possible causes in {@link Process#getInputStream()} and 
    * {@link Process#getErrorStream()}
    */
   public static int execute(String[] cmd, OutputStream stdout, 
                             OutputStream stderr) throws IOException {
      Process p = Runtime.getRuntime().exec(cmd);

      StreamThread stdoutThread = asyncCopyStream(p.getInputStream(), stdout);
      StreamThread stderrThread = asyncCopyStream(p.getErrorStream(), stderr);

      try {
         stdoutThread.waitFor();
         stderrThread.waitFor();

         return p.waitFor();
      } catch (InterruptedException ie) {
         p.destroy();
         throw new IOException(ie);
      }
   }

   private static void copyStream(InputStream src, OutputStream dst) throws IOException {
      byte[] buf = new byte[512];
      for (;;) {
         int read = src.read(buf);

         if (read < 0) {
            break;
         }

         dst.write(buf, 0, read);
      }
   }

   private static StreamThread asyncCopyStream(InputStream src, OutputStream dst)
   throws IOException {
      StreamThread t = new StreamThread(src, dst);
      t.start();
      return t;
   }

   public static class StreamThread extends Thread {

      protected Throwable t;
      protected final InputStream src;
      protected final OutputStream dst;

      public StreamThread(InputStream src, OutputStream dst){
         this.src = src;
         this.dst = dst;
      }

      @Override
      public void run() {
         try {
            copyStream(src, dst);
         } catch (Throwable t) {
            this.t = t;
         }
      }

      public void waitFor() throws InterruptedException, IOException {
         this.join();
         if (t != null) {
            throw new IOException(t);
         }
      }
   }
}
