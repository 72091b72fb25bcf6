package seltato;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Zuständig für Nachrichten-Logging und Ausgaben von Fehlermeldungen
 */
public class Logger
{
  /**
   * Der PrintWriter, der eine Ausgabe auf die Console erzeugt
   */
  private PrintWriter writer;

  /**
   * Der eigentliche Log-Writer
   */
  private LogWriter logWriter = null;

  /**
   * Der höchste Log-Level, bis zu dem Nachrichten ausgegeben werden
   */
  private int level = 20;

  /**
   * Die Log-Einstellungen
   */
  private ClearanceSettings config = null;

  /**
   * Die aktuelle Instanz
   */
  private static volatile Logger instance = null;

  
  /**
   * Eine Methode, um dieses Objekt mal eben zu bekommen
   * 
   * @return Das Log-Objekt
   */
  public synchronized static Logger getInstance()
  {
    // Created on first use without settings or directory at level 20, so static log calls work
    // before any Logger has been constructed.
    if ( null == instance ) {
      System.out.println( "Automatically creating a log object." );
      instance = new Logger( null, null, 20 );
    }
    return( instance );
  }

  /**
   * Der Konstruktor mit individuellen Einstellungen
   * 
   * @param config Die Log-Einstellungen
   * @param dir Das Verzeichnis, in welches geloggt werden soll
   * @param defaultLevel Ein Default-Level, wenn nichts gefunden wurde
   */
  public Logger( ClearanceSettings  config,
                 File               dir,
                 int                defaultLevel
               )
  {
    try
    {
      writer = new PrintWriter( new OutputStreamWriter(System.out, "UTF-8"), true );
    }
    catch ( UnsupportedEncodingException usee )
    {
      writer = new PrintWriter( new OutputStreamWriter(System.out), true );      
    }

    this.config = config;

    applyConfig( this.config, defaultLevel );

    logWriter = new LogWriter( this.config, dir );

    // Locks the same class object as the synchronized static methods, unless this is a subclass.
    synchronized ( getClass() )
    {
      // info() still reaches the previous instance here, because that instance stays registered
      // until its close() runs.
      if ( Logger.instance != null )
      {
        info( "Closing this log object, because a new log object is being started." );
        Logger.instance.close();
      }
      Logger.instance = this;
    }
  }

  /**
   * Den Log-Level aus den Einstellungen übernehmen
   * 
   * @param config Log-Einstellungen
   * @param defaultLevel Log-Level
   */
  private final void applyConfig( ClearanceSettings config, int defaultLevel )
  {
    // Without settings the level stays 20, and defaultLevel is ignored.
    if ( config != null ) {
      this.level = config.getLogLevel(defaultLevel);
    }
  }

  /**
   * Datum formatieren
   * 
   * @param date Das Datum
   * @return Ein String mit formatierter Uhrzeit
   */
  protected static String formatDate(Date date)
  {
    try
    {
      // A new formatter on every call, because a SimpleDateFormat must not be shared between
      // threads. The pattern gives day.month.year hour:minute:second:milliseconds.
      SimpleDateFormat  sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
      return sdf.format(date);
    }
    catch ( Exception e )
    {
      log("SimpleDateFormat: " + e.getMessage(), 0);
      return( date.toString() );
    }
  }


  /**
   * Einen Log-Datensatz befüllen.
   * 
   * @param record Der Log-Datensatz
   * @param level Der Log-Level
   * @param msg Die Nachricht
   */
  protected void fillRecord( LogRecord record, Integer level, String msg )
  {
    // reset comes first, so a number from earlier use does not survive when the thread name
    // carries none.
    record.reset();
    record.setThreadName(Thread.currentThread().getName());
    record.setMessage(msg);
    record.setLevel(level);
    record.setTimestamp(new Date());
  }
  
  
  /**
   * Log-Nachricht mit Log-Level absetzen
   * 
   * @param msg Die Nachricht
   * @param level Der Log-Level
   */
  public static void log( String msg, int level )
  {
    Logger.getInstance().write( msg, level );
  }
  
  /**
   * Nachricht absetzen, ohne einen Log-Level zu bestimmen
   * 
   * @param msg Die Nachricht
   */
  public static void log( String msg )
  {
    Logger.getInstance().write( msg, 20);
  }

  /**
   * Fehlermeldung loggen
   * 
   * @param msg Die Nachricht
   */
  public static void error( String msg )
  {
    // Only error messages get the version appended.
    msg = appendVersion(msg);
    Logger.getInstance().write(msg,0);
  }
  
