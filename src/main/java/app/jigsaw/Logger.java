/*
 * Formats info and error messages with the caller details from ActorUtils.getCallerInfo and sends
 * them to the libGDX log, or to standard output when no libGDX application exists yet. Every
 * public method builds one text line and passes it to log, always tagged with this class's name.
 */
package app.jigsaw;

import com.badlogic.gdx.Gdx;
import app.util.ActorUtils;

public class Logger {
  
  /**
   * Only static methods are offered, so no instances are made.
   */
  private Logger() {

  }
  
  public static void info(String msg) {
    log(Logger.class.getName(), msg);
  }
    
  public static void error(String code) {
    log(Logger.class.getName(), "Error - Code: " + code);
  }
  
  public static void error(String code, String info) {
    log(Logger.class.getName(), "Error - Code: " + code + "  ///  Info:  " + info);
  }
  
  /**
   * A null Throwable prints "(NULL)" for both the class and the message, so logging never fails on
   * it.
   */
  public static void error(String code, String info, Throwable e) {
    String eClass;
    String eMsg;
    
    if (e == null) {
      eClass = "(NULL)";
      eMsg = "(NULL)";
    } else {
      eClass = e.getClass().getName();
      eMsg = e.getMessage();
    }
    
    log(Logger.class.getName(), "Error - Code: " + code + "  ///  Info:  " + info + "  ///  Except: " + eClass + " / " + eMsg);
  }
  
  public static void error(String code, Throwable e) {
    String eClass;
    String eMsg;
    
    if (e == null) {
      eClass = "(NULL)";
      eMsg = "(NULL)";
    } else {
      eClass = e.getClass().getName();
      eMsg = e.getMessage();
    }
    
    log(Logger.class.getName(), "Error - Code: " + code + "  ///  Except: " + eClass + " / " + eMsg);
  }
  
  /**
   * If reading the caller details throws, the stack trace is printed and the message is logged
   * without them.
   */
  private static void log(String tag, String msg) {
    String caller;
    
    try {
      caller = ActorUtils.getCallerInfo();
    } catch (Exception e) {
      e.printStackTrace();
      caller = "";
    }
    
    if (Gdx.app != null) {
      Gdx.app.log(tag, msg + caller);
    } else {
      System.out.println(tag + " : " + msg + caller);
    }
  }
}
