package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * läuft in einem eigenen Thread und kümmert sich um die eigentlichen Ausgaben.
 */
public class LogWriter implements Runnable
{
  /**
   * Nachrichten, die noch zu geloggen sind
   */
  private LinkedList queue = new LinkedList();

  /**
   * Nachrichten sollen in ein File geschrieben werden
   */
  private boolean logToFile = false;

  /**
   * Der Name der Log-Datei
   */
  private String fileName = new String( "log.txt" );

  /**
   * Das Verzeichnis, in dem die Log-Dateien abgelegt werden
   */
  private File directory = null;

  /**
   * Es soll jeden Tag eine eigene Log-Datei erzeugt werden
   */
  private boolean dailyRotation = false;

  /**
   * In den Log-Dateien soll das Datum 'yyyymmdd' genutzt werden
   */
  private boolean fullDateSuffix = false;

  /**
   * Auch Einträge aus dem Thread des Log-Writers selbst schreiben
   */
  private boolean logSameThread = false;

  /**
   * Zeitpunkt, wann die Log-Datei geöffnet wurde
   */
  private Date fileOpenedAt = new Date();

  /**
   * Das Log wurde gestoppt
   */
  private volatile boolean stopped = false;
        
  /**
   * Der OutputStream zum Loggen in ein File
   */
  private OutputStream out = null;
  
  /**
   * Das Zeichen für einen Zeilenumbruch
   */
  private final String ls = Base64Decoder.lineSeparator();

  /**
   * Kopfzeilen, die beim Fortsetzen der Log-Datei erneut geschrieben werden
   */
  private HashMap headers = new HashMap();

  /**
   * Der PrintWriter für Ausgaben direkt auf der Konsole
   */
  private PrintWriter console = null;

  
  /**
   * Der Konstruktor
   * 
   * @param config Die Log-Einstellungen
   * @param dir Das Verzeichnis, in welches geloggt werden soll
   */
  public LogWriter( ClearanceSettings  config,
                    File               dir
                  )
  {
    try
    {
      console = new PrintWriter( new OutputStreamWriter(System.out, "UTF-8"), true );
    }
    catch ( UnsupportedEncodingException usee )
    {
      console = new PrintWriter( new OutputStreamWriter(System.out), true );      
    }
    this.directory = dir;
    // Settings come first, because they decide logToFile, the file name and the directory that
    // openFile uses.
    configure( config );
    
    if ( logToFile ) {
      openFile();
    }

    Thread logging = new Thread( this );
    // A daemon thread does not keep the JVM alive; entries still queued when the JVM exits are not
    // written.
    logging.setDaemon(true);
    logging.start();
  }


  /**
   * Log-Einstellungen vornehmen
   * 
   * @param config Log-Einstellungen
   */
  private final void configure( ClearanceSettings config )
  {
    if ( config != null )
    {
      logToFile      = config.isLogToFile();
      fileName       = config.getLogFileName();
      String dirName = config.getLogDirectory();

      if ( null != dirName ) {
        directory = new File( dirName );
      }

      dailyRotation = config.isDailyLogFile();
      fullDateSuffix = config.isFullDateSuffix();
      logSameThread = config.isLogSameThread();
      
      // This message always goes to the console and the queue, whatever the log level. It is
      // queued before the thread starts and waits there.
      LogRecord record = new LogEntry();
      record.setLevel(new Integer(60));
      record.setThreadName(Thread.currentThread().getName());
      record.setTimestamp(new Date());
      record.setMessage( ( logToFile ? "L" : "Do not l" ) +
                         "og messages to '" +
                         directory + "' with level " +
                         config.getLogLevel(20) + " " +
                         "according to " + config.getClass().getName() + ""
                       );
      console.println(Logger.formatRecord(record));
      enqueue(record);
    }
  }