  /**
   * Warnung loggen
   * 
   * @param msg Die Nachricht
   */
  public static void warning( String msg )
  {
    Logger.getInstance().write(msg,10);
  }
  
  /**
   * Information loggen
   * 
   * @param msg Die Nachricht
   */
  public static void info( String msg )
  {
    Logger.getInstance().write(msg,20);
  }
  
  /**
   * Debug-Nachricht loggen
   * 
   * @param msg Die Nachricht
   */
  public static void debug( String msg )
  {
    Logger.getInstance().write(msg,40);
  }
  
  /**
   * Nachricht mit Log-Level 50 loggen
   * 
   * @param msg Die Nachricht
   */
  public static void fine( String msg )
  {
    Logger.getInstance().write(msg,50);
  }
  
  /**
   * Nachricht mit Log-Level 60 loggen
   * 
   * @param msg Die Nachricht
   */
  public static void finest( String msg )
  {
    Logger.getInstance().write(msg,60);
  }

  /**
   * Die Version an eine Fehlermeldung anhängen
   * 
   * @param msg Die Nachricht
   * @return Die modifizierte Nachricht
   */
  protected static String appendVersion( String msg )
  {
    return( msg + " (Version " + Version.getVersion() + ")" );
  }
  
  /**
   * Nachricht schreiben
   * 
   * @param msg Die Nachricht
   * @param msgLvl Der Log-Level
   * @return Die geloggte Nachricht (oder null, wenn nichts geloggt wurde)
   */
  public String write( String msg, int msgLvl )
  {
    String result = null;
    // Lower numbers are more severe: 0 error, 10 warning, 20 info, 40 debug, 50 and 60 finer. A
    // message is written only if its level is at most the configured one, so the default 20 drops
    // debug and finer messages.
    if ( msgLvl <= level )
    {
      LogRecord record = new LogEntry();
      fillRecord( record, new Integer(msgLvl), msg );
      record.setLevel( new Integer(msgLvl) );
      result = formatRecord(record);
      // The console line is written on the caller's thread; the file is written later by the
      // writer thread from its queue.
      writer.println(result);
      if ( logWriter != null ) {
        logWriter.enqueue( record );
      }
    }
    return( result );
  }
  
  /**
   * Einen Log-Datensatz als Zeile formatieren
   * 
   * @param record Der Log-Datensatz
   * @return Die formatierte Nachricht
   */
  protected static String formatRecord( LogRecord record )
  {
    String result = new String(
        formatDate( record.getTimestamp() ) +
        " " +
        record.getThreadName() + ": "
        );
    
    // Only levels 0 and 10 get a prefix, and only when the record is not flagged.
    if ( ! record.isFlagged() )
    {
      switch ( record.getLevel().intValue() )
      {
      case 0 :
        result += "ERROR: ";
        break;
      case 10 :
        result += "WARNING: ";
        break;
      default:
        break;
      }
    }

    String message = record.getMessage();
    message = Base64Decoder.decode(message);
    
    result += message;

    return( result );
  }

  /**
   * Debug-Methode zum Ausgeben einer Exception.
   * 
   * @param t Die Exception
   */
  public static void logException( Throwable t )
  {
    // The stack trace is collected in memory so it goes out as part of one message at level 20.
    CharArrayWriter w = new CharArrayWriter();
    t.printStackTrace(new PrintWriter(w));
    
    if ( t instanceof DetailedException ) {
      log ( t + "\n" + ((DetailedException)t).getDetails() + "\n" + w.toString() );
    }
    else {
      log ( t + " " + w.toString() );
    }
  }
  
  /**
   * Debug-Methode, um eine Nachricht und Exception auszugeben.
   * 
   * @param t Die Exception
   * @param msg Zusätzliche Nachricht
   */
  public static void logException( Throwable t, String msg )
  {
    CharArrayWriter w = new CharArrayWriter();
    t.printStackTrace(new PrintWriter(w));

    if ( t instanceof DetailedException ) {
      log ( msg + "\n" + ((DetailedException)t).getDetails() + "\n" + w.toString() );
    }
    else {
      log ( msg + " " + w.toString() );
    }
  }

  /**
   * Das Logging beenden
   */
  public void close()
  {
    // The writer thread drains its pending entries and closes the file before it ends.
    if ( logWriter != null ) {
      logWriter.stop();
    }
    logWriter = null;
    config = null;
    synchronized ( getClass() )
    {
      Logger.instance = null;
    }
  }

  /**
   * Das aktuelle Log-Objekt schließen
   */
  public synchronized static void shutdown()
  {
    if ( Logger.instance != null ) {
      Logger.instance.close();
    }
    Logger.instance = null;
  }
}
