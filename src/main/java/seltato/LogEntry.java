package seltato;

import java.util.Date;

/**
 * Daten, die in einen Log-Eintrag kommen.
 */
public class LogEntry implements LogRecord
{
  /**
   * Die Version
   */
  private static final long serialVersionUID = 100001L;

  /**
   * Die aus dem Thread-Namen gelesene Nummer
   */
  private Integer number;


  /**
   * Der Name des Threads, der den Log-Auftrag ausgelöst hat
   */
  private String threadName = new String("");
  
  /**
   * Die zu loggende Nachricht
   */
  private String message;

  /**
   * Das Level, unter welchem die Nachricht ausgegeben werden soll
   */
  private Integer level;

  /**
   * Wann wurde geloggt
   */
  protected Date timestamp;


  /**
   * Markierte Einträge werden ohne Level-Präfix formatiert
   */
  private boolean flagged = false;
  

  /**
   * Datensatz zurücksetzen, um ihn wieder verwenden zu können.
   */
  public void reset()
  {
    // Only the number is cleared; level, message, thread name and timestamp keep their old values
    // until they are set again.
    number = new Integer(0);
  }


  /**
   * Für das Auslesen der Zeit, wann der Log-Eintrag erstellt wurde.
   * 
   * @return Der log-Zeitstempel
   */
  public Date getTimestamp()
  {
    return timestamp;
  }

  /**
   * Der Level für diesen Eintrag auslesen.
   * 
   * @return Der Log-Level
   */
  public Integer getLevel()
  {
    return level;
  }

  /**
   * Die Nachricht des Eintrags auslesen.
   * 
   * @return Die Log-Nachricht
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * Der Name des Threads, der diesen Eintrag ausgelöst hat.
   * 
   * @return Der Name des Threads
   */
  public String getThreadName()
  {
    return threadName;
  }

  
  
  /**
   * Den Zeitstempel für diesen Eintrag setzen.
   * 
   * @param timestamp Der neue Zeitstempel
   */
  public void setTimestamp( Date timestamp )
  {
    this.timestamp = timestamp;
  }

  /**
   * Den Log-Level für diesen Eintrag setzen.
   * 
   * @param level Der neue Log-Level
   */
  public void setLevel( Integer level )
  {
    this.level = level;
  }

  /**
   * Die Log-Nachricht für diesen Eintrag setzen.
   * 
   * @param message Die neue Nachricht
   */
  public void setMessage( String message )
  {
    this.message = message;
  }

  /**
   * Der neue Thread-Name. Eine Zahl nach dem ersten '-' wird als Nummer übernommen.
   * 
   * @param threadName Der Thread-Name
   */
  public void setThreadName( String threadName )
  {
    // The number is the text between the first '-' and the next '>' (or the end of the name).
    // "worker-12>" gives 12. "pool-1-thread-3" gives "1-thread-3", which is not a number, so the
    // number stays unchanged. A null name throws NullPointerException.
    int idx = threadName.indexOf("-");
    if ( idx != -1 )
    {
      int idx2 = threadName.indexOf(">", idx+1);
      if ( idx2 < 0 ) {
        idx2 = threadName.length();
      }
      try
      {
        number = new Integer( Integer.parseInt(threadName.substring(idx+1,idx2)) );
      }
      catch ( NumberFormatException nfe )
      {
      }
    }
    this.threadName = threadName;
  }


  /**
   * Auslesen, ob der Eintrag markiert ist.
   * 
   * @return Aussage, ob der Eintrag markiert ist.
   */
  public boolean isFlagged()
  {
    // When true, Logger.formatRecord leaves out the ERROR or WARNING prefix.
    return( flagged );
  }
}