  /**
   * Die Log-Datei öffnen
   */
  private final void openFile()
  {
    // A stream already exists only when the file is reopened during rotation.
    int reopen = out != null ? 1 : 0;
    
    File lFile;
    if ( dailyRotation )
    {
      lFile = dailyFile();
      // fileOpenedAt must change before writeRecord below. writeRecord calls rotateIfNeeded, which
      // would otherwise call openFile again and recurse.
      fileOpenedAt = new Date();
    }
    else {
      // With a null directory the name resolves against the working directory.
      lFile = new File( directory, fileName );
    }

    // A file last changed on an earlier day is removed before it is opened.
    deleteIfOld(lFile);
    
    try
    {
      // The first open appends to the file; a reopen during rotation truncates it.
      out = new FileOutputStream( lFile.getAbsolutePath(), (reopen != 0 ? false : true) );

      if ( out != null )
      {
        // A reopened file starts with a "continued..." line and the stored header lines.
        if ( reopen != 0 )
        {
          byte infbuf[] = null;
          try {
            infbuf = (Logger.formatDate(new Date())+
              " continued..." +
              ls).getBytes("UTF-8");
          }
          catch ( UnsupportedEncodingException usee ) {infbuf = (Logger.formatDate(new Date())+
              " continued..." +
              ls).getBytes();
          }
          out.write( infbuf );

          if ( null != headers )
          {
            String licKey = "secPKILicence";
            Set keys = headers.keySet();
            for( Iterator iter = keys.iterator(); iter.hasNext(); )
            {
              String key = (String)iter.next();
              // The licence header is matched ignoring case and written last, after all other
              // headers, whatever the map order, if there is one.
              if ( ! key.equalsIgnoreCase(licKey) )
              {
                String head = (String)headers.get(key);
                byte[] buf = null;
                try {
                  buf = (Logger.formatDate(new Date()) + " " + head + ls).getBytes("UTF-8");
                }
                catch ( UnsupportedEncodingException usee ) {
                  buf = (Logger.formatDate(new Date()) + " " + head + ls).getBytes();
                }
                out.write( buf );
              }
              else {
                licKey = key;
              }
            }
            String lic = (String)headers.get(licKey);
            if ( null != lic )
            {
              byte[] buf = null;
              try {
                buf = (Logger.formatDate(new Date()) + " " + lic + ls).getBytes("UTF-8");
              }
              catch ( UnsupportedEncodingException usee ) {
                buf = (Logger.formatDate(new Date()) + " " + lic + ls).getBytes();
              }
              out.write( buf );
            }
          } // if
        }
      } // if
      else {
        throw( new IOException("problems opening logfile "+lFile.getAbsolutePath()) );
      }
      System.out.println( "open logfile " + lFile.getAbsolutePath() );
    } // try
    catch ( IOException e )
    {
      // After a failure file logging stays off, and neither the start nor the version message is
      // written.
      logToFile = false;
      System.err.println( "Problems opening logfile "
                        + lFile.getAbsolutePath()
                        + ": " + e.getMessage()
                        );
      return;
    } // catch

    // The start banner is written only on the first open; the Java version is written after every
    // open.
    if ( reopen == 0 ) {
      writeRecord( startMessage() );
    }
    writeRecord( versionMessage() );
  }
  
  
  /**
   * In den Log-Eintrag wird der Start new Loggings geschrieben.
   * 
   * @return Eine Log-Nachricht
   */
  private static LogRecord startMessage()
  {
    LogRecord record = new LogEntry();
    record.reset();
    record.setThreadName(Thread.currentThread().getName());
    record.setMessage("**************** START LOGGING ****************");
    record.setLevel(new Integer(20));
    record.setTimestamp(new Date());
    
    return record;
  }

  /**
   * In das Log soll die verwendete Java-Version geschrieben werden.
   * 
   * @return Eine Log-Nachricht
   */
  private static LogRecord versionMessage()
  {
    LogRecord record = new LogEntry();
    record.reset();
    record.setThreadName(Thread.currentThread().getName());
    record.setMessage("Java version is " + System.getProperty("java.version"));
    record.setLevel(new Integer(20));
    record.setTimestamp(new Date());
    
    return record;
  }

  
  /**
   * Löscht die Datei, wenn sie nicht am heutigen Tag zuletzt geändert wurde
   * 
   * @param f Die Log-Datei
   */
  protected void deleteIfOld( File f )
  {
    if (f.exists()) {
      Calendar today = Calendar.getInstance();
      today.setTime(new Date());

      Calendar last = Calendar.getInstance();
      last.setTime(new Date(f.lastModified()));
      // Compared by year, month and day in the default time zone.
      boolean sameDay = last.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                     && last.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                     && last.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                     ;
      if ( ! sameDay )
      {
        f.delete();
      }
    }
  }
  
  /**
   * Einen Log-Eintrag an das Ende der Warteliste setzen
   * 
   * @param record Der Log-Eintrag
   */
  protected synchronized void enqueue( LogRecord record )
  {
    // Callable from any thread; notify wakes the single writer thread waiting in dequeue.
    queue.addLast(record);
    notify();
  }

  /**
   * Den nächsten Eintrag aus der Warteliste holen; null, wenn das Logging
   * gestoppt wurde und keine Einträge mehr anstehen.
   */
  private final synchronized LogEntry dequeue()
  {
    // Returns null only once stopped and the queue is empty, so entries queued before stop are
    // still written. An interrupt is reported and waiting goes on. The cast below means only
    // LogEntry records may be queued.
    while ( queue.isEmpty() )
    {
      if (stopped) {
        return null;
      }
      try { wait(); }
      catch (InterruptedException ie)
      {
        System.out.println("InterruptedException by wait() in removefirst of LogMgr");
      }
    } // while
    
    return( (LogEntry) queue.removeFirst() );
  }

  /**
   * Einen Eintrag in die Log-Datei schreiben
   * 
   * @param record Der Log-Eintrag
   */
  private final void writeRecord( LogRecord record )
  {
    // Rotates first, so the record lands in the current day's file. Each record is flushed at
    // once.
    rotateIfNeeded();
    byte b[] = null;
    try
    {
      b = (Logger.formatRecord(record) + ls).getBytes("UTF-8");
    }
    catch ( UnsupportedEncodingException usee )
    {
      b = (Logger.formatRecord(record) + ls).getBytes();
    }
    try
    {
      out.write( b );
      out.flush();
    }
    catch ( IOException ioe )
    {
      System.err.println( "Error writing to log file: "
                        + ioe.getMessage()
                        );
    }
  }

  /**
   * Bei täglicher Rotation eine neue Log-Datei öffnen, wenn sich der Tag geändert hat
   */
  private final void rotateIfNeeded()
  {
    Calendar c1 = Calendar.getInstance();
    c1.setTime(fileOpenedAt);

    Calendar c2 = Calendar.getInstance();
    c2.setTime(new Date());
    
    if ( dailyRotation )
    {
      // Only the day of month is compared with the time the file was opened.
      if ( c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH) )
      {
        if ( out != null )
        {
          try
          {
            out.flush();
            out.close();
          }
          catch ( IOException ioe )
          {
            System.err.println(
                "Error closing the log file before opening a new one: "
                + ioe.getMessage()
                );
          }
        }
        openFile();
      }
    }
  }

  /**
   * Die Log-Erstellung beenden
   */
  protected synchronized void stop()
  {
    stopped = true;
    // Wakes the writer so it sees stopped, drains the queue and closes the file.
    notifyAll();
  }
  
  /**
   * Die Log-Datei schließen und den Stream dazu
   */
  private final void closeFile()
  {
    if ( out != null )
    {
      try
      {
        out.flush();
        out.close();
      }
      catch ( IOException ioe )
      {
        System.err.println( "Error closing the log file: "
                          + ioe.getMessage()
                          );
      }
    }
  }
  
  /**
   * Die Log-Datei für den heutigen Tag bestimmen
   * 
   * @return Die neue Datei
   */
  private final File dailyFile()
  {
    // With fullDateSuffix the suffix is the eight-digit year-month-day number; otherwise it is the
    // day of month alone, for example 7.
    SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd" );
    String date = formatter.format( new Date() );
    int suffix = 0;
    
    if ( fullDateSuffix ) {
      suffix = new Integer(date).intValue();
    }
    else {
      suffix = new Integer( date.substring( 6 ) ).intValue();
    }

    return( fileFor(suffix) );
  }

  /**
   * Den neuen Dateinamen bestimmen
   * 
   * @param suffix Ein Suffix
   * @return Ein neuer Dateiname als File-Objekt
   */
  protected File fileFor( int suffix )
  {
    if ( fileName == null ) {
      throw( new NullPointerException("log filename is null") );
    }
    
    String suf = Integer.toString(suffix);
    
    // Pads to two digits and inserts the suffix before the last dot: "log.txt" with 7 gives
    // "log07.txt", and "server" gives "server07".
    if ( suf.length() < 2 ) {
      suf = "0" + suf;
    }
    String theFile = new String( fileName );
    
    int i = theFile.lastIndexOf(".");
    String extension = theFile.substring( i+1 );

    String name;
    if ( i == -1 )
    {
      name = theFile + suf;
    }
    else {
      name = theFile.substring( 0, i ) + suf + "." + extension;
    }
    return( new File(directory, name ) );
  }

  /**
   * Prüft, ob es sich um den gleichen (laufenden) Thread handelt
   * 
   * @param record Der Log-Eintrag
   * @return True, wenn es der gleiche Thread ist, sonst False
   */
  protected boolean isSameThread( LogEntry record )
  {
    Thread current = Thread.currentThread();
    // Compared by name only, so two threads with equal names count as the same.
    return( current.getName().equals(record.getThreadName()) );
  }

  
  /**
   * Die run()-Methode des Threads
   */
  public void run()
  {
    LogEntry record = null;
    while ( true )
    {
      record = dequeue();
      if ( record == null )
      {
        closeFile();
        System.out.println( "Logging stopped" );
        return;
      }
      
      // Records whose thread name matches the writer thread are skipped unless logSameThread is
      // set. With logToFile false, records are dequeued and dropped.
      if ( (! isSameThread(record)) || logSameThread )
      {
        if ( logToFile ) {
          writeRecord(record);
        }
      }
    }
  }
}
